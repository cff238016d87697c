// Stand-in for NeoForge FML's ModConfig: a spec bound to <gameDir>/config/<modid>-<type>.toml, loaded
// through NightConfig, and loaded again (ModConfigEvent.Reloading) when the file changes.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

public class ModConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<Path> WATCHED = ConcurrentHashMap.newKeySet();

    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public Path getFullPath() {
        // SERVER configs also live under config here; FML keeps SERVER configs in each world's
        // serverconfig folder.
        return FMLPaths.GAMEDIR.get().resolve("config")
                .resolve(container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    /** Writes the file with defaults when missing, reads it, posts Loading, then watches it (once) for changes. */
    public void load() throws IOException {
        Path file = getFullPath();
        try (CommentedFileConfig data = open(file)) {
            if (Files.exists(file)) {
                data.load();
            } else {
                Files.createDirectories(file.getParent());
                spec.writeDefaults(data);
                data.save();
            }
            spec.acceptConfig(data);
        }
        container.getEventBus().post(new ModConfigEvent.Loading(this));
        // Changes are found by polling the file's modified time from a daemon thread per file; in
        // FML, the config tracker loads and watches files, and ModConfig has no load method.
        if (!WATCHED.add(file)) return;
        Thread watcher = new Thread(() -> watch(file), "Config watcher " + file.getFileName());
        watcher.setDaemon(true);
        watcher.start();
    }

    private static CommentedFileConfig open(Path file) {
        return CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
    }

    private void watch(Path file) {
        try {
            long seen = Files.getLastModifiedTime(file).toMillis();
            while (true) {
                Thread.sleep(250);
                long modified = Files.getLastModifiedTime(file).toMillis();
                if (modified == seen) continue;
                seen = modified;
                try (CommentedFileConfig data = open(file)) {
                    data.load();
                    spec.acceptConfig(data);
                } catch (RuntimeException e) {
                    LOGGER.warn("Could not read changed config file {}: {}", file, e.toString());
                    continue;
                }
                LOGGER.info("Config file {} changed, reloading", file.getFileName());
                container.getEventBus().post(new ModConfigEvent.Reloading(this));
            }
        } catch (Exception e) {
            LOGGER.debug("Stopped watching {}: {}", file, e.toString());
        }
    }
}
