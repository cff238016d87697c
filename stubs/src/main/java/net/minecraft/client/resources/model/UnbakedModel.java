// Stand-in for Minecraft's UnbakedModel: a model file's parent and texture variables.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record UnbakedModel(@Nullable ResourceLocation parent, Map<String, String> textures) {
    public static UnbakedModel fromJson(JsonObject json) {
        Map<String, String> textures = new LinkedHashMap<>();
        if (json.has("textures")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("textures").entrySet()) {
                textures.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return new UnbakedModel(json.has("parent") ? ResourceLocation.parse(json.get("parent").getAsString()) : null, textures);
    }
}
