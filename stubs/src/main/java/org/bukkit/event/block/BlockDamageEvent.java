/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class BlockDamageEvent extends CancellableEvent {
    private final Player player;
    private final Block block;
    private final ItemStack item;

    public BlockDamageEvent(Player player, Block block, ItemStack item) { this.player = player; this.block = block; this.item = item; }

    public Player getPlayer() { return player; }

    public Block getBlock() { return block; }

}
