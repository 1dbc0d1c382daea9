/*
 * Keeps each player's highest known mined count and last seen name in memory, restored from and
 * saved to a plain State snapshot. update only ever raises a total, while reconcile can also lower
 * it. Any change sets a dirty flag, which saveIfDirty clears after handing a fresh snapshot to the
 * saver. top ranks players for display.
 */
package at.pelnolin.vystormveins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/** Persisted per-player mined totals; updates only ever raise a total. */
final class MinedTotals {
    /** Serialized state, keyed by UUID string. */
    static final class State {
        Map<String, Entry> players = new HashMap<>();
    }

    static final class Entry {
        String name;
        long mined;
    }

    record Standing(UUID player, String name, long mined) {}

    private final Map<UUID, Entry> players = new HashMap<>();
    private final Consumer<State> saver;
    private boolean dirty;

    MinedTotals(Consumer<State> saver) {
        this.saver = saver;
    }

    static MinedTotals of(State state, Consumer<State> saver) {
        MinedTotals totals = new MinedTotals(saver);
        // Restoring never marks the totals dirty. Null entries are skipped, and negative totals
        // are read as zero.
        if (state != null && state.players != null) {
            state.players.forEach((key, entry) -> {
                if (entry == null)
                    return;
                UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException malformed) {
                    return; // skip entries whose key is not a UUID
                }
                Entry copy = new Entry();
                copy.name = entry.name;
                copy.mined = Math.max(0, entry.mined);
                totals.players.put(id, copy);
            });
        }
        return totals;
    }

    void update(UUID player, String name, long total) {
        if (player == null)
            return;
        Entry entry = players.get(player);
        if (entry == null) {
            // A player without an entry is added only once their total is positive. update(id,
            // name, 0) for a new player stores nothing, not even the name.
            if (total <= 0)
                return;
            entry = new Entry();
            players.put(player, entry);
            dirty = true;
        }
        // A null name never clears a stored one.
        if (name != null && !name.equals(entry.name)) {
            entry.name = name;
            dirty = true;
        }
        // Totals only rise: with 50 stored, 30 is ignored and 70 replaces it.
        if (total > entry.mined) {
            entry.mined = total;
            dirty = true;
        }
    }

    /** Sets a player's total exactly, lowering it if needed. */
    void reconcile(UUID player, String name, long total) {
        // update runs first to create the entry and refresh the name. With 50 stored, reconcile to
        // 30 leaves 50 after update and then sets 30. A new player with a total of zero or less
        // still gets no entry.
        update(player, name, total);
        Entry entry = players.get(player);
        if (entry != null && entry.mined != total) {
            entry.mined = total;
            dirty = true;
        }
    }

    long mined(UUID player) {
        Entry entry = players.get(player);
        return entry == null ? 0 : entry.mined;
    }

    List<Standing> top(int limit) {
        List<Standing> standings = new ArrayList<>();
        players.forEach((id, entry) -> {
            // Zero totals are left out. A missing name falls back to the first eight characters of
            // the UUID string.
            if (entry.mined > 0)
                standings.add(new Standing(id,
                        entry.name == null ? id.toString().substring(0, 8) : entry.name,
                        entry.mined));
        });
        // Highest total first, with ties broken by name, ignoring case.
        standings.sort(Comparator.comparingLong(Standing::mined).reversed()
                .thenComparing(Standing::name, String.CASE_INSENSITIVE_ORDER));
        // Within the limit the sorted list itself is returned; otherwise an unmodifiable copy of
        // the first limit entries.
        return standings.size() <= limit ? standings : List.copyOf(standings.subList(0, limit));
    }

    State state() {
        State state = new State();
        players.forEach((id, entry) -> {
            // Entries are copied, so the snapshot handed to the saver shares no objects with the
            // live map.
            Entry copy = new Entry();
            copy.name = entry.name;
            copy.mined = entry.mined;
            state.players.put(id.toString(), copy);
        });
        return state;
    }

    boolean dirty() {
        return dirty;
    }

    void saveIfDirty() {
        if (!dirty)
            return;
        saver.accept(state());
        // Cleared only after the saver returns; if the saver throws, the totals stay dirty for the
        // next attempt.
        dirty = false;
    }
}
