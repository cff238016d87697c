package com.github.mitenex.cache;

import com.github.mitenex.interfaces.ICache;
import com.github.mitenex.util.CacheUtil;
import com.github.mitenex.util.ParallelUtil;
import com.google.common.collect.Sets;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;

public class GlobalCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Global enable/disable flag for all caching operations.
     * Set to false when fast startup mode is enabled or every optimization is blacklisted.
     */
    public static volatile boolean isEnabled = true;
    
    /**
     * Enable/disable pack metadata caching.
     */
    public static volatile boolean enablePackMetadataCache = true;
    
    /**
     * Enable/disable parallel model baking.
     */
    public static volatile boolean enableParallelModelBaking = true;

    /**
     * Enable/disable parallel model dispatch.
     */
    public static volatile boolean enableParallelModelDispatch = true;

    /**
     * Enable/disable parallel JSON reloads.
     */
    public static volatile boolean enableParallelJsonReload = true;

    /**
     * Enable/disable parallel recipe application.
     */
    public static volatile boolean enableParallelRecipeApply = true;

    /**
     * Enable/disable parallel resource listing.
     */
    public static volatile boolean enableParallelListResources = true;

    /**
     * Enable/disable parallel fallback resource listing.
     */
    public static volatile boolean enableParallelFallbackList = true;

    /**
     * Enable/disable parallel sound loading.
     */
    public static volatile boolean enableParallelSoundLoad = true;

    /**
     * Enable/disable parallel tag loading.
     */
    public static volatile boolean enableParallelTagLoad = true;

    /**
     * Enable/disable parallel registry data loading.
     */
    public static volatile boolean enableParallelRegistryDataLoad = true;

    /**
     * Enable/disable parallel loot validation.
     */
    public static volatile boolean enableParallelLootValidation = true;

    /**
     * Enable/disable parallel font loading.
     */
    public static volatile boolean enableParallelFontLoad = true;

    /**
     * Enable/disable parallel data map loading.
     */
    public static volatile boolean enableParallelDataMapLoad = true;

    /**
     * Enable profiling log of reload timings. Off by default.
     */
    public static volatile boolean logReloadProfiling = false;

    /**
     * Whether cache initialization has run for this session.
     */
    private static volatile boolean cachesInitialized = false;
    private static final Object initLock = new Object();
    
    private static final Set<ICache> CACHES = Sets.newConcurrentHashSet();

    // Per-mod persisted caches, written to disk on shutdown
    public static final ConcurrentMap<String, Map<String, Boolean>> PERSISTED_EXISTENCES_BY_MOD = new ConcurrentHashMap<>();
    public static final ConcurrentMap<String, Map<PackType, Set<String>>> PERSISTED_NAMESPACES_BY_MOD = new ConcurrentHashMap<>();
    public static final ConcurrentMap<String, byte[]> PERSISTED_MCMETA_BY_MOD = new ConcurrentHashMap<>();

    public static ExecutorService getExecutor() {
        return ParallelUtil.getIoPool();
    }
    
    public static void add(ICache cache) {
        CACHES.add(cache);
    }
    
    /**
     * Prepares the cache directories once per session, unless caching is disabled.
     */
    public static void initializeCaches() {
        // If caches are disabled (fast startup mode), skip all cache initialization
        if (!isEnabled) {
            LOGGER.debug("Cache disabled, skipping initialization");
            return;
        }
        
        // Only initialize once per application runtime
        synchronized (initLock) {
            if (cachesInitialized) {
                return;
            }
            cachesInitialized = true;
        }

        // Ensure cache directories exist
        try { CacheUtil.ensureDirs(); } catch (Throwable t) {
            LOGGER.warn("[Lightspeed] Could not create cache directories: {}", t.getMessage());
        }

    }

    /**
     * Persist all caches to disk. Called on client shutdown.
     * Handles the per-mod persisted collections.
     */
    public static void persistAllCaches() {
        if (!isEnabled) {
            return;
        }
        try {
            CacheUtil.ensureDirs();
            // Existences, namespaces and mcmeta, one file per key
            PERSISTED_EXISTENCES_BY_MOD.forEach((key, map) -> {
                if (map != null && !map.isEmpty()) {
                    CacheUtil.persist(new HashMap<>(map), CacheUtil.existenceFile(key));
                }
            });
            PERSISTED_NAMESPACES_BY_MOD.forEach((key, map) -> {
                if (map != null && !map.isEmpty()) {
                    HashMap<PackType, HashSet<String>> snapshot = new HashMap<>();
                    map.forEach((t, s) -> snapshot.put(t, new HashSet<>(s)));
                    CacheUtil.persist(snapshot, CacheUtil.namespaceFile(key));
                }
            });
            PERSISTED_MCMETA_BY_MOD.forEach((key, bytes) -> {
                if (bytes != null && bytes.length > 0) { CacheUtil.persist(bytes, CacheUtil.mcmetaFile(key)); }
            });
        } catch (Throwable t) {
            LOGGER.warn("[Lightspeed] Failed to persist caches: {}", t.getMessage());
        }
    }


    public static void clearAllCaches() {

        CACHES.forEach(cache -> {

            try {

                cache.persistAndClearCache();

            } catch (Throwable t) {

                LOGGER.warn("Failed to clear cache: {}", t.getMessage());

            }

        });

        CACHES.clear();

    }

}
