/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.compat;

import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class Compat {
    /** Inventory views across server versions. */
    public static final class Inventories {
        public Inventory top(InventoryView view) { return view == null ? null : view.getTopInventory(); }
    }

    /** What the server's clients can show. */
    public static final class ServerInfo {
        private final Server server;

        ServerInfo(Server server) { this.server = server; }

        public boolean hasDialogs() { return server.hasDialogs(); }
    }

    private final PlatformCompatInterface platform = new PlatformCompatInterface();
    private final Inventories inventory = new Inventories();
    private final ServerInfo server;

    public Compat(Server server) { this.server = new ServerInfo(server); }

    public PlatformCompatInterface platform() { return platform; }

    public Inventories inventory() { return inventory; }

    public ServerInfo server() { return server; }
}
