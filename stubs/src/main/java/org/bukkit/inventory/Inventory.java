/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** A chest-like inventory of a fixed number of slots with a title. */
public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) { items = new ItemStack[size]; this.title = title; }

    public int getSize() { return items.length; }

    public Component title() { return title; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

}
