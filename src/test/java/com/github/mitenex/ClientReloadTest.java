/*
 * Checks that the client reload steps give the same result with their parallel switches on as with
 * them off: model baking, block-state dispatch, sound and language loading, hex font parsing,
 * reload profiling and the title-screen label. Most tests work against one resource manager over
 * four packs written in writePacks. The packs and callbacks add the threads they run on to a
 * shared set, and each parallel run is judged by that set. Each run sets its config through
 * TestGame.loadConfig, and restore runs after each test.
 */
package com.github.mitenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mitenex.util.SynchronizedIdentityMap;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.profiling.ActiveProfiler;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientReloadTest {
    /**
     * Appended to a config so that inputs of two or more items go parallel; with only four packs
     * or models, the default of 32 written to a fresh config would keep the work serial.
     */
    private static final String LOW_THRESHOLD = "parallelThreshold = 2\n";
    /**
     * Concurrent, since pool threads add themselves to it while the test thread reads it.
     */
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
    private MultiPackResourceManager manager;

    // Four packs, each with a namespace of its own and a block, all adding to "minecraft".
    @BeforeEach
    void writePacks() throws Exception {
        List<PackResources> packs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String assets = "packs/c" + i + "/assets/";
            // Pack 1's own language file is cut off mid-JSON, so the language test can check that
            // it is skipped; the other packs define key.nsN with a %d.
            TestGame.write(assets + "ns" + i + "/lang/en_us.json", i == 1 ? "{broken" : "{\"key.ns" + i + "\": \"%d of " + i + "\"}");
            // Every pack sets "shared", so the last pack's value, "pack 3", must win.
            TestGame.write(assets + "minecraft/lang/en_us.json", "{\"shared\": \"pack " + i + "\", \"only" + i + "\": \"x\"}");
            // Only pack 3 marks ambient with replace, which drops the three earlier ambient lists;
            // each pack also adds its own eventN, giving ambient plus four events.
            TestGame.write(assets + "minecraft/sounds.json", "{\"ambient\": {" + (i == 3 ? "\"replace\": true, " : "")
                    + "\"sounds\": [\"ambient/pack" + i + "\"]}, \"event" + i + "\": {\"sounds\": [{\"name\": \"e" + i + "\"}]}}");
            TestGame.write(assets + "minecraft/blockstates/block" + i + ".json", "{\"variants\": {\"\": {\"model\": \"block/b" + i
                    + "\"}, \"lit=true\": {\"model\": \"block/b" + i + "_lit\"}}}");
            TestGame.write(assets + "minecraft/models/block/b" + i + ".json", "{\"parent\": \"block/cube\", \"textures\": {\"all\": \"block/t" + i + "\"}}");
            // The lit model inherits from the plain one, which inherits from block/cube, so
            // parents resolve two levels deep.
            TestGame.write(assets + "minecraft/models/block/b" + i + "_lit.json", "{\"parent\": \"block/b" + i + "\", \"textures\": {\"all\": \"block/lit\"}}");
            TestGame.write(assets + "minecraft/textures/block/t" + i + ".png", "");
            packs.add(TestGame.pack("packs/c" + i, threads));
        }
        // cube exists only in pack 0, and its particle texture refers to #all, so a resolved block
        // model gets particle equal to its all texture, as the block-state check for block1
        // expects.
        TestGame.write("packs/c0/assets/minecraft/models/block/cube.json", "{\"textures\": {\"particle\": \"#all\"}}");
        manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
    }

    @AfterEach
    void restore() throws Exception {
        TestGame.restore();
    }

    @Test
    void modelsBakeInParallelWithTheVanillaResult() throws Exception {
        Map<ResourceLocation, com.google.gson.JsonElement> models = new HashMap<>();
        Map<ModelResourceLocation, ResourceLocation> topLevel = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            ResourceLocation model = ResourceLocation.withDefaultNamespace("block/m" + i);
            // Each model points side at #all, so side must resolve to the same texture as all.
            models.put(model, JsonParser.parseString("{\"textures\": {\"all\": \"block/t" + i + "\", \"side\": \"#all\"}}"));
            topLevel.put(new ModelResourceLocation(ResourceLocation.withDefaultNamespace("m" + i), ""), model);
        }
        // The two configs differ only in enableParallelModelBaking, so the parallel and serial
        // bakes run under the same threshold.
        Map<ModelResourceLocation, BakedModel> baked = TestGame.assertParallelAndUnchanged(threads, () -> {
            ModelBakery bakery = new ModelBakery(models, topLevel);
            // The sprite getter records its thread and hands the texture location back unchanged,
            // so sprites() holds plain locations.
            bakery.bakeModels((location, texture) -> {
                threads.add(Thread.currentThread());
                return texture;
            });
            return Map.copyOf(bakery.getBakedTopLevelModels());
        }, LOW_THRESHOLD, LOW_THRESHOLD + "enableParallelModelBaking = false\n");
        assertEquals(Map.of("all", ResourceLocation.withDefaultNamespace("block/t2"), "side", ResourceLocation.withDefaultNamespace("block/t2")),
                baked.get(new ModelResourceLocation(ResourceLocation.withDefaultNamespace("m2"), "")).sprites());
    }

    @Test
    void blockStatesMapToTheirModelsInOneParallelPassWithTheVanillaResult() throws Exception {
        ModelManager models = new ModelManager();
        TestGame.loadConfig(LOW_THRESHOLD);
        models.reload(manager, InactiveProfiler.INSTANCE);
        // The parallel dispatch stores its map as a SynchronizedIdentityMap; copying it into a
        // HashMap makes the later comparison use key equality rather than identity.
        assertInstanceOf(SynchronizedIdentityMap.class, models.getModelsByState());
        Map<?, BakedModel> parallel = new HashMap<>(models.getModelsByState());
        // The serial pass turns both dispatch and baking off, so neither parallel path feeds the
        // expected map.
        TestGame.loadConfig(LOW_THRESHOLD + "enableParallelModelDispatch = false\nenableParallelModelBaking = false\n");
        models.reload(manager, InactiveProfiler.INSTANCE);
        assertEquals(new HashMap<>(models.getModelsByState()), parallel);
        // block1's plain model gets t1 for all and, through cube's #all, for particle.
        assertTrue(parallel.containsValue(new BakedModel(Map.of("all", ResourceLocation.withDefaultNamespace("block/t1"),
                "particle", ResourceLocation.withDefaultNamespace("block/t1")))));
        assertTrue(parallel.containsValue(new BakedModel(Map.of("all", ModelManager.MISSING_TEXTURE, "particle", ModelManager.MISSING_TEXTURE))));
    }

    @Test
    void soundsParseInParallelAndALaterReplaceStillWins() throws Exception {
        SoundManager sounds = new SoundManager();
        Map<ResourceLocation, ?> events = TestGame.assertParallelAndUnchanged(threads, () -> {
            sounds.reload(manager, InactiveProfiler.INSTANCE);
            return sounds.getSoundEvents();
        }, LOW_THRESHOLD, "enableParallelSoundLoad = false\n");
        // Five: the shared ambient entry plus event0 to event3.
        assertEquals(5, events.size());
        // Pack 3's replace leaves only its own sound, even though the packs are parsed in
        // parallel.
        assertEquals(List.of(JsonParser.parseString("\"ambient/pack3\"")), events.get(ResourceLocation.withDefaultNamespace("ambient")));
    }

    @Test
    void languageFilesLoadInParallelAndABrokenOneIsSkipped() throws Exception {
        // The second config sets fastStartupMode and leaves out the low threshold.
        Map<String, String> translations = TestGame.assertParallelAndUnchanged(threads,
                () -> ClientLanguage.loadFrom(manager, List.of("en_us"), false).getLanguageData(), LOW_THRESHOLD, "fastStartupMode = true\n");
        assertEquals("pack 3", translations.get("shared"));
        // The %d written in the file is read back as %s.
        assertEquals("%s of 2", translations.get("key.ns2"));
        // Pack 1's broken file drops only its own key; the load itself does not fail.
        assertFalse(translations.containsKey("key.ns1"));
    }

    @Test
    void largeHexFontParsesInChunksWithTheSameGlyphsInOrder() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lines run downward from 7000 to 1, each holding a four-digit hex codepoint and a
        // 32-digit hex row set to the same number; 7000 gives 1B58 followed by 28 zeros and 1B58.
        // Equal lists from both runs show that the parallel chunks keep the serial order.
        for (int codepoint = 7000; codepoint > 0; codepoint--) hex.append(String.format("%04X:%032X%n", codepoint, codepoint));
        TestGame.write("packs/c0/assets/minecraft/font/unifont.hex", hex.toString());
        // The same glyphs with one non-hex line at the end, so the failure comes after all the
        // valid chunks.
        TestGame.write("packs/c0/assets/minecraft/font/bad.hex", hex + "00FF:XYZ\n");
        UnihexProvider.Definition font = new UnihexProvider.Definition(ResourceLocation.withDefaultNamespace("font/unifont.hex"));
        UnihexProvider.Definition bad = new UnihexProvider.Definition(ResourceLocation.withDefaultNamespace("font/bad.hex"));

        List<?> parallel = new ArrayList<>(font.loadData(manager).getGlyphs().entrySet());
        // thrownOnPool must report true for the parallel run and false for the serial one below;
        // both runs still throw IllegalArgumentException to the caller.
        assertTrue(TestGame.thrownOnPool(assertThrows(IllegalArgumentException.class, () -> bad.loadData(manager))));
        TestGame.loadConfig("enableParallelFontLoad = false\n");
        assertEquals(new ArrayList<>(font.loadData(manager).getGlyphs().entrySet()), parallel);
        assertFalse(TestGame.thrownOnPool(assertThrows(IllegalArgumentException.class, () -> bad.loadData(manager))));
        assertEquals(7000, parallel.size());
    }

    @Test
    void reloadIsProfiledWhileLogReloadProfilingIsOn() throws Exception {
        List<ProfilerFiller> profilers = new ArrayList<>();
        TestGame.loadConfig("logReloadProfiling = true\n");
        // The single listener keeps the profiler it is handed, so the first profiler reflects
        // logReloadProfiling = true and the second reflects the empty config.
        SimpleReloadInstance.create(manager, List.of((resources, profiler) -> profilers.add(profiler)), false);
        TestGame.loadConfig("");
        SimpleReloadInstance.create(manager, List.of((resources, profiler) -> profilers.add(profiler)), false);
        assertInstanceOf(ActiveProfiler.class, profilers.get(0));
        assertInstanceOf(InactiveProfiler.class, profilers.get(1));
    }

    @Test
    void titleScreenShowsTheLaunchTimeWhileTheSettingIsOn() throws Exception {
        List<String> drawn = new ArrayList<>();
        Minecraft client = new Minecraft(TestGame.GAME_DIR);
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public int drawString(Font font, String text, int x, int y, int color) {
                assertSame(client.font, font);
                drawn.add(text);
                return x;
            }
        };
        new TitleScreen().render(graphics, 0, 0, 0);
        // The label must show two decimals, for example "Launched in 4.52 s".
        assertTrue(drawn.stream().anyMatch(text -> text.matches("Launched in \\d+\\.\\d\\d s")));
        TestGame.loadConfig("showLaunchTime = false\n");
        drawn.clear();
        new TitleScreen().render(graphics, 0, 0, 0);
        // With the setting off, no text starting with Launched is drawn, even though the launch
        // time was already measured.
        assertFalse(Stream.of(drawn.toArray()).anyMatch(text -> text.toString().startsWith("Launched")));
    }
}
