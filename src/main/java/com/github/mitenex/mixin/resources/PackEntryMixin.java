/*
 * Makes FallbackResourceManager$PackEntry implement IPackEntryProxy so its instances can be cast
 * to that interface; no members are added here.
 */
package com.github.mitenex.mixin.resources;

import com.github.mitenex.interfaces.IPackEntryProxy;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.server.packs.resources.FallbackResourceManager$PackEntry")
public abstract class PackEntryMixin implements IPackEntryProxy
{

}
