/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.schedule;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Hands out task groups; a name that is still open gives the same group again. */
public class TaskGroupInterface {
    private final Map<String, TaskGroup> groups = new HashMap<>();

    public synchronized TaskGroup of(Plugin plugin, String name) {
        String key = plugin.getName() + ":" + name;
        TaskGroup group = groups.get(key);
        if (group == null || group.closed()) {
            group = new TaskGroup(plugin, name);
            groups.put(key, group);
        }
        return group;
    }
}
