/*
 * Checks the server data loaders against four data packs: registry files, recipes, tags, loot
 * table validation and data maps. Each parallel path, with only its own switch on, must match the
 * run with no switch, and broken input must still fail. Pack 1 also carries a broken tag and three
 * odd recipes, and all four packs share the threads set that the parallel runs are judged by.
 */
package com.github.mitenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.util.profiling.ActiveProfiler;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.conditions.ConditionalOps;
import net.neoforged.neoforge.registries.DataMapLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerDataTest {
    /**
     * The tag that every pack adds to and pack 3 replaces.
     */
    private static final ResourceLocation ALL_TAG = ResourceLocation.withDefaultNamespace("all");
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    private MultiPackResourceManager manager;

    // Four data packs of ten biomes, biome tags and recipes each, a loot table and a data map.
    @BeforeEach
    void writePacks() throws Exception {
        List<PackResources> packs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String data = "packs/d" + i + "/data/minecraft/";
            for (int j = 0; j < 10; j++) {
                TestGame.write(data + "worldgen/biome/b" + i + j + ".json", "{\"temperature\": " + j + "}");
                // Tag tIJ holds biome bIJ and, for J above 0, the tag tI(J-1), so tI9 chains down
                // to ten biomes; t29 gives b29, b28 and so on down to b20.
                TestGame.write(data + "tags/worldgen/biome/t" + i + j + ".json", "{\"values\": [\"b" + i + j + "\"" + (j > 0 ? ", \"#t" + i + (j - 1) + "\"" : "") + "]}");
                TestGame.write(data + "recipe/r" + i + j + ".json", "{\"type\": \"crafting_shapeless\", \"result\": {\"id\": \"r" + i + j + "\"}}");
            }
            // Pack 3 sets replace, so all ends with b30 alone.
            TestGame.write(data + "tags/worldgen/biome/all.json", "{" + (i == 3 ? "\"replace\": true, " : "") + "\"values\": [\"b" + i + "0\"]}");
            // Each loot table lN points at lN+1, so l3 points at l4, which no pack defines.
            TestGame.write(data + "loot_table/l" + i + ".json", "{\"pools\": [{\"entries\": [{\"type\": \"minecraft:loot_table\", \"value\": \"minecraft:l" + (i + 1) + "\"}]}]}");
            // Every pack maps its own bN0 to N in the rain data map, giving four entries.
            TestGame.write(data + "data_maps/worldgen/biome/rain.json", "{\"values\": {\"b" + i + "0\": " + i + "}}");
            packs.add(TestGame.pack("packs/d" + i, threads));
        }
        // broken.json is cut off mid-JSON and does not appear among the 41 tags.
        TestGame.write("packs/d1/data/minecraft/tags/worldgen/biome/broken.json", "{\"values\": ");
        // None of these three recipes is among the 40 loaded ones: the one with an underscore
        // name, the one without a result and the one whose condition needs an unloaded mod.
        TestGame.write("packs/d1/data/minecraft/recipe/_private.json", "{\"type\": \"crafting_shapeless\", \"result\": {}}");
        TestGame.write("packs/d1/data/minecraft/recipe/no_result.json", "{\"type\": \"crafting_shapeless\"}");
        TestGame.write("packs/d1/data/minecraft/recipe/conditional.json", "{\"neoforge:conditions\": [{\"type\": \"neoforge:mod_loaded\", \"modid\": \"nosuchmod\"}],"
                + " \"type\": \"crafting_shapeless\", \"result\": {}}");
        manager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
    }

    @AfterEach
    void restore() throws Exception {
        TestGame.restore();
    }

    private static <T> Map<ResourceLocation, T> contents(Registry<T> registry) {
        Map<ResourceLocation, T> contents = new HashMap<>();
        // Keys each value by the registry's own name for it.
        registry.forEach(value -> contents.put(registry.getKey(value), value));
        return contents;
    }

    private RegistryAccess loadRegistries() {
        // The first registry in the result holds the biomes that these checks read.
        return RegistryDataLoader.load(manager, List.of());
    }

    @Test
    void registryFilesParseInParallelWithTheVanillaResultAndABrokenOneStillFails() throws Exception {
        Map<ResourceLocation, JsonElement> biomes = TestGame.assertParallelAndUnchanged(threads,
                () -> contents((Registry<JsonElement>) loadRegistries().registryList().get(0)),
                TestGame.onlySwitch("enableParallelRegistryDataLoad"), TestGame.onlySwitch(null));
        // 40 biomes, ten from each pack; b23 is pack 2's fourth biome, with temperature 3.
        assertEquals(40, biomes.size());
        assertEquals(JsonParser.parseString("{\"temperature\": 3}"), biomes.get(ResourceLocation.withDefaultNamespace("b23")));

        // A broken biome makes the load throw IllegalStateException with the switch on and off
        // alike.
        TestGame.write("packs/d2/data/minecraft/worldgen/biome/broken.json", "{\"temperature\": ");
        for (String toml : List.of(TestGame.onlySwitch("enableParallelRegistryDataLoad"), TestGame.onlySwitch(null))) {
            TestGame.loadConfig(toml);
            assertThrows(IllegalStateException.class, this::loadRegistries);
        }
    }

    @Test
    void recipesDecodeInParallelAndTheVanillaLoopTakesTheResult() throws Exception {
        AtomicInteger opsMade = new AtomicInteger();
        // Counts conditional ops: the parallel decode makes ops of its own besides those of the
        // vanilla loop, which still runs and takes the decoded result.
        RecipeManager recipes = new RecipeManager() {
            @Override
            protected ConditionalOps<JsonElement> makeConditionalOps() {
                opsMade.incrementAndGet();
                return super.makeConditionalOps();
            }
        };
        TestGame.loadConfig(TestGame.onlySwitch("enableParallelRecipeApply"));
        recipes.reload(manager, InactiveProfiler.INSTANCE);
        Map<ResourceLocation, ?> parallel = recipes.getRecipes();
        assertEquals(2, opsMade.getAndSet(0), "ops for the prefetch and for the vanilla loop");
        TestGame.loadConfig(TestGame.onlySwitch(null));
        recipes.reload(manager, InactiveProfiler.INSTANCE);
        // Without the switch only the vanilla loop makes ops, and the recipes are the same.
        assertEquals(1, opsMade.get());
        assertEquals(recipes.getRecipes(), parallel);
        assertEquals(40, parallel.size());
        assertTrue(parallel.containsKey(ResourceLocation.withDefaultNamespace("r31")));
    }

    @Test
    void tagsReadInParallelAndBindWithTheVanillaResult() throws Exception {
        RegistryAccess registries = loadRegistries();
        Registry<?> biomes = registries.registryList().get(0);
        Map<ResourceLocation, ? extends List<?>> tags = TestGame.assertParallelAndUnchanged(threads, () -> {
            ReloadableServerResources.loadResources(manager, registries, false);
            return biomes.getTags();
        }, TestGame.onlySwitch("enableParallelTagLoad"), TestGame.onlySwitch(null));
        // 41 tags: the 40 tN tags plus all.
        assertEquals(41, tags.size());
        assertEquals(List.of(biomes.get(ResourceLocation.withDefaultNamespace("b30"))), tags.get(ALL_TAG));
        // t29 holds all ten of pack 2's biomes through its chain of nested tags.
        assertEquals(10, tags.get(ResourceLocation.withDefaultNamespace("t29")).size());
    }

    @Test
    void lootTablesValidateInParallelWithTheVanillaProblems() throws Exception {
        TestGame.loadConfig(TestGame.onlySwitch("enableParallelLootValidation"));
        ReloadableServerRegistries.LoadResult parallel = ReloadableServerRegistries.reload(manager);
        TestGame.loadConfig(TestGame.onlySwitch(null));
        assertEquals(ReloadableServerRegistries.reload(manager).problems(), parallel.problems());
        // The only problem is l3's entry, whose target l4 is missing; l0 to l2 point at existing
        // tables.
        assertEquals(Set.of("{minecraft:l3}.pools[0].entries[0]"), parallel.problems().keySet());

        // Pools made of a bare number make validation throw. thrownOnPool is false under the
        // serial config still in force, and true once the parallel switch is on.
        TestGame.write("packs/d0/data/minecraft/loot_table/l0.json", "{\"pools\": [1]}");
        assertFalse(TestGame.thrownOnPool(assertThrows(IllegalStateException.class, () -> ReloadableServerRegistries.reload(manager))));
        TestGame.loadConfig(TestGame.onlySwitch("enableParallelLootValidation"));
        assertTrue(TestGame.thrownOnPool(assertThrows(IllegalStateException.class, () -> ReloadableServerRegistries.reload(manager))));
    }

    @Test
    void dataMapsLoadInParallelOnlyUnderTheInactiveProfiler() throws Exception {
        DataMapLoader dataMaps = new DataMapLoader(loadRegistries());
        Map<ResourceLocation, ?> loaded = TestGame.assertParallelAndUnchanged(threads, () -> {
            dataMaps.reload(manager, InactiveProfiler.INSTANCE);
            return dataMaps.getResults();
        }, TestGame.onlySwitch("enableParallelDataMapLoad"), TestGame.onlySwitch(null));
        // The rain map holds b00 to b30 with values 0 to 3, one entry per pack.
        assertEquals(Map.of(ResourceLocation.withDefaultNamespace("worldgen/biome"), Map.of(ResourceLocation.withDefaultNamespace("rain"),
                Map.of(ResourceLocation.withDefaultNamespace("b00"), JsonParser.parseString("0"), ResourceLocation.withDefaultNamespace("b10"), JsonParser.parseString("1"),
                        ResourceLocation.withDefaultNamespace("b20"), JsonParser.parseString("2"), ResourceLocation.withDefaultNamespace("b30"), JsonParser.parseString("3")))), loaded);

        TestGame.loadConfig(TestGame.onlySwitch("enableParallelDataMapLoad"));
        threads.clear();
        // With an ActiveProfiler the load stays on the calling thread, even with the switch on.
        dataMaps.reload(manager, new ActiveProfiler());
        assertEquals(Set.of(Thread.currentThread()), threads);
    }
}
