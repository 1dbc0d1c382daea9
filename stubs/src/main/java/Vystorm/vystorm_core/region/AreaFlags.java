/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.region;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** The registry of area flags, one per id. */
public final class AreaFlags {
    private final Areas areas;
    private final Map<String, AreaFlag> flags = new LinkedHashMap<>();

    AreaFlags(Areas areas) { this.areas = areas; }

    public synchronized AreaFlag register(Plugin plugin, String id, AreaFlag.Kind kind, String label, String description) {
        AreaFlag flag = new AreaFlag(areas, id, kind, label, description);
        flags.put(id, flag);
        return flag;
    }
}
