// Stand-in for Minecraft's RegistryAccess: the registries a world loads with.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

public record RegistryAccess(List<Registry<?>> registryList) {
    public Stream<Registry<?>> registries() {
        return registryList.stream();
    }
}
