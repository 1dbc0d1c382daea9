/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends CancellableEvent {
    private final Player player;
    private final Inventory inventory;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(Player player, Inventory inventory, int rawSlot, ClickType click) {
        this.player = player; this.inventory = inventory; this.rawSlot = rawSlot; this.click = click;
    }


    public Inventory getInventory() { return inventory; }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }
}
