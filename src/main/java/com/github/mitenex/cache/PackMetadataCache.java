/*
 * Keeps parsed pack metadata sections in memory, keyed by pack path and then by the serializer's
 * section name, so a caller can look a section up with getCachedMetadata before parsing and store
 * it with cacheMetadata afterwards. Both levels are concurrent maps held statically and shared by
 * every caller, and the two volatile settings can change at runtime.
 */
package com.github.mitenex.cache;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

import org.slf4j.Logger;

public class PackMetadataCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Values are stored as Object and cast back to the serializer's type on read.
     */
    private static final Map<String, Map<String, Object>> METADATA_CACHE = new ConcurrentHashMap<>();

    public static volatile boolean enableMetadataCache = true;

    public static volatile int maxCacheSize = 200;

    /**
     * The unchecked cast holds only if each section name is always stored with metadata of one
     * type; a null result means the cache is disabled or the section was never stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCachedMetadata(String packPath, MetadataSectionSerializer<T> serializer) {
        if (!enableMetadataCache) {
            return null;
        }

        Map<String, Object> packCache = METADATA_CACHE.get(packPath);
        if (packCache == null) {
            return null;
        }

        String sectionName = serializer.getMetadataSectionName();
        Object cached = packCache.get(sectionName);
        if (cached != null) {
            return (T) cached;
        }

        return null;
    }

    public static <T> void cacheMetadata(String packPath, MetadataSectionSerializer<T> serializer, T metadata) {
        if (!enableMetadataCache || metadata == null) {
            return;
        }

        // The size counts packs, not sections, so with the default 200 even a write to an already
        // cached pack first empties everything.
        if (METADATA_CACHE.size() >= maxCacheSize) {
            // Simple eviction: drop every cached pack once the limit is reached
            METADATA_CACHE.clear();
        }

        Map<String, Object> packCache = METADATA_CACHE.computeIfAbsent(packPath, k -> new ConcurrentHashMap<>());

        String sectionName = serializer.getMetadataSectionName();
        packCache.put(sectionName, metadata);
    }

    public static void clearCache() {
        int size = METADATA_CACHE.size();
        METADATA_CACHE.clear();
        LOGGER.debug("Cleared pack metadata cache ({} entries)", size);
    }

    public static String getCacheStats() {
        // Sums the inner map sizes over a weakly consistent view, so concurrent writes can make
        // the totals inexact.
        int totalSections = METADATA_CACHE.values().stream()
                .mapToInt(Map::size)
                .sum();
        return String.format("Pack Metadata Cache: %d packs, %d sections", METADATA_CACHE.size(), totalSections);
    }
}
