// Stand-in for Minecraft's TagManager: loads the tags of every registry of a world.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class TagManager implements PreparableReloadListener {
    private final RegistryAccess registryAccess;
    private List<LoadResult<?>> results = List.of();

    public TagManager(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    @Override
    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        results = registryAccess.registries().<LoadResult<?>>map(registry -> createLoader(manager, registry)).toList();
    }

    private static <T> LoadResult<T> createLoader(ResourceManager manager, Registry<T> registry) {
        TagLoader<T> loader = new TagLoader<>(id -> Optional.ofNullable(registry.get(id)), "tags/" + registry.key().getPath());
        return new LoadResult<>(registry, loader.build(loader.load(manager)));
    }

    public List<LoadResult<?>> getResult() {
        return results;
    }

    public record LoadResult<T>(Registry<T> registry, Map<ResourceLocation, List<T>> tags) {
    }
}
