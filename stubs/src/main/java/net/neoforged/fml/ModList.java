// Stand-in for NeoForge FML's ModList: the mods the loader found, by id.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModList {
    /**
     * Mod files here carry only an id, version and path, unlike FML's fuller mod file info.
     */
    public record ModFile(String modId, String version, Path path) {}

    private static volatile ModList instance;
    private final Map<String, ModFile> mods;

    private ModList(Map<String, ModFile> mods) {
        this.mods = Collections.unmodifiableMap(new LinkedHashMap<>(mods));
    }

    public static ModList get() {
        return instance;
    }

    public static void set(Map<String, ModFile> mods) {
        instance = new ModList(mods);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Collection<ModFile> getModFiles() {
        return mods.values();
    }
}
