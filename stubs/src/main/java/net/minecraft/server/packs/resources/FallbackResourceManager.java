// Stand-in for Minecraft's FallbackResourceManager: the packs of one namespace, later packs on top.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.Nullable;

public class FallbackResourceManager implements ResourceManager {
    public final List<PackEntry> fallbacks = new ArrayList<>();
    private final PackType type;
    private final String namespace;

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    /**
     * Each pushed pack is only layered over the earlier ones here; Minecraft's manager also
     * supports filter-only entries and applies the "filter" sections of pack.mcmeta, which can
     * hide resources of lower packs.
     */
    public void push(PackResources resources) {
        fallbacks.add(new PackEntry(resources.packId(), resources));
    }

    @Override
    public Set<String> getNamespaces() {
        return Set.of(namespace);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int i = fallbacks.size() - 1; i >= 0; i--) {
            PackResources pack = fallbacks.get(i).resources();
            IoSupplier<InputStream> supplier = pack == null ? null : pack.getResource(type, location);
            if (supplier != null) return Optional.of(new Resource(pack, supplier));
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (PackEntry entry : fallbacks) {
            PackResources pack = entry.resources();
            IoSupplier<InputStream> supplier = pack == null ? null : pack.getResource(type, location);
            if (supplier != null) stack.add(new Resource(pack, supplier));
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new HashMap<>();
        for (PackEntry entry : fallbacks) {
            PackResources pack = entry.resources();
            if (pack == null) continue;
            pack.listResources(type, namespace, path, (location, supplier) -> {
                if (filter.test(location)) found.put(location, new Resource(pack, supplier));
            });
        }
        return new TreeMap<>(found);
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new HashMap<>();
        for (PackEntry entry : fallbacks) {
            listPackResources(entry, path, filter, found);
        }
        return new TreeMap<>(found);
    }

    private void listPackResources(PackEntry entry, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, List<Resource>> found) {
        PackResources pack = entry.resources();
        if (pack == null) return;
        pack.listResources(type, namespace, path, (location, supplier) -> {
            if (filter.test(location)) found.computeIfAbsent(location, key -> new ArrayList<>()).add(new Resource(pack, supplier));
        });
    }

    public record PackEntry(String name, @Nullable PackResources resources) {
    }
}
