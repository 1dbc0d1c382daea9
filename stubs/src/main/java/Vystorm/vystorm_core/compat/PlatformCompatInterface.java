/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The platform calls that differ between servers: components to senders and items. */
public class PlatformCompatInterface {
    public void sendMessage(CommandSender sender, Component message) {
        if (sender instanceof Player player) player.sendMessage(message);
        else sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }

    @SuppressWarnings("unchecked")
    public void lore(ItemMeta meta, List lore) { meta.lore((List<Component>) lore); }

    public void editMeta(ItemStack stack, Consumer<ItemMeta> edit) {
        ItemMeta meta = stack.getItemMeta();
        edit.accept(meta);
        stack.setItemMeta(meta);
    }
}
