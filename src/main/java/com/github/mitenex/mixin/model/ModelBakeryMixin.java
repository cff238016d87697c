/*
 * Makes model baking run in parallel when both GlobalCache flags are set. At the head of
 * bakeModels, it swaps the bakery's caches and loading stack for concurrent collections. It then
 * routes each Map.forEach call inside bakeModels to ParallelUtil.forEach. The head injection runs
 * before those loops, so the shared collections are already concurrent when iteration may go
 * parallel. The fields are marked @Mutable so these final fields can be reassigned.
 */
package com.github.mitenex.mixin.model;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBakery.class)
public abstract class ModelBakeryMixin {

    @Shadow @Final @Mutable
    Map bakedCache;

    @Shadow @Final @Mutable
    private Map<ModelResourceLocation, BakedModel> bakedTopLevelModels;

    @Shadow @Final @Mutable
    private Map<ResourceLocation, UnbakedModel> unbakedCache;

    @Shadow @Final @Mutable
    private Set<ResourceLocation> loadingStack;

    @Inject(method = "bakeModels", at = @At("HEAD"))
    private void beforeBakeModels(ModelBakery.TextureGetter textureGetter, CallbackInfo ci) {
        // With the flags off, the original collections are left untouched.
        if ( !GlobalCache.isEnabled || !GlobalCache.enableParallelModelBaking ) return;
        // The instanceof checks skip copying when an earlier call already swapped the collection.
        // Copying into ConcurrentHashMap throws NullPointerException if the source holds null keys
        // or values.
        if (!(this.bakedCache instanceof ConcurrentHashMap)) {
            this.bakedCache = new ConcurrentHashMap<>(this.bakedCache);
        }
        if (!(this.bakedTopLevelModels instanceof ConcurrentHashMap)) {
            this.bakedTopLevelModels = new ConcurrentHashMap<>(this.bakedTopLevelModels);
        }
        if (!(this.unbakedCache instanceof ConcurrentHashMap)) {
            this.unbakedCache = new ConcurrentHashMap<>(this.unbakedCache);
        }
        Set<ResourceLocation> stack = this.loadingStack;
        // ConcurrentHashMap.newKeySet returns a KeySetView, so this check detects an earlier swap.
        if (!(stack instanceof ConcurrentHashMap.KeySetView)) {
            Set<ResourceLocation> concurrentStack =
                    ConcurrentHashMap.newKeySet(Math.max(16, stack.size()));
            concurrentStack.addAll(stack);
            this.loadingStack = concurrentStack;
        }
    }

    @Redirect(
            method = "bakeModels",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Map;forEach(Ljava/util/function/BiConsumer;)V",
                    remap = false)
    )
    private <K, V> void parallelBakeForEach(Map<K, V> map, BiConsumer<K, V> consumer) {
        // Falls back to plain sequential iteration, so the consumer runs in map order on the
        // calling thread.
        if ( !GlobalCache.isEnabled || !GlobalCache.enableParallelModelBaking ) {
            map.forEach(consumer);
            return;
        }
        ParallelUtil.forEach(map, consumer);
    }
}
