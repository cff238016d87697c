// Stand-in for NeoForge FML's FMLPaths: the game folder the loader was started with.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private volatile Path path = Path.of(".");

    public Path get() {
        return path;
    }

    public static void setGameDir(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath();
    }
}
