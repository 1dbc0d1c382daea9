/*
 * Pure helpers behind a chunk ore map shown as a 9 by 5 grid. tally counts one chunk's ore
 * families in a height band, and Tile holds the result busiest first. offset turns grid slots into
 * chunk offsets from the centre, and cycle, amount and icon drive the filter and item display.
 * Nothing here touches the server, so a chunk is read only through a Prospecting.Lookup.
 */
package at.pelnolin.vystormveins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Server-free helpers for the ore map: chunk tallies, grid offsets, filter cycling and icons.
 */
final class OreMap {
  /** Grid size of the map and the index of its centre slot. */
  static final int COLUMNS = 9, ROWS = 5, CENTRE = COLUMNS * ROWS / 2;

  /** Map settings read from the ore-map section, with clamped depth and cooldown. */
  record Options(boolean enabled, int depth, long cooldownMillis) {
    static final Options DEFAULTS = new Options(false, 8, 30_000);

    static Options read(ConfigurationSection config) {
      // Depth is clamped to 1..32 and the cooldown to 0..3600 seconds before it becomes
      // milliseconds, so a setting of 7200 yields 3,600,000.
      return new Options(
          config.getBoolean("ore-map.enabled", DEFAULTS.enabled),
          Math.clamp(config.getInt("ore-map.depth", DEFAULTS.depth), 1, 32),
          Math.clamp(config.getLong("ore-map.cooldown-seconds", DEFAULTS.cooldownMillis / 1000), 0, 3600)
              * 1000);
    }
  }

  /** One chunk of the map: its ore counts, whether it was loaded and whether it is restricted. */
  record Tile(int chunkX, int chunkZ, boolean loaded, Map<String, Integer> ores,
      boolean restricted) {
    Tile(int chunkX, int chunkZ, boolean loaded, Map<String, Integer> ores) {
      this(chunkX, chunkZ, loaded, ores, false);
    }

    Tile {
      // Copying into a LinkedHashMap keeps the given order, busiest first when it comes from
      // tally, and the map cannot be changed afterwards.
      ores = Collections.unmodifiableMap(new LinkedHashMap<>(ores));
    }

    /** How many of a family this chunk holds; {@code null} sums all families. */
    int count(String ore) {
      return ore == null
          ? ores.values().stream().mapToInt(Integer::intValue).sum()
          : ores.getOrDefault(ore, 0);
    }

    /** The family this tile shows under a filter, or {@code null} for an empty tile. */
    String shown(String filter) {
      if (filter != null) return ores.containsKey(filter) ? filter : null;
      // Without a filter the first family is shown, which for a tallied tile is the busiest.
      return ores.isEmpty() ? null : ores.keySet().iterator().next();
    }
  }

  private OreMap() {}

  /** Slot index to chunk offset: the centre slot maps to offset zero. */
  static int[] offset(int slot) {
    // CENTRE is 45 / 2 = 22, which maps to (0, 0); slot 0 maps to (-4, -2) and slot 44 to (4, 2).
    return new int[] {slot % COLUMNS - COLUMNS / 2, slot / COLUMNS - ROWS / 2};
  }

  /**
   * Tally one chunk's ore families over a Y range, clamped to the dimension, busiest first
   * (ties in family name order).
   */
  static Map<String, Integer> tally(
      Prospecting.Lookup chunk, int fromY, int toY, int minY, int maxY, Set<String> extraOres,
      Set<String> hidden) {
    var counts = new HashMap<String, Integer>();
    // maxY is exclusive: fromY -100 and toY 400 in a world from -64 to 320 scan -64 through 319,
    // and a fromY above toY scans nothing.
    for (int y = Math.max(fromY, minY); y <= Math.min(toY, maxY - 1); y++)
      for (int x = 0; x < 16; x++)
        for (int z = 0; z < 16; z++) {
          var ore = Prospecting.family(chunk.material(x, y, z), extraOres);
          // Hidden families are left out of the tally.
          if (ore != null && !hidden.contains(ore)) counts.merge(ore, 1, Integer::sum);
        }
    var sorted = new ArrayList<>(counts.entrySet());
    // Highest count comes first, then family name, so equal counts always come out in the same
    // order.
    sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
    var ordered = new LinkedHashMap<String, Integer>();
    for (var e : sorted) ordered.put(e.getKey(), e.getValue());
    return ordered;
  }

  /** Every family the tiles name, sorted. */
  static List<String> families(Collection<Tile> tiles) {
    var set = new TreeSet<String>();
    for (var tile : tiles) set.addAll(tile.ores().keySet());
    return List.copyOf(set);
  }

  /** Steps through {@code null} (no filter) and the families, wrapping around. */
  static String cycle(List<String> families, String current, int step) {
    var all = new ArrayList<String>();
    // null sits at index 0 as the no-filter entry, and an unknown current starts from it too.
    all.add(null);
    all.addAll(families);
    int index = all.indexOf(current);
    // floorMod wraps both ways: with coal and iron, iron plus one returns null, and null minus one
    // returns iron.
    return all.get(Math.floorMod((index < 0 ? 0 : index) + step, all.size()));
  }

  /** Clamps a count to an item amount of one to a single stack. */
  static int amount(int required) {
    // For example, 0 gives 1 and 100 gives 64.
    return Math.clamp(required, 1, 64);
  }

  /**
   * An item icon for a family; unknown materials, non-items and air fall back to stone.
   */
  static Material icon(String family) {
    return switch (family) {
      case "coal" -> Material.COAL;
      case "iron" -> Material.RAW_IRON;
      case "copper" -> Material.RAW_COPPER;
      case "gold" -> Material.RAW_GOLD;
      case "redstone" -> Material.REDSTONE;
      case "lapis" -> Material.LAPIS_LAZULI;
      case "diamond" -> Material.DIAMOND;
      case "emerald" -> Material.EMERALD;
      case "nether_gold" -> Material.GOLD_NUGGET;
      case "nether_quartz" -> Material.QUARTZ;
      case "ancient_debris" -> Material.ANCIENT_DEBRIS;
      default -> {
        var m = Material.matchMaterial(family);
        yield m != null && m.isItem() && !m.isAir() ? m : Material.STONE;
      }
    };
  }
}
