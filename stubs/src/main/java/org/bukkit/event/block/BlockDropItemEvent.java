/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockDropItemEvent extends CancellableEvent {
    private final Block block;
    private final BlockState state;
    private final Player player;
    private final List<Item> items;

    public BlockDropItemEvent(Block block, BlockState state, Player player, List<Item> items) {
        this.block = block; this.state = state; this.player = player; this.items = items;
    }

    public Block getBlock() { return block; }


    public Player getPlayer() { return player; }

    public List<Item> getItems() { return items; }
}
