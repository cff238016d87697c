// Stand-in for Minecraft's RecipeManager: decodes every recipe of the data packs.
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.common.conditions.ConditionalOps;

import org.slf4j.Logger;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private Map<ResourceLocation, Recipe<?>> recipes = Map.of();

    public RecipeManager() {
        super(GSON, "recipe");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> object, ResourceManager resourceManager, ProfilerFiller profiler) {
        ConditionalOps<JsonElement> ops = this.makeConditionalOps();
        Map<ResourceLocation, Recipe<?>> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : object.entrySet()) {
            ResourceLocation id = entry.getKey();
            if (id.getPath().startsWith("_")) continue;
            try {
                Recipe.CONDITIONAL_CODEC.parse(ops, entry.getValue()).getOrThrow(JsonParseException::new).ifPresentOrElse(
                        recipe -> loaded.put(id, recipe.carrier()),
                        () -> LOGGER.debug("Skipping loading recipe {} as its conditions were not met", id));
            } catch (IllegalArgumentException | JsonParseException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, e.getMessage());
            }
        }
        recipes = loaded;
        LOGGER.info("Loaded {} recipes", loaded.size());
    }

    public Map<ResourceLocation, Recipe<?>> getRecipes() {
        return recipes;
    }
}
