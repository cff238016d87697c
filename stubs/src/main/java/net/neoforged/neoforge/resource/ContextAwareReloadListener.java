// Stand-in for NeoForge's ContextAwareReloadListener: a reload listener that decodes with conditions.
package net.neoforged.neoforge.resource;

import com.google.gson.JsonElement;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.neoforge.common.conditions.ConditionalOps;
import net.neoforged.neoforge.common.conditions.ICondition;

public abstract class ContextAwareReloadListener implements PreparableReloadListener {
    protected ConditionalOps<JsonElement> makeConditionalOps() {
        return new ConditionalOps<>(ICondition.IContext.EMPTY);
    }
}
