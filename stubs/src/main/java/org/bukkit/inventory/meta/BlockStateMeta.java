// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/**
 * The meta of an item that places a block with a state, such as a shulker box.
 */
public class BlockStateMeta extends ItemMeta {
    private final BlockState blockState;

    public BlockStateMeta(BlockState blockState) {
        this.blockState = blockState;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}
