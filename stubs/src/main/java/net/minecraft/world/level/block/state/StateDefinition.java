// Stand-in for Minecraft's StateDefinition: the possible states of a block.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

import net.minecraft.world.level.block.Block;

public class StateDefinition {
    private final ImmutableList<BlockState> states;

    public StateDefinition(Block owner, Collection<String> variants) {
        this.states = (variants.isEmpty() ? ImmutableList.of("") : variants).stream()
                .map(variant -> new BlockState(owner, variant)).collect(ImmutableList.toImmutableList());
    }

    public ImmutableList<BlockState> getPossibleStates() {
        return states;
    }
}
