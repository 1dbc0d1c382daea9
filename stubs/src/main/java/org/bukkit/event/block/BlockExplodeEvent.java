/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class BlockExplodeEvent extends CancellableEvent {
    private final Block block;
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) { this.block = block; this.blocks = blocks; }


    public List<Block> blockList() { return blocks; }
}
