/*
 * Gives access to an optional PackResources, which resources() may return as null.
 */
package com.github.mitenex.interfaces;

import net.minecraft.server.packs.PackResources;

import org.jetbrains.annotations.Nullable;

public interface IPackEntryProxy {

    @Nullable
    PackResources resources();
}
