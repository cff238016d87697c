// Stand-in for Minecraft's client entry point: starts the stand-in loader's Mixin before any game
// class loads, then runs the stand-in game on the game folder given as the first argument.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLLoader;

public class Main {
    public static void main(String[] args) throws Exception {
        FMLLoader.startMixin();
        // The game reads its folder from a --gameDir option, defaulting to the working folder.
        new Minecraft(Path.of(args.length > 0 ? args[0] : "run")).run();
    }
}
