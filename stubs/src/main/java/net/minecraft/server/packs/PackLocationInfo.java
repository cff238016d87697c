// Stand-in for Minecraft's PackLocationInfo: a pack's id and, for mod and vanilla packs, its known-pack info.
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.server.packs.repository.KnownPack;

public record PackLocationInfo(String id, Optional<KnownPack> knownPackInfo) {
}
