// Stand-in for Minecraft's ActiveProfiler: measures the time of each section.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActiveProfiler implements ProfilerFiller {
    private final Deque<String> names = new ArrayDeque<>();
    private final Deque<Long> starts = new ArrayDeque<>();
    private final Map<String, Long> times = new LinkedHashMap<>();

    @Override
    public void push(String name) {
        // Push works here without a started tick; Minecraft's profiler logs an error instead.
        names.push(names.isEmpty() ? name : names.peek() + "/" + name);
        starts.push(System.nanoTime());
    }

    @Override
    public void pop() {
        times.merge(names.pop(), System.nanoTime() - starts.pop(), Long::sum);
    }

    public Map<String, Long> getTimes() {
        return times;
    }
}
