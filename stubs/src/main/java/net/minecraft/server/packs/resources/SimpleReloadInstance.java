// Stand-in for Minecraft's SimpleReloadInstance (and ProfiledReloadInstance): runs the reload's
// listeners one after another; the profiled form measures each and logs the times.
package net.minecraft.server.packs.resources;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.util.profiling.ActiveProfiler;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public class SimpleReloadInstance {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void create(ResourceManager manager, List<PreparableReloadListener> listeners, boolean profiled) {
        ProfilerFiller profiler = profiled ? new ActiveProfiler() : InactiveProfiler.INSTANCE;
        // Runs each listener in turn on the calling thread; Minecraft's version runs them on
        // executors and returns a reload instance.
        for (PreparableReloadListener listener : listeners) {
            profiler.push(listener.getName());
            listener.reload(manager, profiler);
            profiler.pop();
        }
        if (profiler instanceof ActiveProfiler active) {
            active.getTimes().forEach((name, nanos) -> LOGGER.info("{} took {} ms", name, nanos / 1_000_000));
            LOGGER.info("Total blocking time: {} ms", active.getTimes().values().stream().mapToLong(Long::longValue).sum() / 1_000_000);
        }
    }
}
