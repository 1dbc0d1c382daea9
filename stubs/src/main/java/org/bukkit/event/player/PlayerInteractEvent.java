/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends CancellableEvent {
    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;

    /**
     * Only stores the values passed in; unlike Paper's event, it keeps no separate item-use and
     * block-use results.
     */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, EquipmentSlot hand) {
        this.player = player; this.action = action; this.item = item; this.clicked = clicked; this.hand = hand;
    }

    public Player getPlayer() { return player; }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clicked; }

    public EquipmentSlot getHand() { return hand; }
}
