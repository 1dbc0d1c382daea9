/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The admin modules by plug-in, and the update checks (recorded, nothing is fetched). */
public final class Admin {
    /** Update checks: the resource id each plug-in gave; no network is used. */
    public static final class Updates {
        private final Map<String, Integer> spigot = new LinkedHashMap<>();

        public synchronized void spigot(Plugin plugin, int resource) { spigot.put(plugin.getName(), resource); }

        public synchronized Integer resource(Plugin plugin) { return spigot.get(plugin.getName()); }
    }

    private final Map<String, AdminModule> modules = new LinkedHashMap<>();
    private final Updates updates = new Updates();

    public synchronized void register(Plugin plugin, AdminModule module) { modules.put(plugin.getName(), module); }

    public synchronized void unregister(Plugin plugin) { modules.remove(plugin.getName()); }

    public Updates updates() { return updates; }

    public synchronized List<AdminModule> modules() { return List.copyOf(modules.values()); }

    /** Runs the module's command for the player, when the player holds its permission. */
    public boolean run(Player player, String id) {
        AdminModule module;
        synchronized (this) { module = modules.values().stream().filter(m -> m.id().equals(id)).findFirst().orElse(null); }
        if (module == null || !player.hasPermission(module.permission())) return false;
        return player.performCommand(module.action());
    }
}
