/*
 * Remembers, under a key built from the pack's known-pack id, version and root path, which
 * resources exist, the namespaces for each pack type and the pack.mcmeta bytes. Each lookup has a
 * HEAD hook that answers from the map and cancels on a hit, and a RETURN hook that records what
 * the real method produced. Instances with the same key share these maps through GlobalCache, and
 * each map is loaded from CacheUtil files the first time its key is used. Every hook does nothing
 * when caching is off or the pack has no key.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.CacheUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Caches, per known pack, getResource existence answers, getNamespaces results and the
// pack.mcmeta bytes. The caches are loaded from and kept in the persisted GlobalCache maps.
@Mixin(PathPackResources.class)
public abstract class PathPackResourcesMixin {

    @Shadow @Final private Path root;

    /**
     * The flag is set before the lookup is tried, so the key is resolved only once per instance.
     * An absent or failing knownPackInfo leaves lightspeed$modKey null for good, and every hook
     * then skips caching.
     */
    @Unique private boolean lightspeed$keyResolved = false;
    @Unique private String lightspeed$modKey;

    @Unique
    private String lightspeed$key() {
        if (!lightspeed$keyResolved) {
            lightspeed$keyResolved = true;
            try {
                Optional<KnownPack> known = ((PackResources) (Object) this).knownPackInfo();
                if (known.isPresent()) {
                    KnownPack kp = known.get();
                    // The hex hash of the root path stops two copies of the same pack id and
                    // version at different locations from sharing entries.
                    String rootTag = Integer.toHexString(String.valueOf(root).hashCode());
                    lightspeed$modKey = lightspeed$sanitize(kp.id() + '-' + kp.version()) + '-' + rootTag;
                }
            } catch (Throwable ignored) {
                // No known-pack metadata for this pack — no key, caching is skipped.
            }
        }
        return lightspeed$modKey;
    }

    @Unique
    private static String lightspeed$sanitize(String s) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes a hyphen;
        // for example "a b/c" becomes "a-b-c" before the key reaches CacheUtil's file helpers.
        return s.replaceAll("[^a-zA-Z0-9._-]", "-");
    }

    @Unique
    private static Map<String, Boolean> lightspeed$existence(String key) {
        // The persisted map is loaded only the first time a key is asked for. It is copied into a
        // ConcurrentHashMap because the getResource hooks write to it from whichever threads call
        // getResource. A missing file gives an empty map.
        return GlobalCache.PERSISTED_EXISTENCES_BY_MOD.computeIfAbsent(key, k -> {
            Map<String, Boolean> loaded = CacheUtil.load(CacheUtil.existenceFile(k));
            return loaded != null ? new ConcurrentHashMap<>(loaded) : new ConcurrentHashMap<>();
        });
    }

    @Unique
    private static Map<PackType, Set<String>> lightspeed$namespaces(String key) {
        return GlobalCache.PERSISTED_NAMESPACES_BY_MOD.computeIfAbsent(key, k -> {
            Map<PackType, Set<String>> loaded = CacheUtil.load(CacheUtil.namespaceFile(k));
            return loaded != null ? new ConcurrentHashMap<>(loaded) : new ConcurrentHashMap<>();
        });
    }

    // -------- getResource existence -----------------------------------------------------

    @Inject(method = "getResource", at = @At("HEAD"), cancellable = true)
    private void lightspeed$existenceHead(PackType type, ResourceLocation location,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        if (!GlobalCache.isEnabled) return;
        String key = lightspeed$key();
        if (key == null) return;
        // Keys join the pack type's directory and the location, so client and server lookups of
        // one location are kept apart. Only a cached false short-circuits; a miss or a cached true
        // falls through to the real lookup.
        Boolean exists = lightspeed$existence(key).get(type.getDirectory() + '/' + location);
        if (exists != null && !exists) {
            // Known-missing: answer null without touching the filesystem.
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "getResource", at = @At("RETURN"))
    private void lightspeed$existenceReturn(PackType type, ResourceLocation location,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        if (!GlobalCache.isEnabled) return;
        String key = lightspeed$key();
        if (key == null) return;
        // Records whether the real lookup found anything, so a later request for a missing path is
        // answered at HEAD.
        lightspeed$existence(key).put(type.getDirectory() + '/' + location, cir.getReturnValue() != null);
    }

    // -------- getNamespaces -------------------------------------------------------------

    @Inject(method = "getNamespaces", at = @At("HEAD"), cancellable = true)
    private void lightspeed$namespacesHead(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        if (!GlobalCache.isEnabled) return;
        String key = lightspeed$key();
        if (key == null) return;
        // On a hit, every caller gets the same stored set instance.
        Set<String> cached = lightspeed$namespaces(key).get(type);
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "getNamespaces", at = @At("RETURN"))
    private void lightspeed$namespacesReturn(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        if (!GlobalCache.isEnabled) return;
        String key = lightspeed$key();
        if (key == null) return;
        Set<String> result = cir.getReturnValue();
        // Empty results are never cached; only populated results are stored.
        if (result != null && !result.isEmpty()) {
            // The stored copy keeps the cache from sharing the set object that the real method
            // returned.
            lightspeed$namespaces(key).put(type, new HashSet<>(result));
        }
    }

    // -------- pack.mcmeta cache ----------------------------------------------------------

    @Unique private static final byte[] lightspeed$NO_MCMETA = new byte[0];
    /**
     * 64 * 1024 = 65536 bytes. Contents longer than this are still served but are not stored.
     */
    @Unique private static final int lightspeed$MAX_MCMETA_BYTES = 64 * 1024;

    @Unique
    private static boolean lightspeed$isMcmeta(String[] elements) {
        // Only a request for exactly the single element pack.mcmeta is handled; every other root
        // path passes through.
        return elements != null && elements.length == 1 && "pack.mcmeta".equals(elements[0]);
    }

    @Unique
    private static byte[] lightspeed$mcmeta(String key) {
        return GlobalCache.PERSISTED_MCMETA_BY_MOD.computeIfAbsent(key, k -> {
            byte[] loaded = CacheUtil.load(CacheUtil.mcmetaFile(k));
            // An absent file is stored as the empty array, which the hooks treat as not cached
            // until the first read replaces it.
            return loaded != null ? loaded : lightspeed$NO_MCMETA;
        });
    }

    @Inject(method = "getRootResource", at = @At("HEAD"), cancellable = true)
    private void lightspeed$mcmetaFromCache(String[] elements, CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enablePackMetadataCache) return;
        if (!lightspeed$isMcmeta(elements)) return;
        String key = lightspeed$key();
        if (key == null) return;
        byte[] cached = lightspeed$mcmeta(key);
        // Each call gets a fresh stream over the same stored array.
        if (cached.length > 0) {
            cir.setReturnValue(() -> new ByteArrayInputStream(cached));
        }
    }

    @Inject(method = "getRootResource", at = @At("RETURN"), cancellable = true)
    private void lightspeed$captureMcmeta(String[] elements, CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        if (!GlobalCache.isEnabled || !GlobalCache.enablePackMetadataCache) return;
        if (!lightspeed$isMcmeta(elements)) return;
        String key = lightspeed$key();
        if (key == null) return;
        IoSupplier<InputStream> vanilla = cir.getReturnValue();
        if (vanilla == null || lightspeed$mcmeta(key).length > 0) return;
        // Not cached yet: hand back a wrapped supplier that stores the bytes the first
        // time they are read.
        cir.setReturnValue(() -> {
            try (InputStream in = vanilla.get()) {
                byte[] bytes = in.readAllBytes();
                // Empty reads are not stored, since an empty array would look the same as "not
                // cached".
                if (bytes.length > 0 && bytes.length <= lightspeed$MAX_MCMETA_BYTES) {
                    GlobalCache.PERSISTED_MCMETA_BY_MOD.put(key, bytes);
                }
                return new ByteArrayInputStream(bytes);
            }
        });
    }
}
