/*
 * Replaces MultiPackResourceManager.listResources and listResourceStacks with versions that query
 * each namespace's FallbackResourceManager through ParallelUtil.forEach and merge the partial
 * maps. Both take over only when GlobalCache.isEnabled and GlobalCache.enableParallelListResources
 * are set and there are at least four namespace managers. Otherwise they return without a value
 * and the original method runs.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPackResourceManager.class)
public abstract class MultiPackResourceManagerMixin {
    @Shadow @Final private Map<String, FallbackResourceManager> namespacedManagers;

    @Inject(method = "listResources", at = @At("HEAD"), cancellable = true)
    private void parallelListResources(String startingPath, Predicate<ResourceLocation> filter,
                                       CallbackInfoReturnable<Map<ResourceLocation, Resource>> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelListResources) return;

        // The path is rejected before any lookup, so a path such as textures/ throws even when
        // there are too few managers for the parallel branch to take over.
        if (startingPath.endsWith("/")) {
            throw new IllegalArgumentException("Trailing slash in path " + startingPath);
        }

        final Map<String, FallbackResourceManager> mgrs = this.namespacedManagers;
        // With three managers, for example, the original sequential method runs; with four or
        // more, each manager is handed to ParallelUtil.forEach.
        if (mgrs.size() < 4) return;

        // A ConcurrentSkipListMap accepts puts from the callbacks and keeps the merged entries
        // sorted by ResourceLocation ordering. If two managers return the same location, whichever
        // putAll runs last keeps its value.
        var result = new ConcurrentSkipListMap<ResourceLocation, Resource>();
        ParallelUtil.forEach(mgrs.values(), (FallbackResourceManager fm) -> {
            var partial = fm.listResources(startingPath, filter);
            if (!partial.isEmpty()) result.putAll(partial);
        });
        cir.setReturnValue(result);
    }

    @Inject(method = "listResourceStacks", at = @At("HEAD"), cancellable = true)
    private void parallelListResourceStacks(String startingPath, Predicate<ResourceLocation> filter,
                                            CallbackInfoReturnable<Map<ResourceLocation, List<Resource>>> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelListResources) return;

        if (startingPath.endsWith("/")) {
            throw new IllegalArgumentException("Trailing slash in path " + startingPath);
        }

        final Map<String, FallbackResourceManager> mgrs = this.namespacedManagers;
        if (mgrs.size() < 4) return;

        // Same merge as parallelListResources, except that each value is the full list of
        // resources for that location.
        var result = new ConcurrentSkipListMap<ResourceLocation, List<Resource>>();
        ParallelUtil.forEach(mgrs.values(), (FallbackResourceManager fm) -> {
            var partial = fm.listResourceStacks(startingPath, filter);
            if (!partial.isEmpty()) result.putAll(partial);
        });
        cir.setReturnValue(result);
    }
}
