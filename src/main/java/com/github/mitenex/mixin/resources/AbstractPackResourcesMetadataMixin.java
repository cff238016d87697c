/*
 * Caches the result of AbstractPackResources.getMetadataSection per serializer on each pack
 * instance. A HEAD injection returns a stored section and cancels the original parse, and a RETURN
 * injection stores whatever the original produced. Both do nothing unless GlobalCache.isEnabled
 * and GlobalCache.enablePackMetadataCache are set, so with either flag off the original lookup
 * runs.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractPackResources.class)
public abstract class AbstractPackResourcesMetadataMixin {
    /**
     * Created on first use by lightspeed$sections; volatile so that a map published by one thread
     * is seen fully built by the others.
     */
    @Unique
    private volatile Map<MetadataSectionSerializer<?>, Object> lightspeed$sectionsBySerializer;

    @Unique
    private Map<MetadataSectionSerializer<?>, Object> lightspeed$sections() {
        Map<MetadataSectionSerializer<?>, Object> map = lightspeed$sectionsBySerializer;
        // Double-checked locking on this instance means only one map is ever installed per pack,
        // even if two threads race here.
        if (map == null) {
            synchronized (this) {
                map = lightspeed$sectionsBySerializer;
                if (map == null) {
                    map = new ConcurrentHashMap<>(4);
                    lightspeed$sectionsBySerializer = map;
                }
            }
        }
        return map;
    }

    @Inject(method = "getMetadataSection", at = @At("HEAD"), cancellable = true)
    private <T> void lightspeed$serveCachedSection(MetadataSectionSerializer<T> serializer, CallbackInfoReturnable<T> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enablePackMetadataCache) {
            return;
        }
        Object cached = lightspeed$sections().get(serializer);
        if (cached != null) {
            @SuppressWarnings("unchecked")
            T value = (T) cached;
            cir.setReturnValue(value);
        }
    }

    @Inject(method = "getMetadataSection", at = @At("RETURN"))
    private <T> void lightspeed$storeParsedSection(MetadataSectionSerializer<T> serializer, CallbackInfoReturnable<T> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enablePackMetadataCache) {
            return;
        }
        T result = cir.getReturnValue();
        // Null results are not stored, so a pack without the section is asked again on every call;
        // ConcurrentHashMap would also reject a null value.
        if (result != null) {
            lightspeed$sections().put(serializer, result);
        }
    }
    
}
