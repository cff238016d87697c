/*
 * Maps a cache folder under the game directory, with three subfolders, and stores any object graph
 * in Kryo files inside them. The path getters call init() themselves, so they work before
 * ensureDirs() has run. persist and load each use the calling thread's Kryo instance. They log
 * failures and swallow them, and load returns null for any file it cannot read.
 */
package com.github.mitenex.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;

import net.minecraft.server.packs.PackType;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Kryo-based cache persistence. All entry points fail soft: a broken or stale file is logged
 * and discarded, never fatal.
 */
public class CacheUtil {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int BUFFER = 64 * 1024;
    private static final String FILE_EXTENSION = ".kryo";
    /**
     * Kryo instances are not thread-safe, so each thread builds its own with newKryo on first use.
     */
    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(CacheUtil::newKryo);

    private static Kryo newKryo() {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        // With references off, an object reached twice is written as two separate copies.
        kryo.setReferences(false);
        kryo.setClassLoader(CacheUtil.class.getClassLoader()); // resolve classes through the mod's class loader
        // Registered classes get compact numeric ids in order of registration, so reordering these
        // lines changes how existing files decode.
        kryo.register(HashMap.class);
        kryo.register(HashSet.class);
        kryo.register(PackType.class);
        kryo.register(byte[].class);
        return kryo;
    }

    private static File cacheDir;
    private static File hasResourceDir;
    private static File namespaceDir;
    private static File mcmetaDir;

    // Only resolves the paths; the directories are created by ensureDirs().
    private static synchronized void init() {
        // Being synchronized, this resolves the paths only once, even with concurrent callers.
        if (cacheDir != null) return;
        String version = "1.21.1";
        cacheDir = FMLPaths.GAMEDIR.get().resolve("lightspeed-cache").resolve(version).toFile();
        hasResourceDir = new File(cacheDir, "has-resource");
        namespaceDir = new File(cacheDir, "namespaces");
        mcmetaDir = new File(cacheDir, "mcmeta");
    }

    public static void ensureDirs() {
        init();
        hasResourceDir.mkdirs();
        namespaceDir.mkdirs();
        mcmetaDir.mkdirs();
    }

    public static File existenceFile(String key) {
        init();
        return new File(hasResourceDir, key + FILE_EXTENSION);
    }

    public static File namespaceFile(String key) {
        init();
        return new File(namespaceDir, key + FILE_EXTENSION);
    }

    public static File mcmetaFile(String key) {
        init();
        return new File(mcmetaDir, key + FILE_EXTENSION);
    }

    public static void persist(Object data, File file) {
        File parent = file.getParentFile();
        // Creating the parent here lets persist work even when ensureDirs was never called.
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (Output output = new Output(new FileOutputStream(file), BUFFER)) {
            // The class is written with the data, so load needs no type argument to rebuild it.
            KRYO.get().writeClassAndObject(output, data);
        } catch (Throwable t) {
            LOGGER.warn("[Lightspeed] Failed to write cache file {}: {}", file.getName(), t.toString());
        }
    }

    public static <T> T load(File file) {
        // A missing file returns null, the same result as an unreadable one.
        if (file == null || !file.isFile()) return null;
        try (Input input = new Input(new FileInputStream(file), BUFFER)) {
            // The cast is unchecked, so a wrong type fails later at the caller's assignment, not
            // here.
            return (T) KRYO.get().readClassAndObject(input);
        } catch (Throwable t) {
            LOGGER.warn("[Lightspeed] Ignoring unreadable cache file {}: {}", file.getName(), t.toString());
            return null;
        }
    }
}
