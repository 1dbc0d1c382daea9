/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.lang;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public final class Langs {
    private final Map<String, Lang> registered = new HashMap<>();

    public synchronized Lang register(JavaPlugin plugin) {
        return registered.computeIfAbsent(plugin.getName(), name -> new Lang(plugin));
    }
}
