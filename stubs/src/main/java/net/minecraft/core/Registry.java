// Stand-in for Minecraft's registries: values by id, in registration order, with their bound tags.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceLocation key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private volatile Map<ResourceLocation, List<T>> tags = Map.of();

    public Registry(ResourceLocation key) {
        this.key = key;
    }

    public ResourceLocation key() {
        return key;
    }

    /**
     * Registries in the game refuse writes once they are frozen, but this stub never freezes, so
     * registration works at any time; a duplicate id throws in both.
     */
    public T register(ResourceLocation id, T value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }

    public void bindTags(Map<ResourceLocation, List<T>> tags) {
        this.tags = Map.copyOf(tags);
    }

    public Map<ResourceLocation, List<T>> getTags() {
        return tags;
    }
}
