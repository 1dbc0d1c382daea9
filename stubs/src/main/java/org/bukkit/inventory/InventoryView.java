/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.inventory;

/** What a player has open: a top inventory (a chest) over the player's own. */
public record InventoryView(Inventory top) {
    public Inventory getTopInventory() { return top; }
}
