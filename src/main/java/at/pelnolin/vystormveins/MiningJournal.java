/*
 * Counts, per player, the ore blocks of each family broken at a spot not seen before, and reports
 * tier and collection progress. Each chunk's persistent data marks spots already seen. Placed ore
 * and ore moved by pistons is marked, so breaking it earns no credit. A survival break with the
 * preferred tool is only queued, and one task on the next tick runs every queued check. A check
 * credits only if the event was not cancelled and the block changed.
 */
package at.pelnolin.vystormveins;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Personal mining tallies per ore family. */
final class MiningJournal {
  /**
   * A family's index here is its slot in the stored count array, so this order must stay fixed.
   */
  static final List<String> FAMILIES =
      List.of(
          "coal",
          "iron",
          "copper",
          "gold",
          "redstone",
          "lapis",
          "diamond",
          "emerald",
          "nether_quartz",
          "ancient_debris");
  /**
   * Tier is how many goals a count has reached: 20 reaches 1 and 16, giving tier 2 with 64 next.
   */
  static final long[] GOALS = {1, 16, 64, 256};
  /**
   * Caps the per-chunk position list; reaching the cap flags the chunk as full.
   */
  static final int MAX_POSITIONS = 4096;
  private static final NamespacedKey COUNTS = new NamespacedKey("vystormveins", "journal_counts");
  private static final NamespacedKey SEEN = new NamespacedKey("vystormveins", "journal_positions");
  private static final NamespacedKey FULL = new NamespacedKey("vystormveins", "journal_full");
  private final VeinsPlugin plugin;
  private final Map<Position, Runnable> pending = new LinkedHashMap<>();

  private record Position(UUID world, int x, int y, int z) {}

  MiningJournal(VeinsPlugin plugin) {
    this.plugin = plugin;
  }

  static String family(Material material) {
    var family = Prospecting.family(material.getKey().toString(), Set.of());
    // Nether gold ore counts toward gold; families outside FAMILIES give null.
    if ("nether_gold".equals(family)) family = "gold";
    return family != null && FAMILIES.contains(family) ? family : null;
  }

  static long[] counts(PersistentDataContainer data) {
    long[] stored = data.get(COUNTS, PersistentDataType.LONG_ARRAY);
    var counts = new long[FAMILIES.size()];
    // A shorter stored array leaves the rest at zero, a longer one is cut off, and negative
    // entries read as zero.
    if (stored != null)
      for (int index = 0; index < Math.min(stored.length, counts.length); index++)
        counts[index] = Math.max(0, stored[index]);
    return counts;
  }

  static long total(long[] counts) {
    long total = 0;
    for (long count : counts)
      total = count > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + Math.max(0, count);
    return total;
  }

  static int tier(long count) {
    int tier = 0;
    for (long goal : GOALS) if (count >= goal) tier++;
    return tier;
  }

  static int discovered(long[] counts) {
    int discovered = 0;
    for (long count : counts) if (count > 0) discovered++;
    return discovered;
  }

  static int collectionTier(int discovered) {
    return discovered >= 10 ? 3 : discovered >= 6 ? 2 : discovered >= 3 ? 1 : 0;
  }

  /** Packs a block's height and chunk-local x and z into one int. */
  static int coordinate(Block block) {
    // Example: y = 12, x = 33, z = -1 gives 3072 | 16 | 15 = 3103; the low eight bits hold x and z
    // within the chunk.
    return block.getY() << 8 | (block.getX() & 15) << 4 | (block.getZ() & 15);
  }

  static boolean mark(PersistentDataContainer data, int position) {
    // Returns true only when the position is newly added. A full chunk, a repeat, or a list
    // already at MAX_POSITIONS returns false, and the last of these also sets FULL.
    if (data.has(FULL, PersistentDataType.BYTE)) return false;
    var seen = data.getOrDefault(SEEN, PersistentDataType.INTEGER_ARRAY, new int[0]);
    for (int value : seen) if (value == position) return false;
    if (seen.length >= MAX_POSITIONS) {
      data.set(FULL, PersistentDataType.BYTE, (byte) 1);
      return false;
    }
    var expanded = Arrays.copyOf(seen, seen.length + 1);
    expanded[seen.length] = position;
    data.set(SEEN, PersistentDataType.INTEGER_ARRAY, expanded);
    return true;
  }

  static boolean seen(PersistentDataContainer data, int position) {
    // A full chunk counts every spot as seen; otherwise a spot is seen if the discovery mark or
    // the stored position list has it.
    if (data.has(FULL, PersistentDataType.BYTE) || ChunkMarks.has(data, "discovery", position))
      return true;
    for (int value :
        data.getOrDefault(SEEN, PersistentDataType.INTEGER_ARRAY, new int[0])) if (value == position) return true;
    return false;
  }

  void handleBlockEvents(EventOrder order) {
    order.handle(BlockPlaceEvent.class, EventOrder.Stage.OBSERVE, this::placed);
    order.handle(BlockBreakEvent.class, EventOrder.Stage.OBSERVE, this::broken);
  }

  public void placed(BlockPlaceEvent event) {
    // Marking placed ore makes a later break of it read as seen, so it credits nothing.
    if (family(event.getBlockPlaced().getType()) != null) markBlock(event.getBlockPlaced());
  }

