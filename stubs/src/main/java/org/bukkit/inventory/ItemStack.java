/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type; this.amount = amount;
        this.meta = type.getMaxDurability() > 0 ? new ItemMeta.Tool() : new ItemMeta();
    }

    public Material getType() { return type; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy: changes take effect through {@link #setItemMeta}. */
    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean setItemMeta(ItemMeta meta) { this.meta = meta.clone(); return true; }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
