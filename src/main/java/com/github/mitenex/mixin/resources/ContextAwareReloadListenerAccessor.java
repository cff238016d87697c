/*
 * Exposes ContextAwareReloadListener.makeConditionalOps through an invoker, so code holding a
 * listener can cast it to this interface and get its JSON ConditionalOps.
 */
package com.github.mitenex.mixin.resources;

import com.google.gson.JsonElement;

import net.neoforged.neoforge.common.conditions.ConditionalOps;
import net.neoforged.neoforge.resource.ContextAwareReloadListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ContextAwareReloadListener.class)
public interface ContextAwareReloadListenerAccessor {
    @Invoker("makeConditionalOps")
    ConditionalOps<JsonElement> lightspeed$makeConditionalOps();
}
