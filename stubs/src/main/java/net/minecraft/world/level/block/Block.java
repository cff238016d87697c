// Stand-in for Minecraft's Block: a block with the states its blockstates file names.
package net.minecraft.world.level.block;

import java.util.Collection;

import net.minecraft.world.level.block.state.StateDefinition;

public class Block {
    private final StateDefinition stateDefinition;

    public Block(Collection<String> variants) {
        this.stateDefinition = new StateDefinition(this, variants);
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }
}
