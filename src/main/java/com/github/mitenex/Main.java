package com.github.mitenex;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.config.LightspeedConfig;
import com.github.mitenex.util.ClassLoadingUtil;
import com.github.mitenex.util.ParallelUtil;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

@Mod(ModConstants.MOD_ID)
public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Wildcard used in {@code optimizationModBlacklist} to force every optimization off. */
    private static final String ALL_SWITCHES = "*";

    /**
     * One on/off optimization flag.
     *
     * <p>Each entry binds the live user setting ({@code toml}) to the runtime flag it feeds
     * ({@code sink}), under a canonical name. The table drives both the per-optimization blacklist
     * and {@link #applyToml()}; unknown names in the blacklist are rejected with a warning that
     * lists the valid names.
     */
    private record OptimizationSwitch(ModConfigSpec.BooleanValue toml,
                                      Consumer<Boolean> sink) {}

    private static final Map<String, OptimizationSwitch> OPTIMIZATION_SWITCHES = buildOptimizationSwitches();
    private static final Map<String, String> SWITCH_NAME_LOOKUP = buildSwitchNameLookup();

    private static Map<String, OptimizationSwitch> buildOptimizationSwitches() {
        LightspeedConfig.Client c = LightspeedConfig.CLIENT;
        Map<String, OptimizationSwitch> switches = new LinkedHashMap<>();
        switches.put("enableClassPreloading", new OptimizationSwitch(c.enableClassPreloading,             v -> ClassLoadingUtil.enableClassPreloading = v));
        switches.put("enablePackMetadataCache", new OptimizationSwitch(c.enablePackMetadataCache,          v -> GlobalCache.enablePackMetadataCache = v));
        switches.put("enableParallelModelBaking", new OptimizationSwitch(c.enableParallelModelBaking,      v -> GlobalCache.enableParallelModelBaking = v));
        switches.put("enableParallelModelDispatch", new OptimizationSwitch(c.enableParallelModelDispatch,  v -> GlobalCache.enableParallelModelDispatch = v));
        switches.put("enableParallelJsonReload", new OptimizationSwitch(c.enableParallelJsonReload,        v -> GlobalCache.enableParallelJsonReload = v));
        switches.put("enableParallelRecipeApply", new OptimizationSwitch(c.enableParallelRecipeApply,      v -> GlobalCache.enableParallelRecipeApply = v));
        switches.put("enableParallelListResources", new OptimizationSwitch(c.enableParallelListResources,  v -> GlobalCache.enableParallelListResources = v));
        switches.put("enableParallelFallbackList", new OptimizationSwitch(c.enableParallelFallbackList,    v -> GlobalCache.enableParallelFallbackList = v));
        switches.put("enableParallelSoundLoad", new OptimizationSwitch(c.enableParallelSoundLoad,          v -> GlobalCache.enableParallelSoundLoad = v));
        switches.put("enableParallelTagLoad", new OptimizationSwitch(c.enableParallelTagLoad,              v -> GlobalCache.enableParallelTagLoad = v));
        switches.put("enableParallelRegistryDataLoad", new OptimizationSwitch(c.enableParallelRegistryDataLoad, v -> GlobalCache.enableParallelRegistryDataLoad = v));
        switches.put("enableParallelLootValidation", new OptimizationSwitch(c.enableParallelLootValidation,   v -> GlobalCache.enableParallelLootValidation = v));
        switches.put("enableParallelFontLoad", new OptimizationSwitch(c.enableParallelFontLoad,              v -> GlobalCache.enableParallelFontLoad = v));
        switches.put("enableParallelDataMapLoad", new OptimizationSwitch(c.enableParallelDataMapLoad,        v -> GlobalCache.enableParallelDataMapLoad = v));
        return Collections.unmodifiableMap(switches);
    }

    private static Map<String, String> buildSwitchNameLookup() {
        Map<String, String> lookup = new HashMap<>();
        for (String name : OPTIMIZATION_SWITCHES.keySet()) {
            lookup.put(name.toLowerCase(Locale.ROOT), name);
        }
        return Map.copyOf(lookup);
    }

    public Main(IEventBus modEventBus, ModContainer modContainer) {
        if (Boolean.getBoolean("lightspeed.fastStartup")) {
            GlobalCache.isEnabled = false;
        }
        ClassLoadingUtil.preloadCommonClasses();
        modContainer.registerConfig(ModConfig.Type.CLIENT, LightspeedConfig.CLIENT_SPEC);
        modEventBus.addListener(Main::onConfigLoad);
        modEventBus.addListener(Main::onConfigReload);

        // Persist all caches on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { GlobalCache.persistAllCaches(); } catch (Throwable ignored) {}
        }, "Lightspeed-Cache-Shutdown"));
    }

    private static void onConfigLoad(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == LightspeedConfig.CLIENT_SPEC) {
            applyToml();
            GlobalCache.initializeCaches();
        }
    }

    private static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == LightspeedConfig.CLIENT_SPEC) {
            applyToml();
        }
    }

    /**
     * Reads the TOML and pushes every setting into the optimization runtime.
     *
     * <p>The per-optimization boolean toggles are driven off {@link #OPTIMIZATION_SWITCHES}; the result
     * is gated by any wildcard force-off ({@code *} → all) or per-optimization force-off from the mod
     * blacklist, so a blacklisted optimization is disabled at runtime even though the user's TOML still
     * reads {@code true}. The profiling flag and fast startup mode are applied directly below.
     * Re-run on every config load/reload so the blacklist stays in lock-step with the runtime flags.
     */
    private static void applyToml() {
        LightspeedConfig.Client c = LightspeedConfig.CLIENT;
        ParallelUtil.refreshConfig();

        Map<String, String> forcedOff = computeBlacklistForcedOff();
        String allCulprit = forcedOff.get(ALL_SWITCHES);
        if (allCulprit != null) {
            LOGGER.info("[Lightspeed] All optimizations force-disabled — blacklisted mod '{}' is loaded.", allCulprit);
        }

        OPTIMIZATION_SWITCHES.forEach((name, sw) -> {
            String culprit = allCulprit != null ? allCulprit : forcedOff.get(name);
            boolean userValue = sw.toml().get();
            sw.sink().accept(userValue && culprit == null);
            if (culprit != null && allCulprit == null && userValue) {
                LOGGER.info("[Lightspeed] {} force-disabled — blacklisted mod '{}' is loaded.", name, culprit);
            }
        });

        GlobalCache.logReloadProfiling = c.logReloadProfiling.get();

        // Fast startup mode or a wildcard blacklist hit disables all caching features
        if (c.fastStartupMode.get() || allCulprit != null) {
            GlobalCache.isEnabled = false;
        }
    }

    /**
     * Resolves the mod blacklists into the set of optimizations that must be force-disabled.
     *
     * <p>Two sources are honored and merged (each independently able to <em>force</em> something off,
     * never on):
     * <ul>
     *   <li>{@code parallelModelBakingModBlacklist} &rarr; {@code enableParallelModelBaking}.</li>
     *   <li>{@code optimizationModBlacklist} &rarr; per-option {@code "modid:option"} or {@code "modid:all"}.</li>
     * </ul>
     *
     * <p>Only mods that are actually <em>loaded</em> contribute entries, so an unrelated incompatible mod
     * leaves everything on. A {@link #ALL_SWITCHES} entry also disables caching features (see {@link #applyToml()}).
     * Malformed or unknown entries are skipped with a warning, never a crash.
     *
     * @return map of optimization name (or {@link #ALL_SWITCHES}) &rarr; the loaded mod id responsible for forcing it off
     */
    private static Map<String, String> computeBlacklistForcedOff() {
        Map<String, String> forcedOff = new HashMap<>();
        ModList modList = ModList.get();
        if (modList == null) {
            return forcedOff;
        }

        // Model baking blacklist: the first loaded listed mod force-disables parallel model baking.
        for (String id : LightspeedConfig.CLIENT.parallelModelBakingModBlacklist.get()) {
            if (id != null && !id.isBlank() && modList.isLoaded(id.trim())) {
                forcedOff.put("enableParallelModelBaking", id.trim());
                break;
            }
        }

        // General blacklist: "modid" (-> all) or "modid:option".
        for (String raw : LightspeedConfig.CLIENT.optimizationModBlacklist.get()) {
            if (raw == null || raw.isBlank()) continue;
            String entry = raw.trim();
            int colon = entry.indexOf(':');
            String modIdPart = colon < 0 ? entry : entry.substring(0, colon);
            String modId = modIdPart.trim().toLowerCase(Locale.ROOT);
            String optionPart = colon < 0 ? "all" : entry.substring(colon + 1).trim();
            if (modId.isEmpty() || optionPart.isEmpty()) {
                LOGGER.warn("[Lightspeed] Ignoring malformed optimizationModBlacklist entry '{}' — expected \"modid\" or \"modid:optionName\".", raw);
                continue;
            }

            String targetSwitch;
            if (optionPart.equalsIgnoreCase("all") || optionPart.equals(ALL_SWITCHES)) {
                targetSwitch = ALL_SWITCHES;
            } else {
                targetSwitch = SWITCH_NAME_LOOKUP.get(optionPart.toLowerCase(Locale.ROOT));
                if (targetSwitch == null) {
                    LOGGER.warn(
                        "[Lightspeed] Unknown option '{}' in optimizationModBlacklist entry '{}'. Valid options: all, {}",
                        optionPart, raw, String.join(", ", OPTIMIZATION_SWITCHES.keySet())
                    );
                    continue;
                }
            }

            if (modList.isLoaded(modId)) {
                forcedOff.putIfAbsent(targetSwitch, modId);
            }
        }

        return forcedOff;
    }
}
