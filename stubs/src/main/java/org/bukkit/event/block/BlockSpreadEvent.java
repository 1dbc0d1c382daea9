/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.CancellableEvent;

public class BlockSpreadEvent extends CancellableEvent {
    private final Block block;
    private final Block source;
    private final BlockState newState;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        this.block = block; this.source = source; this.newState = newState;
    }



    public BlockState getNewState() { return newState; }
}
