// Stand-in for Minecraft's RegistryDataLoader: reads the data-driven registries (worldgen and others)
// from the data packs, one JSON element per file.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public class RegistryDataLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only these three registries are read, though Minecraft's loader reads many more data-driven
     * registries.
     */
    public static final List<ResourceLocation> WORLDGEN_REGISTRIES = List.of(
            ResourceLocation.withDefaultNamespace("worldgen/biome"),
            ResourceLocation.withDefaultNamespace("dimension_type"),
            ResourceLocation.withDefaultNamespace("damage_type"));

    /** Loads every data-driven registry; any broken element fails the whole load, listing each error. */
    public static RegistryAccess load(ResourceManager manager, List<Registry<?>> staticRegistries) {
        List<Registry<?>> registries = new ArrayList<>(staticRegistries);
        Map<ResourceLocation, Exception> errors = new LinkedHashMap<>();
        for (ResourceLocation key : WORLDGEN_REGISTRIES) {
            Registry<JsonElement> registry = new Registry<>(key);
            loadContentsFromManager(manager, registry, errors);
            registries.add(registry);
        }
        if (!errors.isEmpty()) {
            errors.forEach((id, error) -> LOGGER.error("Failed to load registry element {}: {}", id, error.toString()));
            throw new IllegalStateException("Failed to load registries due to above errors");
        }
        return new RegistryAccess(registries);
    }

    static void loadContentsFromManager(ResourceManager manager, Registry<JsonElement> registry, Map<ResourceLocation, Exception> errors) {
        FileToIdConverter converter = FileToIdConverter.json(registry.key().getPath());
        for (Map.Entry<ResourceLocation, Resource> entry : converter.listMatchingResources(manager).entrySet()) {
            ResourceLocation id = converter.fileToId(entry.getKey());
            try {
                loadElementFromResource(registry, id, entry.getValue());
            } catch (Exception e) {
                errors.put(entry.getKey(), e);
            }
        }
    }

    static void loadElementFromResource(Registry<JsonElement> registry, ResourceLocation id, Resource resource) throws IOException {
        try (Reader reader = resource.openAsReader()) {
            // Keeps the parsed JSON as is; Minecraft decodes each element with its registry's
            // codec.
            JsonElement json = JsonParser.parseReader(reader);
            registry.register(id, json);
        }
    }
}
