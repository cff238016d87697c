/*
 * Checks resource listing and JSON scanning across four data packs. Each parallel path, run with
 * only its own switch on, must give the same listings, stacks and parsed files as a run with no
 * switch. The last pack must win a shared location, and a broken file must be skipped.
 */
package com.github.mitenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourceListingTest {
    /**
     * Concurrent, since pool threads add to it.
     */
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    private MultiPackResourceManager manager;

    // Four packs: each has its own namespace, and all four share the "shared" namespace.
    @BeforeEach
    void writePacks() throws Exception {
        List<PackResources> packs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            TestGame.write("packs/p" + i + "/data/ns" + i + "/recipe/own.json", "{\"pack\": " + i + "}");
            TestGame.write("packs/p" + i + "/data/shared/recipe/common.json", "{\"pack\": " + i + "}");
            // Pack 2's onlyN file is broken JSON; the other packs' are empty objects.
            TestGame.write("packs/p" + i + "/data/shared/recipe/only" + i + ".json", i == 2 ? "{broken" : "{}");
            packs.add(TestGame.pack("packs/p" + i, threads));
        }
        manager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
    }

    @AfterEach
    void restore() throws Exception {
        TestGame.restore();
    }

    private Map<ResourceLocation, String> listed() {
        Map<ResourceLocation, String> sources = new TreeMap<>();
        // A TreeMap sorted by location lets runs be compared and read in a fixed order; each value
        // is the pack that supplied the top resource.
        manager.listResources("recipe", location -> true).forEach((location, resource) -> sources.put(location, resource.sourcePackId()));
        return sources;
    }

    private Map<ResourceLocation, List<String>> stacks() {
        Map<ResourceLocation, List<String>> sources = new TreeMap<>();
        // Each value lists the packs of a stack in the order the manager returns them, p0 first,
        // as the fallback check expects.
        manager.listResourceStacks("recipe", location -> true).forEach((location, stack) ->
                sources.put(location, stack.stream().map(Resource::sourcePackId).toList()));
        return sources;
    }

    private <T> void assertParallelAndUnchanged(Supplier<T> work, String switchName) throws Exception {
        // Passes the named switch as the parallel config and onlySwitch(null) as the other.
        TestGame.assertParallelAndUnchanged(threads, work, TestGame.onlySwitch(switchName), TestGame.onlySwitch(null));
    }

    @Test
    void listingRunsPerNamespaceInParallelWithTheVanillaResult() throws Exception {
        assertParallelAndUnchanged(() -> List.of(listed(), stacks()), "enableParallelListResources");
        TestGame.loadConfig("");
        // A folder ending in a slash is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.listResources("recipe/", location -> true));
    }

    @Test
    void fallbackListingPrefetchesEachPackWithTheVanillaOverrideOrder() throws Exception {
        assertParallelAndUnchanged(() -> List.of(listed(), stacks()), "enableParallelFallbackList");
        // shared:recipe/common.json comes from p3, the last pack, while its stack keeps all four
        // packs from p0 up.
        assertEquals("packs/p3", listed().get(ResourceLocation.fromNamespaceAndPath("shared", "recipe/common.json")));
        assertEquals(List.of("packs/p0", "packs/p1", "packs/p2", "packs/p3"),
                stacks().get(ResourceLocation.fromNamespaceAndPath("shared", "recipe/common.json")));
    }

    @Test
    void jsonScanParsesInParallelAndSkipsABrokenFile() throws Exception {
        assertParallelAndUnchanged(() -> {
            Map<ResourceLocation, JsonElement> scanned = new HashMap<>();
            SimpleJsonResourceReloadListener.scanDirectory(manager, "recipe", new Gson(), scanned);
            return scanned;
        }, "enableParallelJsonReload");
        Map<ResourceLocation, JsonElement> scanned = new HashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(manager, "recipe", new Gson(), scanned);
        // Eight files: four own.json, common.json once, and only0, only1 and only3; only2 fails to
        // parse and is left out.
        assertEquals(8, scanned.size());
        assertFalse(scanned.containsKey(ResourceLocation.fromNamespaceAndPath("shared", "only2")));
    }
}
