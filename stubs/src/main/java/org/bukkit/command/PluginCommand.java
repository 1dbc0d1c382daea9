/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml; the owning plug-in executes and completes it unless told otherwise. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, Plugin owner) {
        super(name, aliases);
        this.owner = owner;
        this.executor = (CommandExecutor) owner;
        this.completer = (TabCompleter) owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? (CommandExecutor) owner : executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        return owner.isEnabled() && executor.onCommand(sender, this, label, args);
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null || !owner.isEnabled() ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }
}
