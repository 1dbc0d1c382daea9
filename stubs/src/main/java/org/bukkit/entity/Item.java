/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(Location location) { super(location); }

    public ItemStack getItemStack() { return stack; }

    public void setItemStack(ItemStack stack) { this.stack = stack; }
}
