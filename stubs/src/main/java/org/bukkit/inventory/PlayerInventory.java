/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack mainHand = new ItemStack(Material.AIR, 0);

    public ItemStack getItemInMainHand() { return mainHand; }

    public void setItemInMainHand(ItemStack item) { mainHand = item == null ? new ItemStack(Material.AIR, 0) : item; }
}
