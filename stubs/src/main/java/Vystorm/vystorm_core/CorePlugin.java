/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core;

import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Core as the plug-in vystorm_core: it publishes its API while enabled and serves /vmenu,
 * /vadmin (modules and switches) and /vbutton (chat buttons).
 */
public final class CorePlugin extends JavaPlugin {
    private API api;

    public API api() { return api; }

    @Override public void onEnable() {
        api = new API(this);
        CoreApi.install(api);
        getServer().getPluginManager().registerEvent(InventoryClickEvent.class, new Listener() {}, EventPriority.NORMAL,
                (listener, event) -> api.gui().click((InventoryClickEvent) event), this, false);
        command("vmenu", (sender, args) -> {
            if (sender instanceof Player player) api.gui().openMenu(player);
        });
        command("vbutton", (sender, args) -> {
            if (sender instanceof Player player && args.length == 1) api.message().chat().press(player, args[0]);
        });
        command("vadmin", this::admin);
    }

    @Override public void onDisable() { CoreApi.install(null); }

    private void command(String name, BiConsumer<CommandSender, String[]> body) {
        getServer().register(new Command(name, List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                if (isEnabled()) body.accept(sender, args);
                return true;
            }

            @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }
        });
    }

    /** /vadmin modules | module <id> | features <plugin> | feature <plugin> <path> <true|false>. */
    private void admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("vystorm.admin")) {
            sender.sendMessage("You do not have permission to use this command.");
            return;
        }
        Plugin plugin = args.length >= 2 ? getServer().getPluginManager().getPlugin(args[1]) : null;
        if (args.length == 1 && args[0].equals("modules")) {
            api.admin().modules().forEach(module -> sender.sendMessage(module.id() + ": " + module.title() + " (" + module.owner() + ")"));
        } else if (args.length == 2 && args[0].equals("module") && sender instanceof Player player) {
            if (!api.admin().run(player, args[1])) sender.sendMessage("No module " + args[1]);
        } else if (args.length == 2 && args[0].equals("features") && plugin != null) {
            api.settings().config().features(plugin).values().forEach(feature -> sender.sendMessage(feature.path() + " "
                    + ((JavaPlugin) plugin).getConfig().get(feature.path()) + " - " + feature.label()));
        } else if (args.length == 4 && args[0].equals("feature") && plugin instanceof JavaPlugin target) {
            try {
                api.settings().config().set(target, args[2], Boolean.parseBoolean(args[3]));
                sender.sendMessage(args[2] + " set to " + Boolean.parseBoolean(args[3]));
            } catch (Exception failure) {
                sender.sendMessage("Could not set " + args[2] + ": " + failure.getMessage());
            }
        } else {
            sender.sendMessage("/vadmin modules | module <id> | features <plugin> | feature <plugin> <path> <true|false>");
        }
    }
}
