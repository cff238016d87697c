// Stand-in for Minecraft's ReloadableServerRegistries: reads the loot tables, then validates them,
// reporting each pool entry that names a loot table no pack provides.
package net.minecraft.server;

import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ProblemReporter;

import org.slf4j.Logger;

public class ReloadableServerRegistries {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();

    public record LoadResult(Map<ResourceLocation, JsonElement> lootTables, Multimap<String, String> problems) {
    }

    public static LoadResult reload(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> lootTables = new HashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(manager, "loot_table", GSON, lootTables);
        return apply(lootTables);
    }

    private static LoadResult apply(Map<ResourceLocation, JsonElement> lootTables) {
        ProblemReporter.Collector collector = new ProblemReporter.Collector();
        validateRegistry(collector, lootTables);
        Multimap<String, String> problems = collector.get();
        problems.forEach((path, problem) -> LOGGER.warn("Found loot table element validation problem in {}: {}", path, problem));
        return new LoadResult(lootTables, problems);
    }

    static void validateRegistry(ProblemReporter reporter, Map<ResourceLocation, JsonElement> lootTables) {
        lootTables.entrySet().stream().forEach(entry ->
                validate(reporter.forChild("{" + entry.getKey() + "}"), entry.getValue(), lootTables.keySet()));
    }

    private static void validate(ProblemReporter reporter, JsonElement table, Set<ResourceLocation> known) {
        JsonArray pools = table.isJsonObject() && table.getAsJsonObject().has("pools") ? table.getAsJsonObject().getAsJsonArray("pools") : new JsonArray();
        for (int i = 0; i < pools.size(); i++) {
            JsonArray entries = pools.get(i).getAsJsonObject().getAsJsonArray("entries");
            for (int j = 0; entries != null && j < entries.size(); j++) {
                JsonObject entry = entries.get(j).getAsJsonObject();
                // Only references to other loot tables are checked; Minecraft's validation also
                // walks functions, conditions and other references.
                if (entry.has("type") && ResourceLocation.parse(entry.get("type").getAsString()).getPath().equals("loot_table")
                        && !known.contains(ResourceLocation.parse(entry.get("value").getAsString()))) {
                    reporter.forChild(".pools[" + i + "].entries[" + j + "]").report("Unknown loot table called " + entry.get("value").getAsString());
                }
            }
        }
    }
}
