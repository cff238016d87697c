// Stand-in for Minecraft's MultiPackResourceManager: a pack stack split by namespace.
package net.minecraft.server.packs.resources;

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

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final Map<String, FallbackResourceManager> namespacedManagers;
    private final List<PackResources> packs;

    /**
     * This stub never reads the filter section of pack.mcmeta, so every pack is pushed unfiltered;
     * in the game that section hides matching resources of the packs below it.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
        Map<String, FallbackResourceManager> managers = new HashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                managers.computeIfAbsent(namespace, key -> new FallbackResourceManager(type, key)).push(pack);
            }
        }
        this.namespacedManagers = managers;
    }

    @Override
    public Set<String> getNamespaces() {
        return namespacedManagers.keySet();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        FallbackResourceManager manager = namespacedManagers.get(location.getNamespace());
        return manager == null ? Optional.empty() : manager.getResource(location);
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        FallbackResourceManager manager = namespacedManagers.get(location.getNamespace());
        return manager == null ? List.of() : manager.getResourceStack(location);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        checkTrailingDirectoryPath(path);
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        for (FallbackResourceManager manager : namespacedManagers.values()) {
            result.putAll(manager.listResources(path, filter));
        }
        return result;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        checkTrailingDirectoryPath(path);
        Map<ResourceLocation, List<Resource>> result = new TreeMap<>();
        for (FallbackResourceManager manager : namespacedManagers.values()) {
            result.putAll(manager.listResourceStacks(path, filter));
        }
        return result;
    }

    private static void checkTrailingDirectoryPath(String path) {
        if (path.endsWith("/")) throw new IllegalArgumentException("Trailing slash in path " + path);
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
