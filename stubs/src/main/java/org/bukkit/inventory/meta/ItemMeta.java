/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/** Name, lore and glint of an item; tools carry a {@link Damageable} meta. */
public class ItemMeta implements Cloneable {
    private Component name;
    private List<Component> lore = List.of();
    private Boolean glint;

    public Component displayName() { return name; }

    public void displayName(Component name) { this.name = name; }

    public List<Component> lore() { return lore; }

    public void lore(List<Component> lore) { this.lore = lore == null ? List.of() : List.copyOf(lore); }

    public Boolean getEnchantmentGlintOverride() { return glint; }

    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }

    @Override public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** The meta of an item that wears down with use. */
    public static class Tool extends ItemMeta implements Damageable {
        private int damage;

        @Override public int getDamage() { return damage; }

        @Override public void setDamage(int damage) { this.damage = damage; }

        @Override public boolean isUnbreakable() { return false; }

        @Override public boolean hasMaxDamage() { return false; }

        @Override public int getMaxDamage() { return 0; }

        @Override public Tool clone() { return (Tool) super.clone(); }
    }
}
