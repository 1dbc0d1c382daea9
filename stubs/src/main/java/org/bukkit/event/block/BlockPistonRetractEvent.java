/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.CancellableEvent;

public class BlockPistonRetractEvent extends CancellableEvent {
    private final Block piston;
    private final List<Block> blocks;
    private final BlockFace direction;

    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) {
        this.piston = piston; this.blocks = blocks; this.direction = direction;
    }


    public List<Block> getBlocks() { return blocks; }

    public BlockFace getDirection() { return direction; }
}
