/*
 * When GlobalCache.isEnabled and enableParallelDataMapLoad are both set, this mixin lets
 * NeoForge's DataMapLoader.load fill data maps in parallel. It swaps each no-argument HashMap
 * built in load for a SynchronizedHashMap. It runs the Stream.forEach over registries through
 * ParallelUtil.forEach. The parallel path also needs an InactiveProfiler. With a recording
 * profiler, the synchronized map is still used but loading stays sequential.
 */
package com.github.mitenex.mixin.neoforge;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.github.mitenex.util.SynchronizedHashMap;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.registries.DataMapLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DataMapLoader.class)
public abstract class DataMapLoaderMixin {

    // The result map is filled from several threads when data maps load in parallel.
    @ModifyExpressionValue(method = "load(Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;Lnet/minecraft/core/RegistryAccess;Lnet/neoforged/neoforge/common/conditions/ICondition$IContext;)Ljava/util/Map;", at = @At(value = "NEW", target = "()Ljava/util/HashMap;"))
    private static HashMap<?, ?> lightspeed$threadSafeResultMap(HashMap<?, ?> original) {
        if (GlobalCache.isEnabled && GlobalCache.enableParallelDataMapLoad) {
            return new SynchronizedHashMap<>();
        }
        return original;
    }

    // Loads registries in parallel only when no profiler is recording.
    @WrapOperation(method = "load(Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;Lnet/minecraft/core/RegistryAccess;Lnet/neoforged/neoforge/common/conditions/ICondition$IContext;)Ljava/util/Map;", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;forEach(Ljava/util/function/Consumer;)V"))
    private static void lightspeed$parallelDataMapLoad(Stream<?> registries, Consumer<?> loadOne, Operation<Void> original, @Local(argsOnly = true) ProfilerFiller profiler) {
        // Any switch off or any profiler other than InactiveProfiler falls back to the stream's
        // own forEach.
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelDataMapLoad || !(profiler instanceof InactiveProfiler)) {
            original.call(registries, loadOne);
            return;
        }
        // Collecting to a list consumes the stream, so the original operation must not run after
        // this point.
        List<?> list = registries.toList();
        // The cast only widens the generic type; each element passed is one the original forEach
        // would have handed to loadOne.
        @SuppressWarnings("unchecked")
        Consumer<Object> loadFunction = (Consumer<Object>) loadOne;
        ParallelUtil.forEach(list, loadFunction);
    }
}
