/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: worlds, online players, plug-ins loaded from their plugin.yml, a command
 * map, and a scheduler that the host ticks.
 */
public final class Server {
    private final File folder;
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PersistentDataContainer> playerData = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    private volatile boolean dialogs;

    /** Whether the clients of this server can show dialogs; a setting of the stand-in. */
    public boolean hasDialogs() { return dialogs; }

    public void setDialogs(boolean dialogs) { this.dialogs = dialogs; }

    public PluginManager getPluginManager() { return plugins; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public Logger getLogger() { return Logger.getLogger("Server"); }

    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public World getWorld(String name) { return worlds.get(name); }

    public World getWorld(UUID id) { return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }

    /** Makes a world and tells the plug-ins (WorldInitEvent). */
    public World createWorld(String name, long seed) {
        World world = new World(this, name, seed);
        worlds.put(name, world);
        plugins.callEvent(new WorldInitEvent(world));
        return world;
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayerExact(String name) { return players.get(name); }

    /** A player joins at the location (PlayerJoinEvent), with the persistent data of an earlier join. */
    public Player join(String name, Location at) {
        Player player = new Player(this, name, at, playerData.computeIfAbsent(name, key -> new PersistentDataContainer()));
        players.put(name, player);
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        plugins.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        player.setOnline(false);
    }

    /** Whether a player without an explicit grant holds the permission, by its plugin.yml default. */
    public boolean permissionDefault(String permission, boolean op) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public Command getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Puts a command under its name and aliases, in place of any command there. */
    public void register(Command command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    /** Runs a command line as the sender types it, without the slash. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.strip().split(" +");
        Command command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException failure) {
            getLogger().log(Level.SEVERE, "Command " + line + " failed", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The suggestions for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Command command = getCommand(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Loads the plug-in described by the plugin.yml that the class loader holds, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot create " + description.get("main"), failure);
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, entry) ->
                register(new PluginCommand(command, entry == null ? List.of() : (List<String>) entry.getOrDefault("aliases", List.of()), plugin)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, entry) ->
                permissionDefaults.put(permission, String.valueOf(entry == null ? "op" : entry.getOrDefault("default", "op"))));
        enable(plugin, (String) description.get("name"));
        return plugin;
    }

    /** Enables a plug-in under a name, with its data folder in plugins/; a failing enable disables it again. */
    public void enable(JavaPlugin plugin, String name) {
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugins.addPlugin(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, failure);
            disable(plugin);
        }
    }

    public void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        scheduler.cancelTasks(plugin);
        plugins.unregister(plugin);
    }

    /** Disables every plug-in, the last enabled first. */
    public void shutdown() {
        List<Plugin> enabled = new ArrayList<>(plugins.getPlugins());
        Collections.reverse(enabled);
        for (Plugin plugin : enabled) if (plugin instanceof JavaPlugin java) disable(java);
    }
}
