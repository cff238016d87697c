/*
 * Runs the tag-binding consumer from updateRegistryTags over its result list through ParallelUtil
 * when parallel tag loading is on, and uses the list's own forEach otherwise.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.ReloadableServerResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ReloadableServerResources.class)
public abstract class ReloadableServerResourcesMixin {

    // Runs the per-registry tag binding loop of updateRegistryTags on ParallelUtil
    // instead of a sequential forEach.
    @WrapOperation(method = "updateRegistryTags()V",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/List;forEach(Ljava/util/function/Consumer;)V"))
    private void lightspeed$parallelBindTags(List<?> results, Consumer<?> bind, Operation<Void> original) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelTagLoad) {
            original.call(results, bind);
            return;
        }
        // The cast only widens the wildcard consumer so it accepts the list's elements. Each
        // element is still handed to the same bind consumer.
        @SuppressWarnings("unchecked")
        Consumer<Object> bindFunction = (Consumer<Object>) bind;
        ParallelUtil.forEach(results, bindFunction);
    }
}
