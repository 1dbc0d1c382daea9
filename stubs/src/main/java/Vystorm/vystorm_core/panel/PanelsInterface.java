/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Each plug-in's panels. */
public class PanelsInterface {
    private final Server server;
    private final Map<String, Panels> panels = new HashMap<>();

    public PanelsInterface(Server server) { this.server = server; }

    public synchronized Panels of(Plugin plugin) { return panels.computeIfAbsent(plugin.getName(), name -> new Panels(server)); }
}