  private void markBlock(Block block) {
    // The isChunkLoaded check means marking never asks for a chunk that is not loaded.
    if (block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4))
      ChunkMarks.set(block.getChunk().getPersistentDataContainer(), "discovery", coordinate(block), true);
  }

  void handleSharedEvents(EventOrder order) {
    order.handle(BlockPistonExtendEvent.class, EventOrder.Stage.OBSERVE, this::extended);
    order.handle(BlockPistonRetractEvent.class, EventOrder.Stage.OBSERVE, this::retracted);
  }

  public void extended(BlockPistonExtendEvent event) {
    moved(event.getBlocks(), event.getDirection());
  }

  public void retracted(BlockPistonRetractEvent event) {
    moved(event.getBlocks(), event.getDirection());
  }

  private void moved(List<Block> blocks, BlockFace direction) {
    for (var block : blocks)
      if (family(block.getType()) != null) {
        markBlock(block);
        // Both the block's spot and the spot one step along the push or pull are marked, since the
        // moved ore ends up at the latter.
        markBlock(block.getRelative(direction));
      }
  }

  public void broken(BlockBreakEvent event) {
    var player = event.getPlayer();
    var block = event.getBlock();
    var family = family(block.getType());
    if (!VeinsPlugin.enabled(plugin, Feature.JOURNAL)) return;
    if (family == null
        || player.getGameMode() != GameMode.SURVIVAL
        || !player.hasPermission("vystormveins.journal")) return;
    if (block.getChunk().getPersistentDataContainer().has(FULL, PersistentDataType.BYTE)) {
      plugin.sayBar(player, "journal-full");
      return;
    }
    if (seen(block.getChunk().getPersistentDataContainer(), coordinate(block))) return;
    if (!block.isPreferredTool(player.getInventory().getItemInMainHand())) return;
    var original = block.getType();
    var position =
        new Position(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    // Only the first check queued in a tick schedules the task, and later breaks join the same
    // batch. putIfAbsent keeps the first check for a repeated spot.
    boolean schedule = pending.isEmpty();
    pending.putIfAbsent(
        position,
        () -> {
          // This runs a tick later, after other handlers have decided. A cancelled break, an
          // offline or non-survival player, an unloaded chunk or an unchanged block type earns
          // nothing.
          if (event.isCancelled()
              || !player.isOnline()
              || player.getGameMode() != GameMode.SURVIVAL
              || !block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
              || block.getType() == original) return;
          // The spot may have been marked between the break and this tick, so it is checked again.
          if (seen(block.getChunk().getPersistentDataContainer(), coordinate(block))) return;
          markBlock(block);
          credit(player, family);
        });
    if (schedule)
      plugin
          .getServer()
          .getScheduler()
          .runTask(
              plugin,
              () -> {
                // The batch is copied and cleared before it runs, so pending is empty again and a
                // break during these checks schedules a fresh task.
                var checks = List.copyOf(pending.values());
                pending.clear();
                checks.forEach(Runnable::run);
              });
  }

  void credit(Player player, String family) {
    int index = FAMILIES.indexOf(family);
    if (index < 0) return;
    var counts = counts(player.getPersistentDataContainer());
    long before = counts[index];
    int beforeCollection = collectionTier(discovered(counts));
    counts[index] = before == Long.MAX_VALUE ? before : before + 1;
    player.getPersistentDataContainer().set(COUNTS, PersistentDataType.LONG_ARRAY, counts);
    plugin.journalChanged(player, counts);
    // A step from 15 to 16 moves tier 1 to 2 and announces the unlock with count 16 and tier 2.
    if (tier(counts[index]) > tier(before))
      plugin.say(
          player,
          "journal-unlocked",
          plugin.oreName(player, family),
          counts[index],
          tier(counts[index]));
    // The collection tier is compared with its value before this increment, so the first break of
    // a new family can announce a new tier.
    if (collectionTier(discovered(counts)) > beforeCollection)
      plugin.say(player, "journal-collection", discovered(counts), FAMILIES.size());
  }

  void show(CommandSender sender) {
    show(sender, false);
  }

  void show(CommandSender sender, boolean full) {
    if (!sender.hasPermission("vystormveins.journal")) {
      plugin.say(sender, "denied");
      return;
    }
    if (!(sender instanceof Player player)) {
      plugin.say(sender, "player-only");
      return;
    }
    var counts = counts(player.getPersistentDataContainer());
    long total = 0;
    for (long count : counts) total = count > Long.MAX_VALUE - total ? Long.MAX_VALUE : total + count;
    plugin.say(player, "journal-header", total, discovered(counts), FAMILIES.size());
    int nextFamily = -1;
    long shortest = Long.MAX_VALUE;
    // The short view picks one family: among started, unfinished ones, the one with the fewest
    // blocks to its next goal, ties going to the earlier index. Iron at 10 (6 left) loses to coal
    // at 60 (4 left).
    if (!full)
      for (int index = 0; index < counts.length; index++) {
        int tier = tier(counts[index]);
        if (counts[index] == 0 || tier == GOALS.length) continue;
        long left = GOALS[tier] - counts[index];
        if (left < shortest) {
          shortest = left;
          nextFamily = index;
        }
      }
    for (int index = 0; index < counts.length; index++)
      if (full || index == nextFamily) {
        int tier = tier(counts[index]);
        String next =
            tier == GOALS.length
                ? plugin.word(player, "journal-complete")
                : Long.toString(GOALS[tier]);
        plugin.say(
            player,
            "journal-line",
            plugin.oreName(player, FAMILIES.get(index)),
            counts[index],
            tier,
            GOALS.length,
            next);
      }
    plugin.say(player, "journal-goals", collectionTier(discovered(counts)));
    plugin.say(player, full ? "journal-rules" : "journal-more");
  }
}
