package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.util.ParallelUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.sounds.SoundEventRegistration;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Parallel pre-parse of sounds.json files. Per-source results are consumed at vanilla parse
// sites unchanged.
@Mixin(SoundManager.class)
public abstract class SoundManagerMixin {

    @Shadow @Final private static Gson GSON;

    @Shadow @Final private static TypeToken<Map<String, SoundEventRegistration>> SOUND_EVENT_REGISTRATION_TYPE;

    @Unique private Map<String, Map<String, SoundEventRegistration>> lightspeed$soundPrefetch;

    @Inject(method = "prepare", at = @At("HEAD"), require = 0)
    private void lightspeed$prefetchSounds(ResourceManager resourceManager, ProfilerFiller profiler, CallbackInfoReturnable<?> cir) {
        lightspeed$soundPrefetch = null;
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelSoundLoad) return;

        // Gather every sounds.json source across all namespaces
        Map<String, Resource> sources = new HashMap<>();
        for (String namespace : resourceManager.getNamespaces()) {
            try {
                List<Resource> stack = resourceManager.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"));
                for (Resource res : stack) {
                    sources.put(namespace + "\u0000" + res.sourcePackId(), res);
                }
            } catch (Exception ignored) {
                // namespace is skipped
            }
        }

        if (sources.isEmpty()) return;

        Map<String, Map<String, SoundEventRegistration>> prefetch = new ConcurrentHashMap<>();
        ParallelUtil.forEach(sources.entrySet(), entry -> {
            try (Reader reader = entry.getValue().openAsReader()) {
                Map<String, SoundEventRegistration> parsed = GsonHelper.fromJson(GSON, reader, SOUND_EVENT_REGISTRATION_TYPE);
                if (parsed != null) {
                    prefetch.put(entry.getKey(), parsed);
                }
            } catch (Exception ignored) {
                // left to the vanilla parse, which reads the file again
            }
        });
        lightspeed$soundPrefetch = prefetch;
    }

    @WrapOperation(
        method = "prepare",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/util/GsonHelper;fromJson(Lcom/google/gson/Gson;Ljava/io/Reader;Lcom/google/gson/reflect/TypeToken;)Ljava/lang/Object;"),
        require = 0
    )
    private Object lightspeed$useParsedSounds(Gson gson, Reader reader, TypeToken<?> type, Operation<Object> original, @Local(ordinal = 0) String namespace, @Local(ordinal = 0) Resource res) {
        Map<String, Map<String, SoundEventRegistration>> prefetch = this.lightspeed$soundPrefetch;
        if (prefetch != null) {
            Map<String, SoundEventRegistration> cached = prefetch.get(namespace + "\u0000" + res.sourcePackId());
            if (cached != null) {
                return cached;
            }
        }
        return original.call(gson, reader, type);
    }
}
