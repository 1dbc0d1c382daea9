/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.commands.CommandSpec;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Puts command trees into the server's command map. A command runs the deepest subcommand its
 * words name, and words left over answer its usage; a hidden one answers as unknown.
 */
public class CommandInterface {
    private final Map<String, Adopted> adopted = new LinkedHashMap<>();

    /** Adopts the tree under its name and aliases; a prefix other than null names the fallback label. */
    public synchronized void adopt(Plugin plugin, String prefix, CommandSpec spec) {
        Adopted command = new Adopted(plugin, spec);
        adopted.put(spec.name(), command);
        plugin.getServer().register(command);
    }

    /** Puts every adopted tree into the command map again. */
    public synchronized void refresh() {
        adopted.values().forEach(command -> command.plugin.getServer().register(command));
    }

    private static final class Adopted extends Command {
        private final Plugin plugin;
        private final CommandSpec root;

        Adopted(Plugin plugin, CommandSpec root) {
            super(root.name(), root.aliases());
            this.plugin = plugin; this.root = root;
        }

        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            if (!plugin.isEnabled() || !root.visible().getAsBoolean()) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return true;
            }
            CommandSpec spec = root;
            String permission = root.permission();
            int depth = 0;
            while (depth < args.length && spec.subs().containsKey(args[depth])) {
                spec = spec.subs().get(args[depth++]);
                if (!spec.visible().getAsBoolean()) {
                    sender.sendMessage("Unknown command. Type \"/help\" for help.");
                    return true;
                }
                if (spec.permission() != null) permission = spec.permission();
            }
            if (permission != null && !sender.hasPermission(permission)) {
                sender.sendMessage("You do not have permission to use this command.");
            } else if (spec.playerOnly() && !(sender instanceof Player)) {
                sender.sendMessage("Only players can use this command.");
            } else if (spec.executes() == null || depth < args.length) {
                // Words that no subcommand takes answer the usage of the deepest command named.
                List<String> usage = new ArrayList<>(List.of("/" + label));
                usage.addAll(Arrays.asList(args).subList(0, depth));
                if (!spec.subs().isEmpty()) usage.add(String.join(" | ", spec.subs().keySet()));
                sender.sendMessage(String.join(" ", usage));
            } else {
                spec.executes().accept(new CommandSpec.Context(sender));
            }
            return true;
        }

        @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            CommandSpec spec = root;
            for (int i = 0; i < args.length - 1; i++) {
                spec = spec.subs().get(args[i]);
                if (spec == null) return List.of();
            }
            List<String> names = new ArrayList<>();
            spec.subs().forEach((name, sub) -> {
                if (sub.visible().getAsBoolean() && name.startsWith(args[args.length - 1])) names.add(name);
            });
            return names;
        }
    }
}
