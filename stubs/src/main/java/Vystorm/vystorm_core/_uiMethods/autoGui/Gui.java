/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.autoGui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import Vystorm.vystorm_core.panel.PanelsInterface;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * The Core menu (/vmenu) of the entries plug-ins register, and chests whose clicks reach the
 * callbacks they were made with.
 */
public final class Gui {
    /** One entry of the Core menu. */
    public record MenuEntry(Plugin plugin, String id, Function<Player, String> title, Material icon,
                            Predicate<Player> visible, Consumer<Player> action, String group,
                            Function<Player, String> description) {}

    private final Plugin core;
    private final Map<String, MenuEntry> menus = new LinkedHashMap<>();
    private final Map<Inventory, GuiCallbacks> chests = new WeakHashMap<>();
    private final PanelsInterface panels;

    public Gui(Plugin core, PanelsInterface panels) { this.core = core; this.panels = panels; }

    public PanelsInterface panels() { return panels; }

    public synchronized void registerMenu(Plugin plugin, String id, Function<Player, String> title, Material icon,
                                          Predicate<Player> visible, Consumer<Player> action, String group,
                                          Function<Player, String> description) {
        menus.put(plugin.getName() + ":" + id, new MenuEntry(plugin, id, title, icon, visible, action, group, description));
    }

    public synchronized void unregisterMenu(Plugin plugin, String id) { menus.remove(plugin.getName() + ":" + id); }

    /** The entries the player may see, in registration order. */
    public synchronized List<MenuEntry> entries(Player player) {
        return menus.values().stream().filter(entry -> entry.plugin.isEnabled() && entry.visible.test(player)).toList();
    }

    /** A chest owned by the player whose clicks go to the callbacks. */
    public synchronized Inventory createInventory(Plugin plugin, Object holder, UUID owner, int size, String title, GuiCallbacks callbacks) {
        Inventory inventory = new Inventory(size, Component.text(title));
        chests.put(inventory, callbacks);
        return inventory;
    }

    /** Routes a click in a Core-made chest to its callbacks. */
    public void click(InventoryClickEvent event) {
        GuiCallbacks callbacks;
        synchronized (this) { callbacks = chests.get(event.getInventory()); }
        if (callbacks != null) callbacks.click(event);
    }

    /** Opens the menu chest for the player: each visible entry with its icon, title and description. */
    public void openMenu(Player player) {
        List<MenuEntry> visible = entries(player);
        Inventory menu = createInventory(core, null, player.getUniqueId(), Math.max(9, (visible.size() + 8) / 9 * 9), "Vystorm",
                event -> {
                    event.setCancelled(true);
                    int slot = event.getRawSlot();
                    if (slot >= 0 && slot < visible.size()) {
                        player.closeInventory();
                        visible.get(slot).action.accept(player);
                    }
                });
        List<MenuEntry> shown = new ArrayList<>(visible);
        for (int slot = 0; slot < shown.size(); slot++) {
            MenuEntry entry = shown.get(slot);
            ItemStack icon = new ItemStack(entry.icon);
            ItemMeta meta = icon.getItemMeta();
            meta.displayName(Component.text(entry.title.apply(player)));
            meta.lore(List.of(Component.text(entry.description.apply(player))));
            icon.setItemMeta(meta);
            menu.setItem(slot, icon);
        }
        player.openInventory(menu);
    }
}
