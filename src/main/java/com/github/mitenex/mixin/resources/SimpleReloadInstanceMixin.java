/*
 * Rewrites the profiled argument at the head of SimpleReloadInstance.create, so
 * GlobalCache.logReloadProfiling can switch profiling on for a reload built through that method.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;

import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(SimpleReloadInstance.class)
public abstract class SimpleReloadInstanceMixin {

    // Takes vanilla's profiled reload, which logs every listener's time, whenever logReloadProfiling is on.
    @ModifyVariable(method = "create", at = @At("HEAD"), argsOnly = true)
    private static boolean lightspeed$profileWhenLogging(boolean profiled) {
        // The OR means a caller that passed true keeps profiling even when the switch is off.
        return profiled || GlobalCache.logReloadProfiling;
    }
}
