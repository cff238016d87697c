// Stand-in for Minecraft's BakedModel: a model with each texture variable resolved to a sprite.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A record of sprites here; the game's BakedModel is an interface that supplies quads.
 */
public record BakedModel(Map<String, ResourceLocation> sprites) {
}
