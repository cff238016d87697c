// Stand-in for Minecraft's PackMetadataSection: the "pack" section of pack.mcmeta.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

public record PackMetadataSection(String description, int packFormat) {
    public static final MetadataSectionSerializer<PackMetadataSection> TYPE = new MetadataSectionSerializer<>() {
        @Override
        public String getMetadataSectionName() {
            return "pack";
        }

        @Override
        public PackMetadataSection fromJson(JsonObject json) {
            // Unlike the game, the description here is a plain string and may be absent.
            return new PackMetadataSection(GsonHelper.getAsString(json, "description", ""), json.get("pack_format").getAsInt());
        }
    };
}
