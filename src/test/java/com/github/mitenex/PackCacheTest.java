/*
 * Checks the pack-level caches: pack metadata parsed once per pack object, remembered misses in
 * the vanilla pack, zip namespaces, and the caches of known packs that are persisted and read back
 * on the next launch. Each test changes files on disk after a first read, so an unchanged answer
 * shows the cache served it. Each then clears, closes or turns caching off to show that the disk
 * is read again.
 */
package com.github.mitenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.interfaces.ICache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.metadata.PackMetadataSection;
import net.minecraft.server.packs.repository.KnownPack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PackCacheTest {
    /**
     * Absent in the first launch and written before the second, so a null answer then can only
     * come from the persisted miss.
     */
    private static final ResourceLocation MISSING = ResourceLocation.fromNamespaceAndPath("a", "late.json");

    @AfterEach
    void restore() throws Exception {
        TestGame.restore();
    }

    private static String mcmeta(String description) {
        // A minimal pack.mcmeta with format 34 and the given description.
        return "{\"pack\": {\"pack_format\": 34, \"description\": \"" + description + "\"}}";
    }

    @Test
    void metadataSectionIsParsedOncePerPackInstance() throws Exception {
        TestGame.write("packs/meta/pack.mcmeta", mcmeta("old"));
        PathPackResources pack = new PathPackResources(new PackLocationInfo("meta", Optional.empty()), TestGame.GAME_DIR.resolve("packs/meta"));
        PackMetadataSection first = pack.getMetadataSection(PackMetadataSection.TYPE);
        TestGame.write("packs/meta/pack.mcmeta", mcmeta("new"));
        // The same instance after the file changed, so the first parse was kept.
        assertSame(first, pack.getMetadataSection(PackMetadataSection.TYPE));
        TestGame.loadConfig("enablePackMetadataCache = false\n");
        // With the metadata cache switched off, the file is read again.
        assertEquals("new", pack.getMetadataSection(PackMetadataSection.TYPE).description());
    }

    @Test
    void vanillaPackAnswersAKnownMissingResourceFromMemoryUntilCleared() throws Exception {
        VanillaPackResources vanilla = new VanillaPackResources(new PackLocationInfo("vanilla", Optional.empty()), TestGame.GAME_DIR.resolve("packs/vanilla"));
        ResourceLocation lang = ResourceLocation.withDefaultNamespace("lang/en_us.json");
        assertNull(vanilla.getResource(PackType.CLIENT_RESOURCES, lang));
        TestGame.write("packs/vanilla/assets/minecraft/lang/en_us.json", "{}");
        // The miss from the first lookup is remembered even though the file now exists.
        assertNull(vanilla.getResource(PackType.CLIENT_RESOURCES, lang));
        ((ICache) vanilla).persistAndClearCache();
        // persistAndClearCache drops the remembered miss, so this lookup reads the file.
        assertNotNull(vanilla.getResource(PackType.CLIENT_RESOURCES, lang));
    }

    @Test
    void zipPackKeepsItsNamespacesUntilClosedOrCleared() throws Exception {
        File file = TestGame.GAME_DIR.resolve("packs/pack.zip").toFile();
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // One data entry and one assets entry, giving namespace a for server data and b for
            // client resources.
            for (String name : new String[] {"data/a/x.json", "assets/b/y.json"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        }
        FilePackResources pack = new FilePackResources(new PackLocationInfo("zip", Optional.empty()), file);
        Set<String> first = pack.getNamespaces(PackType.SERVER_DATA);
        assertEquals(Set.of("a"), first);
        assertSame(first, pack.getNamespaces(PackType.SERVER_DATA));
        assertEquals(Set.of("b"), pack.getNamespaces(PackType.CLIENT_RESOURCES));
        // clearAllCaches drops the cached set, so the next call builds a new but equal one.
        GlobalCache.clearAllCaches();
        Set<String> afterClear = pack.getNamespaces(PackType.SERVER_DATA);
        assertNotSame(first, afterClear);
        assertEquals(first, afterClear);
        // Closing the pack drops it too.
        pack.close();
        assertNotSame(afterClear, pack.getNamespaces(PackType.SERVER_DATA));
    }

    private static PathPackResources knownPack() {
        // The KnownPack gives this pack an id and a version; its cache files carry the name prefix
        // mod-cached-1.0-, which the corruption step relies on.
        return new PathPackResources(new PackLocationInfo("mod/cached", Optional.of(new KnownPack("neoforge", "mod/cached", "1.0"))),
                TestGame.GAME_DIR.resolve("packs/cached"));
    }

    // A new launch starts with empty in-memory caches and reads the persisted ones.
    private static void relaunch() {
        GlobalCache.PERSISTED_EXISTENCES_BY_MOD.clear();
        GlobalCache.PERSISTED_NAMESPACES_BY_MOD.clear();
        GlobalCache.PERSISTED_MCMETA_BY_MOD.clear();
    }

    @Test
    void knownPackCachesArePersistedAndServedOnTheNextLaunch() throws Exception {
        TestGame.write("packs/cached/pack.mcmeta", mcmeta("first"));
        TestGame.write("packs/cached/data/a/present.json", "{}");
        PathPackResources first = knownPack();
        assertNull(first.getResource(PackType.SERVER_DATA, MISSING));
        assertEquals(Set.of("a"), first.getNamespaces(PackType.SERVER_DATA));
        assertEquals("first", first.getMetadataSection(PackMetadataSection.TYPE).description());
        // Writes this launch's miss, namespaces and metadata to disk.
        GlobalCache.persistAllCaches();

        relaunch();
        // After the relaunch the disk changes in three ways, and all three answers still match the
        // first launch.
        TestGame.write("packs/cached/data/a/late.json", "{}");
        TestGame.write("packs/cached/data/b/new.json", "{}");
        TestGame.write("packs/cached/pack.mcmeta", mcmeta("second"));
        PathPackResources second = knownPack();
        assertNull(second.getResource(PackType.SERVER_DATA, MISSING));
        assertEquals(Set.of("a"), second.getNamespaces(PackType.SERVER_DATA));
        assertEquals("first", second.getMetadataSection(PackMetadataSection.TYPE).description());

        // An unreadable cache file is ignored: the pack reads the disk.
        relaunch();
        try (Stream<Path> files = Files.list(TestGame.GAME_DIR.resolve("lightspeed-cache/1.21.1/has-resource"))) {
            // Only this pack's files are overwritten, chosen by name prefix.
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith("mod-cached-1.0-")).toList()) {
                Files.writeString(file, "not kryo");
            }
        }
        assertNotNull(knownPack().getResource(PackType.SERVER_DATA, MISSING));

        relaunch();
        // With caching off, the pack sees namespace b and the second description.
        GlobalCache.isEnabled = false;
        PathPackResources uncached = knownPack();
        assertEquals(Set.of("a", "b"), uncached.getNamespaces(PackType.SERVER_DATA));
        assertEquals("second", uncached.getMetadataSection(PackMetadataSection.TYPE).description());
    }
}
