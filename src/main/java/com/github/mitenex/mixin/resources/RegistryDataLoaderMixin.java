package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RegistryDataLoader.class)
public abstract class RegistryDataLoaderMixin {

    // Parsed registry JSON keyed by Resource identity. Filled in parallel once
    // loadContentsFromManager has listed its resources, and consumed by
    // loadElementFromResource on the same thread.
    @Unique
    private static final ThreadLocal<Map<Resource, JsonElement>> lightspeed$PREFETCHED_ELEMENT_JSON = new ThreadLocal<>();

    // Parses every listed resource in parallel and stashes the results in the
    // ThreadLocal; the listed map itself is returned unchanged.
    @ModifyExpressionValue(method = "loadContentsFromManager",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/resources/FileToIdConverter;listMatchingResources(Lnet/minecraft/server/packs/resources/ResourceManager;)Ljava/util/Map;"))
    private static Map<ResourceLocation, Resource> lightspeed$prefetchElementJson(
            Map<ResourceLocation, Resource> listed) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelRegistryDataLoad) return listed;
        if (listed.size() < 32) return listed;

        Map<Resource, JsonElement> results = Collections.synchronizedMap(new IdentityHashMap<>(listed.size()));
        ParallelUtil.forEach(listed.values(), resource -> {
            try {
                try (Reader reader = resource.openAsReader()) {
                    results.put(resource, JsonParser.parseReader(reader));
                }
            } catch (Throwable ignored) {
                // Not cached — loadElementFromResource opens and parses it the normal way.
            }
        });
        lightspeed$PREFETCHED_ELEMENT_JSON.set(results);
        return listed;
    }

    // Drop anything left over from an earlier call on this thread.
    @Inject(method = "loadContentsFromManager", at = @At("HEAD"))
    private static void lightspeed$dropStalePrefetch(CallbackInfo ci) {
        lightspeed$PREFETCHED_ELEMENT_JSON.remove();
    }

    @Inject(method = "loadContentsFromManager", at = @At("RETURN"))
    private static void lightspeed$clearPrefetchAfterLoad(CallbackInfo ci) {
        lightspeed$PREFETCHED_ELEMENT_JSON.remove();
    }

    // On a prefetch hit, skip opening the resource: stash the parsed element for the
    // parseReader wrap below and return an empty reader in place of the real one.
    @WrapOperation(method = "loadElementFromResource",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/Resource;openAsReader()Ljava/io/BufferedReader;"))
    private static BufferedReader lightspeed$skipOpenWhenPrefetched(
            Resource resource,
            Operation<BufferedReader> original,
            @Share("pendingElementJson") LocalRef<JsonElement> pending) throws IOException {
        Map<Resource, JsonElement> results = lightspeed$PREFETCHED_ELEMENT_JSON.get();
        if (results != null) {
            JsonElement parsed = results.remove(resource);
            if (parsed != null) {
                pending.set(parsed);
                // Nothing is read from this reader; it only has to close cleanly.
                return new BufferedReader(Reader.nullReader());
            }
        }
        return original.call(resource);
    }

    // Return the stashed element instead of parsing, and clear it once consumed.
    @WrapOperation(method = "loadElementFromResource",
            at = @At(value = "INVOKE",
                    target = "Lcom/google/gson/JsonParser;parseReader(Ljava/io/Reader;)Lcom/google/gson/JsonElement;"))
    private static JsonElement lightspeed$reusePrefetchedJson(
            Reader reader,
            Operation<JsonElement> original,
            @Share("pendingElementJson") LocalRef<JsonElement> pending) {
        JsonElement parsed = pending.get();
        if (parsed != null) {
            pending.set(null);
            return parsed;
        }
        return original.call(reader);
    }
}
