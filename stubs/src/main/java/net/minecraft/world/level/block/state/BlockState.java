// Stand-in for Minecraft's BlockState: one state of a block, named by its properties ("facing=north,lit=true").
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block owner;
    private final String variant;

    public BlockState(Block owner, String variant) {
        this.owner = owner;
        this.variant = variant;
    }

    public Block getBlock() {
        return owner;
    }

    public String getVariant() {
        return variant;
    }
}
