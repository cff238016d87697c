/*
 * Speeds up resource listing by listing the fallback packs in parallel before the manager walks
 * them, then feeding each pack's saved results back in place of its own listing call. The prefetch
 * runs at the start of listResources and listResourceStacks. It stores a per-pack map in a
 * thread-local, which is removed when either method returns. A redirect in listResources and
 * listPackResources replays a pack's stored pairs when present and otherwise asks the pack
 * directly.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.cache.GlobalCache;
import com.github.mitenex.interfaces.IPackEntryProxy;
import com.github.mitenex.util.ParallelUtil;
import com.mojang.datafixers.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FallbackResourceManager.class)
public abstract class FallbackResourceManagerMixin {

    @Shadow
    @Final
    public List<?> fallbacks;

    @Shadow
    @Final
    private PackType type;

    @Shadow
    @Final
    private String namespace;

    /**
     * Holds, for the current listing on this thread only, each pack's listed location and supplier
     * pairs. Other threads never see it.
     */
    @Unique
    private static final ThreadLocal<Map<PackResources, List<Pair<ResourceLocation, IoSupplier<InputStream>>>>> lightspeed$prefetch = new ThreadLocal<>();

    @Inject(method = "listResources", at = @At("HEAD"))
    private void prefetchForListResources(String path, Predicate<ResourceLocation> predicate, CallbackInfoReturnable<Map<ResourceLocation, ?>> cir) {
        lightspeed$prefetchAllPacks(path);
    }

    @Inject(method = "listResources", at = @At("RETURN"))
    private void clearPrefetchAfterListResources(String path, Predicate<ResourceLocation> predicate, CallbackInfoReturnable<Map<ResourceLocation, ?>> cir) {
        // Removing the map on return keeps a later, unrelated call on the same thread from
        // replaying stale results.
        lightspeed$prefetch.remove();
    }

    @Inject(method = "listResourceStacks", at = @At("HEAD"))
    private void prefetchForListResourceStacks(String path, Predicate<ResourceLocation> predicate, CallbackInfoReturnable<Map<ResourceLocation, ?>> cir) {
        lightspeed$prefetchAllPacks(path);
    }

    @Inject(method = "listResourceStacks", at = @At("RETURN"))
    private void clearPrefetchAfterListResourceStacks(String path, Predicate<ResourceLocation> predicate, CallbackInfoReturnable<Map<ResourceLocation, ?>> cir) {
        lightspeed$prefetch.remove();
    }

    @Unique
    private void lightspeed$prefetchAllPacks(String path) {
        // With either switch off, no map is set and every redirected call lists its pack directly.
        if (!GlobalCache.isEnabled || !GlobalCache.enableParallelFallbackList) {
            return;
        }
        List<?> entries = this.fallbacks;
        int n = entries.size();
        // Small sets are not worth the parallel overhead. For example, three fallback entries
        // return here and leave no map, so the redirect falls through for each pack.
        if (n < 4) {
            return;
        }
        List<PackResources> targets = new ArrayList<>(n);
        for (Object obj : entries) {
            PackResources pr = ((IPackEntryProxy) obj).resources();
            if (pr != null) targets.add(pr);
        }
        // Entries without resources were skipped, so the threshold is checked again on the
        // filtered list.
        if (targets.size() < 4) {
            return;
        }
        // The map is synchronized because worker threads put into it concurrently. It uses
        // identity keys because the redirect looks up the exact pack object the manager passes in.
        Map<PackResources, List<Pair<ResourceLocation, IoSupplier<InputStream>>>> map = Collections.synchronizedMap(new IdentityHashMap<>(targets.size()));
        ParallelUtil.forEach(targets, (PackResources pr) -> {
            ArrayList<Pair<ResourceLocation, IoSupplier<InputStream>>> out = new ArrayList<>();
            // Each worker fills its own list, so only the final put touches shared state.
            pr.listResources(type, namespace, path, (rl, sup) -> out.add(Pair.of(rl, sup)));
            map.put(pr, out);
        });
        // The map is set on the calling thread, which is the thread the redirect reads it from.
        lightspeed$prefetch.set(map);
    }

    @Redirect(method = {"listResources", "listPackResources"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/PackResources;listResources(Lnet/minecraft/server/packs/PackType;Ljava/lang/String;Ljava/lang/String;Lnet/minecraft/server/packs/PackResources$ResourceOutput;)V"))
    private void replayPrefetched(PackResources self, PackType type, String namespace, String prefix, PackResources.ResourceOutput out) {
        Map<PackResources, List<Pair<ResourceLocation, IoSupplier<InputStream>>>> prefetched = lightspeed$prefetch.get();
        if (prefetched != null) {
            // A pack absent from the map, such as one not prefetched, falls through to the direct
            // listing below.
            List<Pair<ResourceLocation, IoSupplier<InputStream>>> listed = prefetched.get(self);
            if (listed != null) {
                int sz = listed.size();
                // Replaying by index keeps the pack's original listing order for the manager's
                // output callback.
                for (int i = 0; i < sz; i++) {
                    Pair<ResourceLocation, IoSupplier<InputStream>> p = listed.get(i);
                    out.accept(p.getFirst(), p.getSecond());
                }
                return;
            }
        }
        self.listResources(type, namespace, prefix, out);
    }
}
