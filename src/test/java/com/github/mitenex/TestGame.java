package com.github.mitenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mitenex.cache.GlobalCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The test JVM's one game folder (the mod resolves its cache folders once per JVM, as in the game),
 * with pack files written at test time, and Lightspeed's config loaded the way the loader does.
 */
public final class TestGame {
    /**
     * Built in static init, so FMLPaths points at this folder before any test reads the game
     * folder.
     */
    public static final Path GAME_DIR = createGameDir();
    private static final String CONFIG = "config/lightspeed-client.toml";
    /**
     * The switches onlySwitch writes out; one left off this list keeps its config default in every
     * such config.
     */
    public static final List<String> SWITCHES = List.of("enableClassPreloading", "enablePackMetadataCache",
            "enableParallelModelBaking", "enableParallelModelDispatch", "enableParallelJsonReload", "enableParallelRecipeApply",
            "enableParallelListResources", "enableParallelFallbackList", "enableParallelSoundLoad", "enableParallelTagLoad",
            "enableParallelRegistryDataLoad", "enableParallelLootValidation", "enableParallelFontLoad", "enableParallelDataMapLoad");

    private TestGame() {}

    private static Path createGameDir() {
        try {
            Path dir = Files.createTempDirectory("lightspeed-game");
            FMLPaths.setGameDir(dir);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes a file whole at once, so that a config watcher never reads it half written. The game folder's
     * config file keeps its time, so that its watcher never applies it late, behind a newer load.
     */
    public static Path write(String relative, String content) throws IOException {
        Path file = GAME_DIR.resolve(relative);
        Files.createDirectories(file.getParent());
        // The temp file sits beside the target so the atomic move stays on one file system, where
        // ATOMIC_MOVE can succeed.
        Path written = Files.writeString(file.resolveSibling(file.getFileName() + ".tmp"), content);
        // Only when the file already exists; a first write has no earlier time to copy.
        if (relative.equals(CONFIG) && Files.exists(file)) Files.setLastModifiedTime(written, Files.getLastModifiedTime(file));
        return Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Deletes a folder of the game folder, e.g. "mods" or "datapacks". */
    public static void delete(String relative) throws IOException {
        Path dir = GAME_DIR.resolve(relative);
        // A missing folder is no error, so restore works after a test that wrote no packs.
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each file before its folder, because a folder can only be deleted
            // once empty.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    /** Loads the default config again, turns caching back on and deletes the test's packs. */
    public static void restore() throws IOException {
        loadConfig("");
        GlobalCache.isEnabled = true;
        delete("packs");
    }

    /**
     * Runs the work under the first config, checks that some of it ran on a pool thread, then runs it
     * under the second config (the switch off) and checks it ran on this thread alone with the same result.
     */
    public static <T> T assertParallelAndUnchanged(Set<Thread> threads, Supplier<T> work, String onToml, String offToml) throws IOException {
        loadConfig(onToml);
        // Cleared just before each run, so only that run's threads are checked.
        threads.clear();
        T parallel = work.get();
        assertTrue(threads.stream().anyMatch(thread -> thread != Thread.currentThread()), "no pool thread");
        loadConfig(offToml);
        threads.clear();
        // Compared with equals, so T needs value equality for the two runs to match.
        assertEquals(work.get(), parallel);
        // An exact set: every listing and open adds its thread, so one pool thread here fails the
        // check.
        assertEquals(Set.of(Thread.currentThread()), threads);
        return parallel;
    }

    /** Config with a parallel threshold of 2 and, of the switches, only the named one on (none for null). */
    public static String onlySwitch(String name) {
        // For "enableParallelTagLoad" this gives "parallelThreshold = 2", then one line per
        // switch, all "= false" but that one "= true"; null gives all false.
        return "parallelThreshold = 2\n" + SWITCHES.stream().map(each -> each + " = " + each.equals(name) + "\n").collect(Collectors.joining());
    }

    /** Whether the error, or one of its causes, was thrown on a pool thread. */
    public static boolean thrownOnPool(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            // Matched by class name in any frame of the error or a cause, since pool work can be
            // rethrown on the caller with the pool frames in its cause.
            if (Arrays.stream(t.getStackTrace()).anyMatch(frame -> frame.getClassName().contains("ForkJoinWorkerThread"))) return true;
        }
        return false;
    }

    /** A folder pack of the game folder whose listings and opened resources record the thread they run on. */
    public static PathPackResources pack(String folder, Set<Thread> threads) {
        return new PathPackResources(new PackLocationInfo(folder, Optional.empty()), GAME_DIR.resolve(folder)) {
            @Override
            public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
                IoSupplier<InputStream> supplier = super.getResource(type, location);
                // A missing resource stays null, so callers still see it as absent.
                return supplier == null ? null : recording(supplier);
            }

            @Override
            public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
                // The listing is recorded itself, not only the opens, since a listing may open
                // nothing.
                threads.add(Thread.currentThread());
                // Handed-out suppliers are wrapped, so the thread that later opens one is
                // recorded, not the listing thread.
                super.listResources(type, namespace, path, (location, supplier) -> output.accept(location, recording(supplier)));
            }

            private IoSupplier<InputStream> recording(IoSupplier<InputStream> supplier) {
                return () -> {
                    threads.add(Thread.currentThread());
                    return supplier.get();
                };
            }
        };
    }

    /** Constructs Main with the given config file contents and loads the config, as tests set switches. */
    public static ModContainer loadConfig(String toml) throws IOException {
        // The [client] header is prepended, so toml holds only keys of that section.
        write(CONFIG, "[client]\n" + toml);
        // Points the loader at the test folder again before Main reads paths from it.
        FMLPaths.setGameDir(GAME_DIR);
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(ModConstants.MOD_ID, bus);
        new Main(bus, container);
        // Switches take effect only once this first config of the container is loaded.
        container.getConfigs().get(0).load();
        return container;
    }
}
