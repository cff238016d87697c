package com.github.mitenex;

import com.github.mitenex.cache.GlobalCache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The test JVM's one game folder (the mod resolves its cache folders once per JVM, as in the game),
 * with pack files written at test time, and Lightspeed's config loaded the way the loader does.
 */
public final class TestGame {
    public static final Path GAME_DIR = createGameDir();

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

    /** Writes a file whole at once, so that the config watcher never reads it half written. */
    public static Path write(String relative, String content) throws IOException {
        Path file = GAME_DIR.resolve(relative);
        Files.createDirectories(file.getParent());
        Path written = Files.writeString(file.resolveSibling(file.getFileName() + ".tmp"), content);
        return Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Deletes a folder of the game folder, e.g. "mods" or "datapacks". */
    public static void delete(String relative) throws IOException {
        Path dir = GAME_DIR.resolve(relative);
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    /** Loads the default config again and turns caching back on. */
    public static void restore() throws IOException {
        loadConfig("");
        GlobalCache.isEnabled = true;
    }

    /** A folder pack of the game folder whose listings and opened resources record the thread they run on. */
    public static PathPackResources pack(String folder, Set<Thread> threads) {
        return new PathPackResources(new PackLocationInfo(folder, Optional.empty()), GAME_DIR.resolve(folder)) {
            @Override
            public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
                threads.add(Thread.currentThread());
                super.listResources(type, namespace, path, (location, supplier) -> output.accept(location, () -> {
                    threads.add(Thread.currentThread());
                    return supplier.get();
                }));
            }
        };
    }

    /**
     * Constructs Main with the given config file contents and loads the config. Tests set switches this
     * way: the config watchers of earlier tests apply the file again, never an older value.
     */
    public static ModContainer loadConfig(String toml) throws IOException {
        write("config/lightspeed-client.toml", "[client]\n" + toml);
        FMLPaths.setGameDir(GAME_DIR);
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(ModConstants.MOD_ID, bus);
        new Main(bus, container);
        container.getConfigs().get(0).load();
        return container;
    }
}
