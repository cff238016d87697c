// Stand-in for Minecraft's TagLoader: reads tags/<registry>/*.json from every pack (a later pack's
// "replace": true drops the earlier entries), then resolves ids and #tag references to values.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public class TagLoader<T> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Function<ResourceLocation, Optional<? extends T>> idToValue;
    private final String directory;

    public TagLoader(Function<ResourceLocation, Optional<? extends T>> idToValue, String directory) {
        this.idToValue = idToValue;
        this.directory = directory;
    }

    public Map<ResourceLocation, List<EntryWithSource>> load(ResourceManager resourceManager) {
        Map<ResourceLocation, List<EntryWithSource>> map = new HashMap<>();
        FileToIdConverter converter = FileToIdConverter.json(directory);
        for (Map.Entry<ResourceLocation, List<Resource>> entry : converter.listMatchingResourceStacks(resourceManager).entrySet()) {
            ResourceLocation file = entry.getKey();
            ResourceLocation id = converter.fileToId(file);
            for (Resource resource : entry.getValue()) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<EntryWithSource> list = map.computeIfAbsent(id, key -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) list.clear();
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // An object entry keeps only its id and drops its "required" flag, so a
                        // missing optional entry fails the whole tag here, while Minecraft skips
                        // it.
                        String element = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        list.add(new EntryWithSource(element, resource.sourcePackId()));
                    }
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", id, file, resource.sourcePackId(), e);
                }
            }
        }
        return map;
    }

    /** Resolves every tag; a tag with a reference to a missing value or tag is left out and logged. */
    public Map<ResourceLocation, List<T>> build(Map<ResourceLocation, List<EntryWithSource>> entries) {
        Map<ResourceLocation, List<T>> built = new HashMap<>();
        for (ResourceLocation id : entries.keySet()) {
            resolve(id, entries, built, new LinkedHashSet<>());
        }
        return built;
    }

    private List<T> resolve(ResourceLocation id, Map<ResourceLocation, List<EntryWithSource>> entries, Map<ResourceLocation, List<T>> built, Set<ResourceLocation> resolving) {
        if (built.containsKey(id) || !entries.containsKey(id) || !resolving.add(id)) return built.get(id);
        Set<T> values = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (EntryWithSource entry : entries.get(id)) {
            if (entry.entry().startsWith("#")) {
                List<T> tag = resolve(ResourceLocation.parse(entry.entry().substring(1)), entries, built, resolving);
                if (tag == null) missing.add(entry.entry()); else values.addAll(tag);
            } else {
                Optional<? extends T> value = idToValue.apply(ResourceLocation.parse(entry.entry()));
                if (value.isEmpty()) missing.add(entry.entry()); else values.add(value.get());
            }
        }
        if (missing.isEmpty()) {
            built.put(id, List.copyOf(values));
        } else {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, missing);
        }
        return built.get(id);
    }

    public record EntryWithSource(String entry, String source) {
    }
}
