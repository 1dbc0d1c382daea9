/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The placeholders and rankings of one name, such as "veins". */
public final class PlaceholderNamespace {
    private final Plugin owner;
    private final String name;
    private final Map<String, PlaceholderValue> values = new LinkedHashMap<>();
    private final Map<String, Map.Entry<RankingInfo, RankingSource>> rankings = new LinkedHashMap<>();

    PlaceholderNamespace(Plugin owner, String name) { this.owner = owner; this.name = name; }

    public synchronized PlaceholderNamespace add(PlaceholderValue value) { values.put(value.id(), value); return this; }

    public PlaceholderNamespace player(String id, String description, Function<Player, Object> value) {
        return add(new PlaceholderValue(id, PlaceholderValue.Scope.PLAYER, value).description(description));
    }

    public PlaceholderNamespace value(String id, String description, Function<Player, Object> value) {
        return add(new PlaceholderValue(id, PlaceholderValue.Scope.VIEWER, value).description(description));
    }

    public synchronized PlaceholderNamespace ranking(String id, RankingInfo info, RankingSource source) {
        rankings.put(id, Map.entry(info, source));
        return this;
    }

    public synchronized void removeRanking(String id) { rankings.remove(id); }

    public synchronized List<String> ids() { return List.copyOf(values.keySet()); }

    /** The placeholder's value for the player, or null for an unknown id. */
    public String resolve(Player player, String id) {
        PlaceholderValue value;
        synchronized (this) { value = values.get(id); }
        return value == null ? null : value.resolve(player);
    }

    /** The top rows of a ranking, or null while it is not registered. */
    public List<RankingSource.Row> ranking(String id, int limit) {
        Map.Entry<RankingInfo, RankingSource> ranking;
        synchronized (this) { ranking = rankings.get(id); }
        return ranking == null ? null : ranking.getValue().top(limit);
    }
}
