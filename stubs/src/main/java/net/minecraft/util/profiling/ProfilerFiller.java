// Stand-in for Minecraft's ProfilerFiller: named sections of work.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}
