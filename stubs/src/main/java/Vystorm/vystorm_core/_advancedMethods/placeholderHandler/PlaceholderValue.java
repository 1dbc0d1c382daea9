/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** One placeholder: for the player it is asked about, for the viewer, or the same for everyone. */
public final class PlaceholderValue {
    public enum Scope { PLAYER, VIEWER, GLOBAL }

    private final String id;
    private final Scope scope;
    private final Function<Player, Object> value;
    private String description;
    private boolean asyncSafe;
    private int cacheTicks;
    private long cachedAt;
    private boolean hasCache;
    private Object cached;

    PlaceholderValue(String id, Scope scope, Function<Player, Object> value) { this.id = id; this.scope = scope; this.value = value; }

    public static PlaceholderValue global(String id, Supplier<Object> value) {
        return new PlaceholderValue(id, Scope.GLOBAL, ignored -> value.get());
    }

    public PlaceholderValue asyncSafe() { asyncSafe = true; return this; }

    public PlaceholderValue cacheTicks(int ticks) { cacheTicks = ticks; return this; }

    public PlaceholderValue description(String description) { this.description = description; return this; }

    public String id() { return id; }

    /** The value as text for the player; a global value is kept for its cache ticks. */
    synchronized String resolve(Player player) {
        long now = Bukkit.getServer() == null ? 0 : Bukkit.getServer().getScheduler().currentTick();
        if (hasCache && cacheTicks > 0 && scope == Scope.GLOBAL && now - cachedAt < cacheTicks) return String.valueOf(cached);
        Object result = value.apply(player);
        cached = result;
        cachedAt = now;
        hasCache = true;
        return String.valueOf(result);
    }
}
