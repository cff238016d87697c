package com.github.mitenex.mixin.tags;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// TagLoader.load reads every datapack tag JSON through Resource.openAsReader() on a single
// thread. Raw JSON is prefetched on the cache pool and handed to vanilla parse sites in
// vanilla order; the later resolve/build stages stay untouched, so the final tag build is
// identical.
@Mixin(TagLoader.class)
public abstract class TagLoaderMixin {

    @ModifyExpressionValue(
        method = "load",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/resources/FileToIdConverter;listMatchingResourceStacks(Lnet/minecraft/server/packs/resources/ResourceManager;)Ljava/util/Map;"
        )
    )
    private Map<ResourceLocation, List<Resource>> lightspeed$prefetchTagJson(Map<ResourceLocation, List<Resource>> stacks, @Share("prefetchedTagJson") LocalRef<Map<Resource, JsonElement>> prefetched) {
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelTagLoad) return stacks;

        List<Resource> all = new ArrayList<>();
        for (List<Resource> stack : stacks.values()) {
            all.addAll(stack);
        }
        // Only prefetch when there are at least 32 tag files
        if (all.size() < 32) return stacks;

        Map<Resource, JsonElement> results = Collections.synchronizedMap(new IdentityHashMap<>(all.size()));
        ParallelUtil.forEach(all, res -> {
            // Resources missing from the results fall back to a plain vanilla read, so a broken
            // pack can't abort the reload at prefetch; it throws at the same resource as vanilla.
            try (Reader reader = res.openAsReader()) {
                results.put(res, JsonParser.parseReader(reader));
            } catch (Throwable ignored) {
                // left to the vanilla read
            }
        });
        prefetched.set(results);
        return stacks;
    }

    @WrapOperation(
        method = "load",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/resources/Resource;openAsReader()Ljava/io/BufferedReader;")
    )
    private BufferedReader lightspeed$skipOpenWhenPrefetched(Resource resource, Operation<BufferedReader> original, @Share("prefetchedTagJson") LocalRef<Map<Resource, JsonElement>> prefetched, @Share("pendingTagJson") LocalRef<JsonElement> pending) throws IOException {
        Map<Resource, JsonElement> results = prefetched.get();
        if (results != null) {
            JsonElement parsed = results.remove(resource);
            if (parsed != null) {
                pending.set(parsed);
                return new BufferedReader(Reader.nullReader()); // stand-in; never read
            }
        }
        return original.call(resource);
    }

    @WrapOperation(
        method = "load",
        at = @At(value = "INVOKE", target = "Lcom/google/gson/JsonParser;parseReader(Ljava/io/Reader;)Lcom/google/gson/JsonElement;")
    )
    private JsonElement lightspeed$reusePrefetchedJson(Reader reader, Operation<JsonElement> original, @Share("pendingTagJson") LocalRef<JsonElement> pending) {
        JsonElement parsed = pending.get();
        if (parsed != null) {
            pending.set(null);
            return parsed;
        }
        return original.call(reader);
    }
}
