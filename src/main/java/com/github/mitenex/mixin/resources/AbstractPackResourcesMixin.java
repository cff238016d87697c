/*
 * Registers each AbstractPackResources built while GlobalCache.isEnabled is set with GlobalCache
 * once its constructor returns, and exposes it through the ICache interface this mixin adds.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.interfaces.ICache;

import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractPackResources.class)
public abstract class AbstractPackResourcesMixin implements ICache {

    @Inject(method = "<init>", at = @At("RETURN"))
    public void registerInGlobalCache(PackLocationInfo location, CallbackInfo ci) {
        // Packs constructed while the flag is off are never registered, even if the flag is turned
        // on later.
        if (GlobalCache.isEnabled) {
            GlobalCache.add(this);
        }
    }

}
