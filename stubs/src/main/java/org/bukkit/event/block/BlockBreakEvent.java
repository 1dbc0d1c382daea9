/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockBreakEvent extends CancellableEvent {
    private final Block block;
    private final Player player;
    private int exp;

    public BlockBreakEvent(Block block, Player player) { this.block = block; this.player = player; }

    public Block getBlock() { return block; }

    public Player getPlayer() { return player; }

    public int getExpToDrop() { return exp; }

    public void setExpToDrop(int exp) { this.exp = exp; }
}
