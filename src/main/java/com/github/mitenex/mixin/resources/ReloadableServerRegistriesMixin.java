/*
 * Lets registry validation run in parallel. The ProblemReporter collector built in apply is
 * swapped for one backed by a synchronized multimap, and the stream forEach in validateRegistry is
 * replaced by a ParallelUtil loop. Both hooks check the same two flags, so the two changes are
 * switched on and off together.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.util.ProblemReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ReloadableServerRegistries.class)
public abstract class ReloadableServerRegistriesMixin {

    // Replaces the collector built in apply with one backed by a synchronized multimap,
    // since validation reports problems from worker threads once validateRegistry runs
    // in parallel.
    @ModifyExpressionValue(method = "apply",
            at = @At(value = "NEW", target = "()Lnet/minecraft/util/ProblemReporter$Collector;"))
    private static ProblemReporter.Collector lightspeed$threadSafeCollector(ProblemReporter.Collector original) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelLootValidation) return original;
        // A HashMultimap keeps one copy of each distinct path and problem pair, so a problem
        // reported twice for the same path is recorded once.
        Multimap<String, String> problems = Multimaps.synchronizedMultimap(HashMultimap.create());
        return ProblemReporterCollectorInvoker.lightspeed$create(problems, () -> "");
    }

    @WrapOperation(method = "validateRegistry",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/stream/Stream;forEach(Ljava/util/function/Consumer;)V"))
    private static void lightspeed$parallelValidate(
            Stream<?> holders,
            Consumer<?> validation,
            Operation<Void> original) {
        // When the feature is off, the original sequential forEach runs unchanged.
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelLootValidation) {
            original.call(holders, validation);
            return;
        }
        // The stream is collected into a list so that ParallelUtil.forEach gets a collection
        // rather than a single-use stream. The unchecked cast only lets the wildcard-typed
        // consumer accept the list's elements.
        List<?> elements = holders.toList();
        @SuppressWarnings("unchecked")
        Consumer<Object> validateFunction = (Consumer<Object>) validation;
        ParallelUtil.forEach(elements, validateFunction);
    }
}
