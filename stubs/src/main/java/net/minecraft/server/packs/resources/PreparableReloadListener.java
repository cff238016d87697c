// Stand-in for Minecraft's PreparableReloadListener: one step of a resource reload.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    void reload(ResourceManager manager, ProfilerFiller profiler);

    default String getName() {
        return getClass().getSimpleName();
    }
}
