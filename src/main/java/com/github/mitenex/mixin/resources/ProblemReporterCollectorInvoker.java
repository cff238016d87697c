/*
 * Exposes the ProblemReporter.Collector constructor as a static factory taking a problems multimap
 * and a path supplier; Mixin supplies the body, so the AssertionError appears only if
 * untransformed.
 */
package com.github.mitenex.mixin.resources;

import com.google.common.collect.Multimap;

import java.util.function.Supplier;

import net.minecraft.util.ProblemReporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ProblemReporter.Collector.class)
public interface ProblemReporterCollectorInvoker {

    @Invoker("<init>")
    static ProblemReporter.Collector lightspeed$create(Multimap<String, String> problems, Supplier<String> path) {
        throw new AssertionError("Mixin invoker was not transformed");
    }
}
