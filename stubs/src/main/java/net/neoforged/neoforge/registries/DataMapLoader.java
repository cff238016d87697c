// Stand-in for NeoForge's DataMapLoader: reads data_maps/<registry>/<map>.json for every registry,
// later packs adding to (or, with "replace": true, replacing) earlier ones.
package net.neoforged.neoforge.registries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.common.conditions.ICondition;

import org.slf4j.Logger;

public class DataMapLoader implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final RegistryAccess registryAccess;
    private Map<ResourceLocation, Map<ResourceLocation, Map<ResourceLocation, JsonElement>>> results = Map.of();

    public DataMapLoader(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    @Override
    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        // The context passed here is never read by load, so neoforge:conditions in data map files
        // go unevaluated, whereas NeoForge's loader decodes entries with condition support.
        results = load(manager, profiler, registryAccess, ICondition.IContext.EMPTY);
    }

    /** Data maps by registry, then by data map id, then by registry entry. */
    public Map<ResourceLocation, Map<ResourceLocation, Map<ResourceLocation, JsonElement>>> getResults() {
        return results;
    }

    private static Map<ResourceLocation, Map<ResourceLocation, Map<ResourceLocation, JsonElement>>> load(
            ResourceManager manager, ProfilerFiller profiler, RegistryAccess registryAccess, ICondition.IContext context) {
        Map<ResourceLocation, Map<ResourceLocation, Map<ResourceLocation, JsonElement>>> values = new HashMap<>();
        registryAccess.registries().forEach(registry -> {
            Map<ResourceLocation, Map<ResourceLocation, JsonElement>> maps = loadDataMaps(manager, registry);
            if (!maps.isEmpty()) values.put(registry.key(), maps);
        });
        return values;
    }

    private static Map<ResourceLocation, Map<ResourceLocation, JsonElement>> loadDataMaps(ResourceManager manager, Registry<?> registry) {
        ResourceLocation key = registry.key();
        String folder = "data_maps/" + (key.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? "" : key.getNamespace() + "/") + key.getPath();
        FileToIdConverter converter = FileToIdConverter.json(folder);
        Map<ResourceLocation, Map<ResourceLocation, JsonElement>> maps = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, List<Resource>> entry : converter.listMatchingResourceStacks(manager).entrySet()) {
            Map<ResourceLocation, JsonElement> values = new LinkedHashMap<>();
            for (Resource resource : entry.getValue()) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    // Each key must be a plain resource id and each value stays raw JSON, while
                    // NeoForge also accepts tag keys starting with # and a remove list; here a #
                    // key fails to parse and the whole file is only logged.
                    json.getAsJsonObject("values").asMap().forEach((id, value) -> values.put(ResourceLocation.parse(id), value));
                } catch (Exception e) {
                    LOGGER.error("Failed to parse data map {} from pack {}: {}", entry.getKey(), resource.sourcePackId(), e.toString());
                }
            }
            maps.put(converter.fileToId(entry.getKey()), values);
        }
        return maps;
    }
}
