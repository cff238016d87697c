/*
 * Replaces the sequential JSON directory scan of SimpleJsonResourceReloadListener with a parallel
 * one when the global switches allow it. The handler lists matching resources, parses each file on
 * ParallelUtil workers into the caller's map, then cancels the original method so the scan does
 * not also run sequentially.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SimpleJsonResourceReloadListener.class)
public class SimpleJsonResourceReloadListenerMixin {

    @Unique
    private static final Logger lightspeed$LOGGER = LogUtils.getLogger();

    // Replaces scanDirectory with a version that reads and decodes each matching JSON
    // file on ParallelUtil and stores the results in `out`.
    //
    // Thread safety: `out` is shared across work items, so every put() is synchronized
    // on the map. Read and parse errors are logged per file and the scan continues.
    @Inject(method = "scanDirectory",
            at = @At("HEAD"),
            cancellable = true)
    private static void parallelScanDirectory(
            ResourceManager rm,
            String dir,
            Gson gson,
            Map<ResourceLocation, JsonElement> out,
            CallbackInfo ci) {
        // Returning without cancelling lets the original scanDirectory run unchanged.
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelJsonReload) return;

        // The converter adds and strips the directory prefix and .json suffix, e.g. file
        // recipes/stone.json in dir recipes maps to ID stone in the same namespace.
        FileToIdConverter converter = FileToIdConverter.json(dir);
        Map<ResourceLocation, Resource> all = converter.listMatchingResources(rm);
        // An empty listing still cancels, leaving out untouched.
        if (all.isEmpty()) {
            ci.cancel();
            return;
        }

        ParallelUtil.forEach(all.entrySet(), entry -> {
            ResourceLocation fileLoc = entry.getKey();
            // The ID is computed before the try so the catch can log it.
            ResourceLocation id = converter.fileToId(fileLoc);
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement parsed = GsonHelper.fromJson(gson, reader, JsonElement.class);
                JsonElement prev;
                // Only the put is locked; reading and parsing run outside the lock.
                synchronized (out) {
                    prev = out.put(id, parsed);
                }
                // A previous value can come from another worker with the same ID or from entries
                // already in out; the later put replaces it.
                if (prev != null) {
                    lightspeed$LOGGER.error("Duplicate data file ignored with ID {}", id);
                }
            } catch (IOException | JsonParseException | IllegalArgumentException e) {
                // A failure drops only that file; exception types other than these three are not
                // caught here.
                lightspeed$LOGGER.error("Couldn't parse data file {} from {}", id, fileLoc, e);
            }
        });

        // Cancelling skips the original body, which would otherwise rescan the directory.
        ci.cancel();
    }
}
