package com.github.mitenex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

/** Writes game-folder files at test time and loads Lightspeed's config the way the loader does. */
public final class TestGame {
    private TestGame() {}

    public static Path write(Path root, String relative, String content) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file;
    }

    /** Constructs Main over the game folder with the given config file contents and loads the config. */
    public static ModContainer loadConfig(Path gameDir, String toml) throws IOException {
        write(gameDir, "config/lightspeed-client.toml", "[client]\n" + toml);
        FMLPaths.setGameDir(gameDir);
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(ModConstants.MOD_ID, bus);
        new Main(bus, container);
        container.getConfigs().get(0).load();
        return container;
    }
}
