// Stand-in for Minecraft's ModelBakery: loads the models the block states use, with their parents,
// then bakes each state's model by resolving its texture variables through the texture getter.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public class ModelBakery {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation MISSING_MODEL = ResourceLocation.withDefaultNamespace("builtin/missing");
    @SuppressWarnings("rawtypes")
    final Map bakedCache = new HashMap<>();
    private final Map<ModelResourceLocation, BakedModel> bakedTopLevelModels = new HashMap<>();
    private final Map<ResourceLocation, UnbakedModel> unbakedCache = new HashMap<>();
    private final Set<ResourceLocation> loadingStack = new HashSet<>();
    private final Map<ResourceLocation, JsonElement> modelJson;
    private final Map<ModelResourceLocation, ResourceLocation> topLevelModels;

    /**
     * Takes parsed model JSON and a state-to-model map, where the real constructor takes block
     * colors, a profiler, and model and block-state resources.
     */
    public ModelBakery(Map<ResourceLocation, JsonElement> modelJson, Map<ModelResourceLocation, ResourceLocation> topLevelModels) {
        this.modelJson = modelJson;
        this.topLevelModels = topLevelModels;
        unbakedCache.put(MISSING_MODEL, new UnbakedModel(null, Map.of()));
        topLevelModels.values().forEach(this::loadModel);
    }

    // Loads a model and its parents; a missing or circular model becomes the missing model.
    private void loadModel(ResourceLocation id) {
        if (unbakedCache.containsKey(id)) return;
        if (!loadingStack.add(id)) {
            LOGGER.warn("Circular reference while loading model {}", id);
            unbakedCache.put(id, unbakedCache.get(MISSING_MODEL));
            return;
        }
        try {
            JsonElement json = modelJson.get(id);
            if (json == null) LOGGER.warn("Missing model {}", id);
            UnbakedModel model = json == null ? unbakedCache.get(MISSING_MODEL) : UnbakedModel.fromJson(json.getAsJsonObject());
            if (model.parent() != null) loadModel(model.parent());
            unbakedCache.putIfAbsent(id, model);
        } finally {
            loadingStack.remove(id);
        }
    }

    /**
     * The real method also takes a profiler, and its getter turns a Material into an atlas sprite
     * rather than one location into another.
     */
    public void bakeModels(TextureGetter textureGetter) {
        topLevelModels.forEach((location, modelId) -> {
            try {
                bakedTopLevelModels.put(location, bake(modelId, location, textureGetter));
            } catch (Exception e) {
                LOGGER.warn("Unable to bake model: '{}': {}", location, e.toString());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private BakedModel bake(ResourceLocation modelId, ModelResourceLocation location, TextureGetter textureGetter) {
        // Keyed by model id alone, so states sharing a model share one bake; the real cache key
        // also holds the rotation and UV lock.
        return (BakedModel) bakedCache.computeIfAbsent(modelId, id -> {
            Deque<UnbakedModel> chain = new ArrayDeque<>();
            Set<ResourceLocation> seen = new HashSet<>();
            for (ResourceLocation next = modelId; next != null && seen.add(next); ) {
                UnbakedModel model = unbakedCache.getOrDefault(next, unbakedCache.get(MISSING_MODEL));
                chain.push(model);
                next = model.parent();
            }
            Map<String, String> textures = new HashMap<>();
            chain.forEach(model -> textures.putAll(model.textures()));
            Map<String, ResourceLocation> sprites = new TreeMap<>();
            for (String key : textures.keySet()) {
                String value = textures.get(key);
                for (int hops = 0; value.startsWith("#") && hops < textures.size(); hops++) {
                    value = textures.getOrDefault(value.substring(1), value);
                }
                if (!value.startsWith("#")) sprites.put(key, textureGetter.get(location, ResourceLocation.parse(value)));
            }
            return new BakedModel(sprites);
        });
    }

    public Map<ModelResourceLocation, BakedModel> getBakedTopLevelModels() {
        return bakedTopLevelModels;
    }

    @FunctionalInterface
    public interface TextureGetter {
        ResourceLocation get(ModelResourceLocation modelLocation, ResourceLocation texture);
    }
}
