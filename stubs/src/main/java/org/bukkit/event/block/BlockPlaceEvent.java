/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed;
    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) { this.placed = placed; this.player = player; }

    public Block getBlockPlaced() { return placed; }



    /** The stand-in has no build protection: every placement may build. */
    public boolean canBuild() { return true; }
}
