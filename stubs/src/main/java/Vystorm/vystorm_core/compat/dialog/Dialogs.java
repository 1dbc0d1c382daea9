/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The dialog each player has open; the host presses its buttons or closes it. */
public final class Dialogs {
    private final Map<UUID, DialogRequest> open = new ConcurrentHashMap<>();

    public void open(Plugin plugin, Player player, DialogRequest request) { open.put(player.getUniqueId(), request); }

    public DialogRequest shown(Player player) { return open.get(player.getUniqueId()); }

    /** Presses a button: it acts only for a player the request accepts, and the dialog closes. */
    public boolean press(Player player, int button) {
        DialogRequest request = open.get(player.getUniqueId());
        if (request == null || button < 0 || button >= request.buttons().size() || !request.canUse().test(player)) return false;
        open.remove(player.getUniqueId());
        request.buttons().get(button).action().accept(player, new DialogButton.Response(Map.of()));
        return true;
    }

    /** Closes the dialog without a button: its close action runs. */
    public void close(Player player) {
        DialogRequest request = open.remove(player.getUniqueId());
        if (request != null && request.onClose() != null) request.onClose().run();
    }
}
