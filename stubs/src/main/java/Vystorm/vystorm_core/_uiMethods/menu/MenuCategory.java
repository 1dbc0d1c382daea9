/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** The groups of the Core menu. */
public enum MenuCategory {
    WORLD, PLAYER;

    public String group() { return name().toLowerCase(Locale.ROOT); }
}
