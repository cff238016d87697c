/*
 * Decodes recipe JSON in parallel before RecipeManager.apply runs its own sequential loop. The
 * HEAD handler fills an identity map of parse results and stores it in the @Share slot. The
 * WrapOperation around each Codec.parse call in apply reads that same slot and returns the stored
 * result when the JSON instance matches, otherwise running the original parse. The slot links the
 * two handlers only within one apply invocation, so the HEAD handler must run before the wrapped
 * parse calls.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.google.gson.JsonElement;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.conditions.ConditionalOps;
import net.neoforged.neoforge.common.conditions.WithConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RecipeManager.class)
public abstract class RecipeManagerMixin {

    // Prefetch Recipe.CONDITIONAL_CODEC.parse for every recipe JSON in parallel, then
    // hand the cached DataResult to the sequential parse call site in apply.
    //
    // The map is keyed by identity, so a hit is the very JsonElement instance that
    // apply iterates. Entries whose path starts with "_" are not prefetched.
    @Inject(method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V", at = @At("HEAD"))
    private void lightspeed$prefetchRecipeDecode(
            Map<ResourceLocation, JsonElement> input,
            ResourceManager rm,
            ProfilerFiller profiler,
            CallbackInfo ci,
            @Share("prefetchedRecipes") LocalRef<Map<JsonElement, DataResult<Optional<WithConditions<Recipe<?>>>>>> prefetched) {
        // With either switch off, the slot is never set, so the wrapper below always runs the
        // original parse.
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelRecipeApply) return;
        // Small inputs skip prefetching, e.g. with 31 entries the slot stays unset and every
        // recipe is parsed inline.
        if (input.size() < 32) return;
        // The conditional codec is parsed with ConditionalOps built through the accessor cast, so
        // recipe conditions are evaluated during the parallel parse.
        ConditionalOps<JsonElement> ops =
                ((ContextAwareReloadListenerAccessor) this).lightspeed$makeConditionalOps();
        // Worker threads put concurrently, so the identity map is wrapped in a synchronized view,
        // presized to the input count.
        Map<JsonElement, DataResult<Optional<WithConditions<Recipe<?>>>>> results =
                Collections.synchronizedMap(new IdentityHashMap<>(input.size()));
        ParallelUtil.forEach(input.entrySet(), entry -> {
            if (entry.getKey().getPath().startsWith("_")) return;
            // Cache the DataResult whether it's a success or an error.
            try {
                DataResult<Optional<WithConditions<Recipe<?>>>> r =
                        Recipe.CONDITIONAL_CODEC.parse(ops, entry.getValue());
                // The key is the JsonElement instance, not its content, so two recipes with equal
                // JSON text get separate entries.
                results.put(entry.getValue(), r);
            } catch (Throwable ignored) {
                // Entry stays uncached; apply falls back to its inline parse.
            }
        });
        // Publishes the map to the shared slot that the wrapper reads.
        prefetched.set(results);
    }

    @WrapOperation(method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/serialization/Codec;parse(Lcom/mojang/serialization/DynamicOps;Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"))
    private DataResult<?> lightspeed$reusePrefetchedParse(
            Codec<?> codec,
            DynamicOps<?> ops,
            Object json,
            Operation<DataResult<?>> original,
            @Share("prefetchedRecipes") LocalRef<Map<JsonElement, DataResult<Optional<WithConditions<Recipe<?>>>>>> prefetched) {
        // Null when the HEAD handler returned early or did not run for this apply call.
        Map<JsonElement, DataResult<Optional<WithConditions<Recipe<?>>>>> results = prefetched.get();
        if (results != null) {
            // Lookup compares by reference, so JSON that was skipped for a leading underscore,
            // that threw, or that any other parse call in apply receives misses.
            DataResult<?> hit = results.get(json);
            if (hit != null) {
                return hit;
            }
        }
        // On a miss the original codec parses the JSON with the ops given at the call site.
        return original.call(codec, ops, json);
    }
}
