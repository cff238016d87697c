// Stand-in for Minecraft's AbstractPackResources: metadata sections read from the pack's root pack.mcmeta.
package net.minecraft.server.packs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public abstract class AbstractPackResources implements PackResources {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final PackLocationInfo location;

    protected AbstractPackResources(PackLocationInfo location) {
        this.location = location;
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
        return getMetadataFromRoot(this, serializer);
    }

    /** Reads a section of the pack's root pack.mcmeta; a broken file is logged and reads as no section. */
    @Nullable
    static <T> T getMetadataFromRoot(PackResources pack, MetadataSectionSerializer<T> serializer) throws IOException {
        IoSupplier<InputStream> supplier = pack.getRootResource(PACK_META);
        if (supplier == null) return null;
        String name = serializer.getMetadataSectionName();
        try (InputStream stream = supplier.get()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has(name) ? serializer.fromJson(json.getAsJsonObject(name)) : null;
        } catch (RuntimeException e) {
            LOGGER.error("Couldn't load {} metadata: {}", name, e.toString());
            return null;
        }
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }
}
