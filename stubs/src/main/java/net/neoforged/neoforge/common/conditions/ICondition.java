// Stand-in for NeoForge's ICondition: a condition under which a data file loads ("neoforge:mod_loaded").
package net.neoforged.neoforge.common.conditions;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;
import net.neoforged.fml.ModList;

public interface ICondition {
    boolean test(IContext context);

    static ICondition fromJson(JsonObject json) {
        String type = GsonHelper.getAsString(json, "type");
        // Only the mod_loaded type is accepted here, while NeoForge also registers others, such as
        // not, and, or and item_exists.
        if (!type.equals("neoforge:mod_loaded")) throw new IllegalArgumentException("Unknown condition type " + type);
        String modId = GsonHelper.getAsString(json, "modid");
        return context -> ModList.get() != null && ModList.get().isLoaded(modId);
    }

    interface IContext {
        IContext EMPTY = new IContext() {};
    }
}
