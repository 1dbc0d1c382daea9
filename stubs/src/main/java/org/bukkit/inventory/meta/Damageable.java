/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.inventory.meta;

public interface Damageable {
    int getDamage();

    void setDamage(int damage);

    boolean isUnbreakable();

    boolean hasMaxDamage();

    int getMaxDamage();
}
