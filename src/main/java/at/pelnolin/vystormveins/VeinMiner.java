/*
 * Extends a single ore break into a batch that breaks the connected vein through the player. guard
 * cancels breaks that would take a vein's last seed or a worn tool. broken collects the vein and
 * schedules mine for the next tick. mine breaks each block with player.breakBlock while the player
 * is in busy and collectAt, so those nested breaks never start new batches. While collectAt holds
 * the player, extraBroken and extraDrops gather the nested breaks' XP and items at the central
 * block.
 */
package at.pelnolin.vystormveins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Vector;

/** The mining itself: breaks the collected vein through player.breakBlock. */
final class VeinMiner implements Listener {
    private final VeinsPlugin plugin;

    /**
     * Players whose batch is running; eligible refuses them, which stops the nested breakBlock
     * events from starting another batch.
     */
    private final Set<UUID> busy = new HashSet<>();
    /** Drops are collected at the already broken central block. */
    private final Map<UUID, Location> collectAt = new HashMap<>();
    /**
     * XP summed from a batch's breaks, spawned as one orb when the batch ends.
     */
    private final Map<UUID, Integer> collectedXp = new HashMap<>();

    VeinMiner(VeinsPlugin plugin) {
        this.plugin = plugin;
    }

    void handleBlockEvents(EventOrder events) {
        events.handle(BlockBreakEvent.class, EventOrder.Stage.OBSERVE, this::broken);
        events.handle(BlockBreakEvent.class, EventOrder.Stage.FINISH, this::extraBroken);
    }

    /**
     * Decides whether this break starts a vein batch; the same check is used
     * by the guard and by the execution.
     */
    private boolean eligible(BlockBreakEvent event, boolean tell) {
        Player player = event.getPlayer();
        VeinMining.Options options = plugin.veinMining();
        // The busy check comes first, so nested batch breaks exit before any further lookups.
        if (options == null || !options.enabled() || busy.contains(player.getUniqueId())) return false;
        if (player.getGameMode() != GameMode.SURVIVAL) return false;
        if (options.sneak() && !player.isSneaking()) return false;
        if (!player.hasPermission("vystormveins.veinmine")) return false;
        if (!VeinMining.playerEnabled(player)) return false;
        Block origin = event.getBlock();
        Set<String> ores = plugin.depositOres();
        // A null family means the block is not one of the deposit ores.
        String family = Prospecting.family(origin.getType().getKey().toString(), ores);
        if (family == null || options.excluded().contains(family)) return false;
        if (!origin.isPreferredTool(player.getInventory().getItemInMainHand())) return false;
        // The area flag is checked last; tell lets broken notify the player, while guard passes
        // false and stays silent.
        return !plugin.denied(VeinsFlags.Key.VEIN_MINING, player, origin.getLocation(), tell);
    }

    /** Registers the guard that cancels breaks a vein batch must not take. */
    void handleGuard(EventOrder events) {
        events.handle(BlockBreakEvent.class, EventOrder.Stage.ADJUST, this::guard);
    }

    private void guard(BlockBreakEvent event) {
        if (!eligible(event, false)) return;
        Player player = event.getPlayer();
        VeinMining.Options options = plugin.veinMining();
        // Regrowth outweighs the tool protection: a vein's last seed must
        // never be broken, tool or not.
        if (options.respectRegrowth() && plugin.regrowth() != null
            && plugin.regrowth().lastSeed(event.getBlock())) {
            event.setCancelled(true);
            // Reports one held block, the one this break would have taken.
            plugin.say(player, "veinmine-regrowth", 1);
        } else if (options.protectTool() && worn(player.getInventory().getItemInMainHand())) {
            // The tool is at its limit and would break.
            event.setCancelled(true);
            plugin.say(player, "veinmine-tool", 0);
        } else {
            return;
        }
        // Both cancelling branches reach this message; a break that neither branch stops returns
        // earlier.
        plugin.say(player, "guard-override");
    }

    private boolean worn(ItemStack tool) {
        // Items without damageable meta, and unbreakable items, are never worn.
        if (!(tool.getItemMeta() instanceof Damageable damage)) return false;
        if (damage.isUnbreakable()) return false;
        // Prefers the item's own max-damage value and falls back to the material's durability.
        int max = damage.hasMaxDamage() ? damage.getMaxDamage()
            : tool.getType().getMaxDurability();
        return VeinMining.toolAtLimit(damage.getDamage(), max);
    }

    public void broken(BlockBreakEvent event) {
        if (!eligible(event, true)) return;
        Player player = event.getPlayer();
        VeinMining.Options options = plugin.veinMining();

        Block origin = event.getBlock();
        Set<String> ores = plugin.depositOres();
        String family = Prospecting.family(origin.getType().getKey().toString(), ores);
        World world = origin.getWorld();
        // The lookup answers null for positions in unloaded chunks, so collecting never loads
        // chunks. Asking for maxBlocks + 1 blocks lets mine reach its batch-limit check when the
        // vein is longer than one batch.
        List<int[]> vein = VeinMining.collect((x, y, z) -> world.isChunkLoaded(x >> 4, z >> 4)
                ? world.getBlockAt(x, y, z).getType().getKey().toString()
                : null,
            origin.getX(), origin.getY(), origin.getZ(), family, ores,
            options.maxBlocks() + 1, world.getMinHeight(), world.getMaxHeight());
        if (vein.isEmpty()) return;
        // The intro message is shown once per player; after it the feedback flag is stored.
        if (!VeinsPlugin.feedback(player, "introduced")) {
            plugin.say(player, "veinmine-intro", options.maxBlocks());
            plugin.setFeedback(player, "introduced", true);
        }

        // Centre of the origin block, where the batch's items and XP are gathered.
        Location dropAt = origin.getLocation().add(0.5, 0.5, 0.5);
        // One tick later: the central break above runs through vanilla and
        // drops normally.
        plugin.getServer().getScheduler().runTask(plugin, () ->
            mine(player, world, family, ores, vein, options, dropAt));
    }

