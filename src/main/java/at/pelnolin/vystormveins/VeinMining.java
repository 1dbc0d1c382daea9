/*
 * Selects an ore vein by a breadth-first flood fill from a broken block through a block lookup,
 * bounded by a per-axis reach, the world height range and a block limit. It also stores each
 * player's on/off choice in their persistent data, and reads the vein-mining config into an
 * immutable Options record.
 */
package at.pelnolin.vystormveins;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Selects a whole ore vein from one broken ore: a flood fill over neighbours
 * of the same ore family. The fill works on a block lookup, so it needs no
 * world itself.
 */
final class VeinMining {

   /** Largest distance per axis from the broken block. */
   static final int REACH = 16;

   /**
    * Stored only while vein mining is off; its absence means on.
    */
   private static final NamespacedKey DISABLED = new NamespacedKey("vystormveins", "vein-mining-disabled");

   /** Six neighbours first, then edges and corners: the breadth-first order. */
   private static final int[][] NEIGHBOURS;

   static {
      // Offsets are grouped by Manhattan distance: ring 1 gives the 6 faces, ring 2 the 12 edges
      // and ring 3 the 8 corners, 26 in all, so face neighbours are always tried first.
      List<int[]> around = new ArrayList<>();
      for (int ring = 1; ring <= 3; ring++) {
         for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
               for (int dz = -1; dz <= 1; dz++) {
                  if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == ring) {
                     around.add(new int[] {dx, dy, dz});
                  }
               }
            }
         }
      }
      NEIGHBOURS = around.toArray(int[][]::new);
   }

   /** On unless the player turned vein mining off. */
   static boolean playerEnabled(Player player) {
      // A missing key reads as 0, which means enabled.
      return player.getPersistentDataContainer().getOrDefault(DISABLED, PersistentDataType.BYTE, (byte) 0) == 0;
   }

   /**
    * Flips the stored choice and returns the new state; enabling removes the key rather than
    * storing 0.
    */
   static boolean toggle(Player player) {
      boolean enabled = !playerEnabled(player);
      if (enabled) {
         player.getPersistentDataContainer().remove(DISABLED);
      } else {
         player.getPersistentDataContainer().set(DISABLED, PersistentDataType.BYTE, (byte) 1);
      }
      return enabled;
   }

   /** Settings read from the vein-mining config section. */
   record Options(boolean enabled, boolean sneak, int maxBlocks, boolean respectRegrowth, boolean protectTool,
                  Set<String> excluded, boolean collectDrops) {

      static final Options DEFAULTS = new Options(false, true, 32, true, true, Set.of(), true);

      Options {
         // Copied into an immutable set, so later changes to the passed set do not reach the
         // options.
         excluded = Set.copyOf(excluded);
      }

      static Options read(ConfigurationSection config) {
         // Missing keys fall back to DEFAULTS; max-blocks is clamped to 1..128, so 0 becomes 1 and
         // 500 becomes 128.
         return new Options(
               config.getBoolean("vein-mining.enabled", DEFAULTS.enabled),
               config.getBoolean("vein-mining.sneak", DEFAULTS.sneak),
               Math.clamp(config.getInt("vein-mining.max-blocks", DEFAULTS.maxBlocks), 1, 128),
               config.getBoolean("vein-mining.respect-regrowth", DEFAULTS.respectRegrowth),
               config.getBoolean("vein-mining.protect-tool", DEFAULTS.protectTool),
               Prospecting.Options.families("vein-mining.excluded-ores",
                     config.getStringList("vein-mining.excluded-ores")),
               config.getBoolean("vein-mining.collect-drops", DEFAULTS.collectDrops));
      }
   }

   private VeinMining() {
   }

   /**
    * The vein around one broken block, without the block itself. Empty when
    * there is no family, max is not positive, or no neighbour matches.
    */
   static List<int[]> collect(Prospecting.Lookup lookup, int ox, int oy, int oz,
         String family, Set<String> extraOres, int max, int minY, int maxY) {
      List<int[]> result = new ArrayList<>();
      // No family or a zero or negative limit gives an empty vein.
      if (family == null || max <= 0) {
         return result;
      }
      Set<Long> seen = new HashSet<>();
      // Offsets are kept relative to the origin; the origin counts as seen from the start, so it
      // is never added to the result.
      seen.add(pack(0, 0, 0));
      ArrayDeque<int[]> queue = new ArrayDeque<>();
      queue.add(new int[] {ox, oy, oz});
      // Stops as soon as the result reaches max, even with cells still queued.
      while (!queue.isEmpty() && result.size() < max) {
         int[] cell = queue.remove();
         for (int[] d : NEIGHBOURS) {
            int x = cell[0] + d[0];
            int y = cell[1] + d[1];
            int z = cell[2] + d[2];
            // Skips cells beyond REACH on any axis or outside minY (inclusive) to maxY
            // (exclusive); seen.add marks a cell the first time, so each position is looked up at
            // most once, even when it does not match.
            if (Math.abs(x - ox) > REACH || Math.abs(y - oy) > REACH || Math.abs(z - oz) > REACH
                  || y < minY || y >= maxY || !seen.add(pack(x - ox, y - oy, z - oz))) {
               continue;
            }
            // Only matching cells are queued, so the fill spreads through the vein and not through
            // the surrounding rock.
            if (family.equals(Prospecting.family(lookup.material(x, y, z), extraOres))) {
               int[] found = {x, y, z};
               result.add(found);
               queue.add(found);
               // Leaves the neighbour loop once the limit is met, so the result never exceeds max;
               // for example, max 32 on a larger vein ends with exactly 32 positions.
               if (result.size() >= max) {
                  break;
               }
            }
         }
      }
      return result;
   }

   // Relative offsets fit into a long for the visited set, offset into 8 bits.
   private static long pack(int dx, int dy, int dz) {
      // With REACH 16, each offset plus 64 lies in 48..80, within 8 bits, so the three fields
      // never overlap; for example, (1, -2, 0) packs to 65 << 16 | 62 << 8 | 64.
      return ((long) (dx + 64) << 16) | ((long) (dy + 64) << 8) | (dz + 64);
   }

   /** True once the tool has at most one use left. */
   static boolean toolAtLimit(int damage, int maxDurability) {
      // Counts remaining uses: with maxDurability 250, damage 249 leaves 1 and stops, while damage
      // 248 leaves 2 and goes on; a max of 0 never stops.
      return maxDurability > 0 && maxDurability - damage <= 1;
   }
}
