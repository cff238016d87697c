// Stand-in for Minecraft's ModelManager: registers the blocks of the packs' blockstates files, bakes
// the models their variants name and maps every block state to its baked model.
package net.minecraft.client.resources.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

public class ModelManager implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    public static final ResourceLocation MISSING_TEXTURE = ResourceLocation.withDefaultNamespace("missingno");
    private Map<BlockState, BakedModel> modelsByState = Map.of();

    @Override
    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> models = new HashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(manager, "models", GSON, models);
        Map<ResourceLocation, JsonElement> blockStates = new HashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(manager, "blockstates", GSON, blockStates);
        Map<ModelResourceLocation, ResourceLocation> topLevelModels = new HashMap<>();
        blockStates.forEach((blockId, json) -> {
            // Only "variants" is read, so multipart blockstates give no models here, unlike
            // Minecraft, which bakes multipart models too.
            JsonObject variants = json.getAsJsonObject().has("variants") ? json.getAsJsonObject().getAsJsonObject("variants") : new JsonObject();
            // Registers a block for any blockstates file without a registry entry; Minecraft's
            // ModelManager never adds blocks to the registry.
            if (BuiltInRegistries.BLOCK.get(blockId) == null) BuiltInRegistries.BLOCK.register(blockId, new Block(variants.keySet()));
            variants.asMap().forEach((variant, model) -> {
                // Takes only the first model of a weighted list, where Minecraft bakes every
                // listed model.
                JsonObject first = model.isJsonArray() ? model.getAsJsonArray().get(0).getAsJsonObject() : model.getAsJsonObject();
                topLevelModels.put(new ModelResourceLocation(blockId, variant), ResourceLocation.parse(first.get("model").getAsString()));
            });
        });
        FileToIdConverter textureFiles = new FileToIdConverter("textures", ".png");
        Set<ResourceLocation> textures = new HashSet<>();
        textureFiles.listMatchingResources(manager).keySet().forEach(file -> textures.add(textureFiles.fileToId(file)));
        modelsByState = loadModels(new ModelBakery(models, topLevelModels), textures);
    }

    private Map<BlockState, BakedModel> loadModels(ModelBakery bakery, Set<ResourceLocation> textures) {
        Set<ResourceLocation> missingTextures = new HashSet<>();
        bakery.bakeModels((location, texture) -> {
            if (textures.contains(texture)) return texture;
            missingTextures.add(texture);
            return MISSING_TEXTURE;
        });
        if (!missingTextures.isEmpty()) LOGGER.warn("Missing textures in models: {}", missingTextures);
        Map<ModelResourceLocation, BakedModel> baked = bakery.getBakedTopLevelModels();
        BakedModel missing = new BakedModel(Map.of());
        Map<BlockState, BakedModel> byState = new IdentityHashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            block.getStateDefinition().getPossibleStates().forEach(state -> {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                byState.put(state, baked.getOrDefault(new ModelResourceLocation(id, state.getVariant()), missing));
            });
        }
        return byState;
    }

    public Map<BlockState, BakedModel> getModelsByState() {
        return modelsByState;
    }
}