    /** Collects the XP of breaks made during a batch to drop it at once. */
    public void extraBroken(BlockBreakEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Outside a batch the break keeps its own XP.
        if (!collectAt.containsKey(id)) return;
        int exp = event.getExpToDrop();
        if (exp > 0) {
            collectedXp.merge(id, exp, Integer::sum);
            // Zeroing the event's XP avoids a second drop; the sum is spawned in mine's finally
            // block.
            event.setExpToDrop(0);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extraDrops(BlockDropItemEvent event) {
        Location dropAt = collectAt.get(event.getPlayer().getUniqueId());
        // Drops in a world other than the batch's are left alone.
        if (dropAt == null || !dropAt.getWorld().equals(event.getBlock().getWorld())) return;
        for (Item drop : event.getItems()) {
            drop.teleport(dropAt);
            // The cleared velocity keeps the items from scattering after the teleport.
            drop.setVelocity(new Vector());
        }
    }

    private void mine(Player player, World world, String family, Set<String> ores,
                      List<int[]> vein, VeinMining.Options options, Location dropAt) {
        // A tick has passed, so the player, world, game mode and switches are checked again;
        // options itself stays the snapshot taken at the break.
        if (!player.isOnline() || !player.getWorld().equals(world)
            || player.getGameMode() != GameMode.SURVIVAL) return;
        if (plugin.veinMining() == null || !plugin.veinMining().enabled()) return;
        if (!player.hasPermission("vystormveins.veinmine")) return;
        if (!VeinMining.playerEnabled(player)) return;
        Regrowth regrowth = options.respectRegrowth() ? plugin.regrowth() : null;

        int mined = 0;
        int held = 0;
        boolean punished = false;
        MiningSafety.Hazard stopped = null;
        int[] stoppedAt = null;
        UUID id = player.getUniqueId();
        // busy must be set before the first breakBlock call, or each nested break would pass
        // eligible and schedule its own batch.
        busy.add(id);
        if (options.collectDrops()
            && world.isChunkLoaded(dropAt.getBlockX() >> 4, dropAt.getBlockZ() >> 4)) {
            // Drops are collected only when the origin's chunk is loaded.
            collectAt.put(id, dropAt);
        }
        try {
            for (int[] position : vein) {
                // An unloaded chunk ends the whole batch; the remaining positions are not visited.
                if (!world.isChunkLoaded(position[0] >> 4, position[2] >> 4)) break;
                Block block = world.getBlockAt(position[0], position[1], position[2]);
                // Positions that no longer hold the family, such as blocks broken since
                // collection, are skipped without ending the batch.
                if (!family.equals(Prospecting.family(block.getType().getKey().toString(), ores))) continue;
                // Re-check the area flag at every block of the batch.
                if (plugin.denied(VeinsFlags.Key.VEIN_MINING, player, block.getLocation(), false)) continue;
                ItemStack tool = player.getInventory().getItemInMainHand();
                if (!block.isPreferredTool(tool)) break; // tool left the hand mid-break
                if (options.protectTool() && worn(tool)) {
                    punished = true;
                    break; // the player's own break must not take the pick with it
                }
                // Held seeds are counted before the limit check, so they never use up the batch's
                // block budget.
                if (regrowth != null && regrowth.lastSeed(block)) {
                    held += 1;
                    continue; // the vein's last seeds stay in place
                }
                stopped = MiningSafety.check(MiningSafety.world(world),
                    position[0], position[1], position[2], world.getMaxHeight(),
                    plugin.miningSafety());
                if (stopped != null) {
                    stoppedAt = position;
                    break;
                }
                // The limit is tested only after a block passes every other check, so the message
                // appears only when a breakable block remains.
                if (mined >= options.maxBlocks()) {
                    // The rest of a longer vein is left for the next break.
                    plugin.sayBar(player, "batch-limit", mined);
                    break;
                }
                // Harvest, drop and tool damage entirely through vanilla.
                if (player.breakBlock(block)) mined += 1;
            }
        } finally {
            // The finally block clears the batch state even when a break throws, so the player
            // cannot stay stuck in busy.
            busy.remove(id);
            collectAt.remove(id);
            Integer xp = collectedXp.remove(id);
            if (xp != null && xp > 0) {
                world.spawn(dropAt, ExperienceOrb.class, orb -> orb.setExperience(xp));
            }
        }
        // Messages go out after cleanup; stoppedAt is set whenever stopped is, so its coordinates
        // are present.
        if (held > 0) plugin.say(player, "veinmine-regrowth", held);
        if (punished) plugin.say(player, "veinmine-tool", mined);
        if (stopped != null) {
            plugin.say(player, "safety-stopped", mined,
                plugin.word(player, "safety-" + stopped.name().toLowerCase(Locale.ROOT)),
                stoppedAt[0], stoppedAt[1], stoppedAt[2]);
        }
    }
}
