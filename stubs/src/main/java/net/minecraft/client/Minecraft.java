// Stand-in for the Minecraft client: loads the mods, runs the client reload, renders the title
// screen once, loads a world's registries and data packs, prints what each step computed, then waits
// on standard input until "quit" or its end.
package net.minecraft.client;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.metadata.PackMetadataSection;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;

import org.slf4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Minecraft instance;
    public final Font font = new Font();
    private final Path gameDir;
    private ClientLanguage language;
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final List<UnihexProvider> fonts = new ArrayList<>();

    /**
     * Takes only a game folder, where the real client's constructor takes its whole game config;
     * like the real one, it sets the instance getInstance returns.
     */
    public Minecraft(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private record Step(String getName, BiConsumer<ResourceManager, ProfilerFiller> body) implements PreparableReloadListener {
        @Override
        public void reload(ResourceManager manager, ProfilerFiller profiler) {
            body.accept(manager, profiler);
        }
    }

    /**
     * Unlike the real run, which loops rendering frames until the game stops, this runs each load
     * step once in order and prints what it computed. It prints a failed world load instead of
     * ending the run, then blocks on standard input.
     */
    public void run() throws Exception {
        FMLLoader.loadMods(gameDir);
        reloadClient();
        new TitleScreen().render(new GuiGraphics(), 0, 0, 0);
        try {
            loadWorld();
        } catch (RuntimeException e) {
            System.out.println("World load failed: " + e.getMessage());
        }
        System.out.println("Type quit to exit.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            System.out.println("Type quit to exit.");
        }
    }

    private List<PackResources> openPacks(String extraFolder) throws IOException {
        List<PackResources> packs = new ArrayList<>();
        // Vanilla assets are read from a "vanilla" folder of the game folder here, not from the
        // game's own jar as in the real client.
        packs.add(new VanillaPackResources(new PackLocationInfo("vanilla",
                Optional.of(new KnownPack(ResourceLocation.DEFAULT_NAMESPACE, "core", "1.21.1"))), gameDir.resolve("vanilla")));
        for (ModList.ModFile mod : ModList.get().getModFiles()) {
            packs.add(openPack(mod.path(), new PackLocationInfo("mod/" + mod.modId(),
                    Optional.of(new KnownPack("neoforge", "mod/" + mod.modId(), mod.version())))));
        }
        Path folder = gameDir.resolve(extraFolder);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path path : files.sorted().toList()) {
                    packs.add(openPack(path, new PackLocationInfo("file/" + path.getFileName(), Optional.empty())));
                }
            }
        }
        for (PackResources pack : packs) {
            PackMetadataSection metadata = pack.getMetadataSection(PackMetadataSection.TYPE);
            System.out.println("Pack " + pack.packId() + (metadata == null ? "" : ": format " + metadata.packFormat() + ", \"" + metadata.description() + "\""));
        }
        return packs;
    }

    private static PackResources openPack(Path path, PackLocationInfo location) {
        return Files.isDirectory(path) ? new PathPackResources(location, path) : new FilePackResources(location, path.toFile());
    }

    private void reloadClient() throws IOException {
        try (MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, openPacks("resourcepacks"))) {
            SimpleReloadInstance.create(manager, List.of(
                    new Step("language", (resources, profiler) -> language = ClientLanguage.loadFrom(resources, List.of("en_us"), false)),
                    soundManager,
                    new Step("fonts", (resources, profiler) -> loadFonts(resources)),
                    modelManager), LOGGER.isDebugEnabled());
        }
        Map<String, String> translations = language.getLanguageData();
        System.out.println("Translations: " + translations.size() + example(translations));
        System.out.println("Sound events: " + soundManager.getSoundEvents().size() + example(soundManager.getSoundEvents()));
        fonts.forEach(font -> System.out.println("Unifont glyphs: " + font.getGlyphs().size()));
        System.out.println("Block states with models: " + modelManager.getModelsByState().size()
                + example(modelManager.getModelsByState().values().stream().filter(model -> !model.sprites().isEmpty()).toList()));
    }

    private void loadFonts(ResourceManager resources) {
        fonts.clear();
        FileToIdConverter hexFiles = new FileToIdConverter("font", ".hex");
        for (ResourceLocation file : hexFiles.listMatchingResources(resources).keySet()) {
            try {
                fonts.add(new UnihexProvider.Definition(file).loadData(resources));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't load unifont glyphs {}: {}", file, e.toString());
            }
        }
    }

    private void loadWorld() throws IOException {
        try (MultiPackResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, openPacks("datapacks"))) {
            RegistryAccess registries = RegistryDataLoader.load(manager, List.of(BuiltInRegistries.BLOCK));
            registries.registries().forEach(registry -> System.out.println("Registry " + registry.key() + ": " + registry.size() + " entries"));
            ReloadableServerRegistries.LoadResult loot = ReloadableServerRegistries.reload(manager);
            System.out.println("Loot tables: " + loot.lootTables().size() + ", problems: " + loot.problems());
            ReloadableServerResources resources = ReloadableServerResources.loadResources(manager, registries, LOGGER.isDebugEnabled());
            System.out.println("Recipes: " + resources.getRecipeManager().getRecipes().size() + example(resources.getRecipeManager().getRecipes()));
            for (Registry<?> registry : registries.registryList()) {
                if (!registry.getTags().isEmpty()) System.out.println("Tags of " + registry.key() + ": " + new TreeSet<>(registry.getTags().keySet()));
            }
            System.out.println("Advancements: " + resources.getAdvancements().size());
            resources.getDataMaps().getResults().forEach((registry, maps) -> System.out.println("Data maps of " + registry + ": " + maps));
        }
    }

    private static String example(Map<?, ?> map) {
        return map.isEmpty() ? "" : ", e.g. " + map.entrySet().iterator().next();
    }

    private static String example(List<?> list) {
        return list.isEmpty() ? "" : ", e.g. " + list.get(0);
    }
}
