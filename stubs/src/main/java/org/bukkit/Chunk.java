// Stand-in for Paper's API: written from the plug-in's calls, not Paper's code.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;

public final class Chunk {
    private final List<BlockState> tileEntities = new ArrayList<>();

    public BlockState[] getTileEntities() {
        return tileEntities.toArray(new BlockState[0]);
    }

    /**
     * Host part: places a block with a state, such as a chest, in this chunk.
     */
    public void addTileEntity(BlockState state) {
        tileEntities.add(state);
    }
}
