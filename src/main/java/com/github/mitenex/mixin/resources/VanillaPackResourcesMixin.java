package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.interfaces.ICache;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VanillaPackResources.class)
public abstract class VanillaPackResourcesMixin implements ICache {

    @Unique
    private volatile Map<String, Boolean> lightspeed$existencePerClientResource;

    @Unique
    private volatile Map<String, Boolean> lightspeed$existencePerServerResource;

    @Unique
    private Map<String, Boolean> lightspeed$existenceMap(PackType type) {
        boolean isClient = type == PackType.CLIENT_RESOURCES;
        Map<String, Boolean> map = isClient ? this.lightspeed$existencePerClientResource : this.lightspeed$existencePerServerResource;
        if (map == null) {
            synchronized (this) {
                map = isClient ? this.lightspeed$existencePerClientResource : this.lightspeed$existencePerServerResource;
                if (map == null) {
                    map = Maps.newConcurrentMap();
                    if (isClient) {
                        this.lightspeed$existencePerClientResource = map;
                    } else {
                        this.lightspeed$existencePerServerResource = map;
                    }
                }
            }
        }
        return map;
    }

    /*
     * Used to short-circuit resources that have been checked and are known to not exist.
     */
    @Inject(
            method = "getResource",
            at = @At(value = "HEAD"),
            cancellable = true
    )
    public void getResourceHeadInjected(PackType packType, ResourceLocation resourceLoc, CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        if (!GlobalCache.isEnabled) return;
        String key = packType.getDirectory() + "/" + resourceLoc.toString();
        Boolean flag = lightspeed$existenceMap(packType).get(key);
        if (flag != null && !flag) {
            cir.setReturnValue(null);
        }
    }

    /*
     * Used to store the actual existence of resources for faster determination of existence in the future.
     */
    @Inject(
            method = "getResource",
            at = @At(value = "RETURN")
    )
    public void getResourceReturnInjected(PackType packType, ResourceLocation resourceLoc, CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        if (!GlobalCache.isEnabled) return;
        String key = packType.getDirectory() + "/" + resourceLoc.toString();
        lightspeed$existenceMap(packType).put(key, cir.getReturnValue() != null);
    }

    @Override
    public void persistAndClearCache() {
        if (this.lightspeed$existencePerClientResource != null) {
            this.lightspeed$existencePerClientResource.clear();
        }
        if (this.lightspeed$existencePerServerResource != null) {
            this.lightspeed$existencePerServerResource.clear();
        }
    }

}
