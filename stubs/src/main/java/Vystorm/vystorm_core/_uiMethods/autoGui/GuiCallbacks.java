/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.autoGui;

import org.bukkit.event.inventory.InventoryClickEvent;

/** What a Core-made chest does when clicked. */
public interface GuiCallbacks {
    void click(InventoryClickEvent event);
}
