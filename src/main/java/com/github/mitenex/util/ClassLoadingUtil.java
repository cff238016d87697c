package com.github.mitenex.util;

import com.github.mitenex.cache.GlobalCache;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Utility class for managing class loading optimizations in Lightspeed.
 * Provides async preloading of frequently-used classes to reduce first-use latency.
 * 
 * <p>This optimization preloads common Minecraft classes in background threads during
 * startup, reducing class loading overhead during critical loading phases like
 * resource pack loading and model baking.</p>
 */
public class ClassLoadingUtil {
    
    /**
     * All output here is at debug level, so nothing appears in a default log, including a timeout.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Controls whether async class preloading is enabled.
     */
    public static boolean enableClassPreloading = true;
    
    /**
     * List of frequently-used classes that should be preloaded in background threads.
     * These classes are commonly accessed during resource loading, model baking, and
     * recipe parsing operations.
     */
    private static final List<String> PRELOAD_CLASSES = new ArrayList<>();
    
    static {
        // Model classes
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.block.model.BlockModel");
        // Order here does not matter: each name is a separate task, and the executor decides which
        // loads first.
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.texture.TextureAtlas");
        PRELOAD_CLASSES.add("net.minecraft.client.resources.model.ModelBakery");
        
        // Block states
        PRELOAD_CLASSES.add("net.minecraft.world.level.block.state.BlockState");
        PRELOAD_CLASSES.add("net.minecraft.world.level.block.state.properties.Property");
        
        // Block model shaper
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.block.BlockModelShaper");
        
        // Baked model
        PRELOAD_CLASSES.add("net.minecraft.client.resources.model.BakedModel");
        
        // JSON parsing
        PRELOAD_CLASSES.add("com.google.gson.JsonParser");
        PRELOAD_CLASSES.add("com.google.gson.JsonElement");
        
        // Model management
        PRELOAD_CLASSES.add("net.minecraft.client.resources.model.ModelManager");
        PRELOAD_CLASSES.add("net.minecraft.client.resources.model.WeightedBakedModel");
        
        // Block model definition
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.block.model.BlockModelDefinition");
        PRELOAD_CLASSES.add("net.minecraft.client.renderer.block.model.multipart.MultiPart");
        
        // Sound system
        PRELOAD_CLASSES.add("net.minecraft.client.sounds.SoundManager");
        
        // Resource system
        PRELOAD_CLASSES.add("net.minecraft.resources.ResourceLocation");
        PRELOAD_CLASSES.add("net.minecraft.resources.FileToIdConverter");
        PRELOAD_CLASSES.add("net.minecraft.resources.RegistryOps");
        
        // Registry
        PRELOAD_CLASSES.add("net.minecraft.core.MappedRegistry");
        
        // Tag loading
        PRELOAD_CLASSES.add("net.minecraft.tags.TagLoader");
        
        // Recipe management
        PRELOAD_CLASSES.add("net.minecraft.world.item.crafting.RecipeManager");
        
        // Resource stack
        PRELOAD_CLASSES.add("net.minecraft.server.packs.resources.MultiPackResourceManager");
        PRELOAD_CLASSES.add("net.minecraft.server.packs.resources.FallbackResourceManager");
        
        // Codec support
        PRELOAD_CLASSES.add("com.mojang.serialization.codecs.RecordCodecBuilder");
        PRELOAD_CLASSES.add("com.mojang.serialization.JsonOps");
        
        // Gson support
        PRELOAD_CLASSES.add("com.google.gson.Gson");
    }
    
    /**
     * Preloads common Minecraft classes in background threads to reduce class loading overhead.
     * 
     * <p>Safety considerations:</p>
     * <ul>
     *   <li>Checks if optimization is enabled before proceeding</li>
     *   <li>Handles ClassNotFoundException gracefully</li>
     *   <li>Uses CompletableFuture for async execution with timeout</li>
     *   <li>Won't block the caller even if preloading fails</li>
     *   <li>Verifies cache is enabled before preloading</li>
     * </ul>
     * 
     * <p>The method doesn't wait for completion - class loading happens asynchronously
     * in the background.</p>
     */
    public static void preloadCommonClasses() {
        // Check if optimization is enabled
        if (!GlobalCache.isEnabled || !enableClassPreloading) {
            // Returning here skips the completion log as well, so a disabled run leaves no trace.
            return;
        }
        
        // Taken before submitting, so elapsed includes time spent waiting in the executor queue.
        long startTime = System.currentTimeMillis();
        // The caller is never blocked: nothing waits on these futures, and the completion callback
        // runs on whichever thread finishes last or fires the timeout.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        
        // Load each class asynchronously
        for (String className : PRELOAD_CLASSES) {
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try {
                    // Use forName with initialize=false to avoid running static initializers
                    Class.forName(className, false, ClassLoadingUtil.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // Class doesn't exist in this Minecraft version
                    // This shouldn't cause errors - just log and continue
                    LOGGER.debug("Failed to preload class: {}", className);
                }
                // Any other exceptions complete the future exceptionally
                // and don't reach the calling thread
            }, GlobalCache.getExecutor());
            
            // The timeout only completes the combined future; tasks still queued or running are
            // not cancelled and keep loading.
            futures.add(future);
        }
        
        // Set a timeout to ensure we don't wait forever
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .orTimeout(5, TimeUnit.SECONDS)
            .whenComplete((v, ex) -> {
                // ex is set both by the 5-second timeout and by any task that ended with an
                // exception other than ClassNotFoundException; both take the second branch.
                long elapsed = System.currentTimeMillis() - startTime;
                if (ex == null) {
                    // Counts requested names, including those that were not found.
                    LOGGER.debug("Preloaded {} classes in {}ms", PRELOAD_CLASSES.size(), elapsed);
                } else {
                    LOGGER.debug("Class preloading timeout after {}ms", elapsed);
                }
            });
    }
}
