// Stand-in for Minecraft's ProblemReporter: validation problems by the path of the element they concern.
package net.minecraft.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;

import java.util.function.Supplier;

public interface ProblemReporter {
    ProblemReporter forChild(String name);

    void report(String message);

    class Collector implements ProblemReporter {
        private final Multimap<String, String> problems;
        private final Supplier<String> path;

        public Collector() {
            this(HashMultimap.create(), () -> "");
        }

        private Collector(Multimap<String, String> problems, Supplier<String> path) {
            this.problems = problems;
            this.path = path;
        }

        @Override
        public ProblemReporter forChild(String name) {
            return new Collector(problems, () -> path.get() + name);
        }

        @Override
        public void report(String message) {
            problems.put(path.get(), message);
        }

        public Multimap<String, String> get() {
            return ImmutableSetMultimap.copyOf(problems);
        }
    }
}
