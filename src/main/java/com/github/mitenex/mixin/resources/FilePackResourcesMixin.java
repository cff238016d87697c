/*
 * Memoises FilePackResources.getNamespaces per PackType. The HEAD injection returns a stored set
 * and cancels the original scan, and the RETURN injection stores a freshly computed one. The cache
 * lives on each pack instance and is created lazily with double-checked locking. It is emptied
 * when the pack is closed and when persistAndClearCache from ICache is called.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.interfaces.ICache;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FilePackResources.class)
public abstract class FilePackResourcesMixin implements ICache {

    /**
     * Volatile so that the lazily built map is published safely to other threads; it stays null
     * until a lookup happens with the cache enabled.
     */
    @Unique
    private volatile Map<PackType, Set<String>> lightspeed$namespacesByPackType;

    @Unique
    private Map<PackType, Set<String>> lightspeed$namespaces() {
        Map<PackType, Set<String>> map = lightspeed$namespacesByPackType;
        if (map == null) {
            synchronized (this) {
                map = lightspeed$namespacesByPackType;
                if (map == null) {
                    map = Maps.newConcurrentMap();
                    lightspeed$namespacesByPackType = map;
                }
            }
        }
        return map;
    }

    @Inject(method = "getNamespaces", at = @At("HEAD"), cancellable = true)
    private void getNamespacesHeadInjected(PackType packType, CallbackInfoReturnable<Set<String>> cir) {
        if (!GlobalCache.isEnabled) return;
        Set<String> cached = lightspeed$namespaces().get(packType);
        // The stored set object itself is handed back, so every caller after the first shares the
        // same instance.
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "getNamespaces", at = @At("RETURN"))
    private void getNamespacesReturnInjected(PackType packType, CallbackInfoReturnable<Set<String>> cir) {
        if (!GlobalCache.isEnabled) return;
        Set<String> result = cir.getReturnValue();
        // Empty results are skipped, so a pack with no namespaces for this type is scanned again
        // on each call.
        if (result != null && !result.isEmpty()) {
            lightspeed$namespaces().put(packType, result);
        }
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void clearNamespaceCacheOnClose(CallbackInfo ci) {
        // Reads the field directly instead of calling lightspeed$namespaces, so closing a pack
        // never creates a map just to clear it. This runs whether or not the cache is enabled.
        Map<PackType, Set<String>> map = lightspeed$namespacesByPackType;
        if (map != null) {
            map.clear();
        }
    }
    
    @Override
    public void persistAndClearCache() {
        Map<PackType, Set<String>> map = lightspeed$namespacesByPackType;
        if (map != null) {
            map.clear();
        }
    }
}
