/*
 * Under GlobalCache switches, this mixin changes how ModelManager.loadModels bakes and dispatches
 * models. It wraps the texture getter handed to bakeModels in one lock, so callers from several
 * threads take turns. It replaces the IdentityHashMap built in loadModels with a
 * SynchronizedIdentityMap. It replaces the ImmutableList.forEach calls with one
 * ParallelUtil.forEach pass over every registered block state. The map hook clears a thread-local
 * flag that the forEach hook then sets, so this relies on the map being built before the forEach
 * calls in each loadModels run.
 */
package com.github.mitenex.mixin.model;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.github.mitenex.util.SynchronizedIdentityMap;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ModelManager.class)
public class ModelManagerMixin {

    // Set once the parallel dispatch has run for the current loadModels call on this thread.
    @Unique
    private static final ThreadLocal<Boolean> lightspeed$dispatched = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @ModifyArg(
            method = "loadModels",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/resources/model/ModelBakery;bakeModels(Lnet/minecraft/client/resources/model/ModelBakery$TextureGetter;)V"),
            index = 0
    )
    private ModelBakery.TextureGetter synchronizeSpriteGetter(ModelBakery.TextureGetter original) {
        // With either switch off, the original getter is returned unwrapped and no lock is added.
        if ( !GlobalCache.isEnabled || !GlobalCache.enableParallelModelBaking ) {
            return original;
        }
        // A new lock for each wrapped getter, so calls through this getter run one at a time,
        // while getters from other loadModels calls do not block each other.
        Object lock = new Object();
        return (loc, mat) -> {
            synchronized (lock) {
                return original.get(loc, mat);
            }
        };
    }

    @Redirect(method = "loadModels", at = @At(value = "NEW", target = "java/util/IdentityHashMap"))
    private IdentityHashMap<BlockState, BakedModel> lightspeed$dispatchMap() {
        // Clearing the flag here lets each new loadModels call dispatch again; without it, a flag
        // left TRUE by an earlier call on this thread would skip all dispatch.
        lightspeed$dispatched.set(Boolean.FALSE);
        if (GlobalCache.isEnabled && GlobalCache.enableParallelModelDispatch) {
            return new SynchronizedIdentityMap<>();
        }
        return new IdentityHashMap<>();
    }

    // Dispatches every block state of every registered block in one parallel pass; later calls are skipped.
    @Redirect(method = "loadModels",
            at = @At(value = "INVOKE", target = "Lcom/google/common/collect/ImmutableList;forEach(Ljava/util/function/Consumer;)V",
                    remap = false))
    private void lightspeed$parallelDispatch(ImmutableList<BlockState> states, Consumer<BlockState> consumer) {
        if ( !GlobalCache.isEnabled || !GlobalCache.enableParallelModelDispatch ) {
            states.forEach(consumer);
            return;
        }
        // Later forEach calls in the same loadModels do nothing, since the first pass already gave
        // the consumer every state in the block registry.
        if (lightspeed$dispatched.get()) return;
        lightspeed$dispatched.set(Boolean.TRUE);
        List<BlockState> allStates = new ArrayList<>();
        // The passed states list is ignored; the states come from walking the block registry.
        for (Block block : BuiltInRegistries.BLOCK) {
            allStates.addAll(block.getStateDefinition().getPossibleStates());
        }
        ParallelUtil.forEach(allStates, consumer);
    }
}
