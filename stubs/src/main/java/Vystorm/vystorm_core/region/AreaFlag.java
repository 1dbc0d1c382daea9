/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** One registered flag; it is denied inside the areas that deny its id. */
public final class AreaFlag {
    /** Whether the flag is about players acting or about the world itself. */
    public enum Kind { PLAYER, WORLD }

    private final Areas areas;
    private final String id;
    private final Kind kind;
    private final String label;
    private final String description;

    AreaFlag(Areas areas, String id, Kind kind, String label, String description) {
        this.areas = areas; this.id = id; this.kind = kind; this.label = label; this.description = description;
    }

    public boolean allowed(Location at) { return !areas.denies(id, at); }

    public boolean allowed(Player player, Location at) { return allowed(at); }

    /** As allowed, and tells a denied player which flag stopped them. */
    public boolean allowedOrTell(Player player, Location at) {
        boolean allowed = allowed(player, at);
        if (!allowed) player.sendMessage("This area denies " + (label == null ? id : label) + ".");
        return allowed;
    }
}
