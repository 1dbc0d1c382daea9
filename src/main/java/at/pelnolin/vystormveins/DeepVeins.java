/*
 * Lets deep-vein core blocks break only when enough players are near, then pays each of them xp. A
 * block counts as a core when the options enable it, it lies in a configured world at or below
 * max-y, its material is a configured core, it was never placed, and CoreOrigins finds it
 * eligible. place marks placed blocks. At the ADJUST stage, mine cancels a short-handed break; at
 * the OBSERVE stage, mined checks again, pays out and clears marks. Static helpers build the
 * generation rule from config and migrate old defaults.
 */
package at.pelnolin.vystormveins;

import at.pelnolin.vystormveins.engine.VeinRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Deep veins: core blocks that only break when enough players stand nearby,
 * and reward each of them with xp.
 */
final class DeepVeins {

    static final String DEPOSIT = "deep-vein";

    private final VeinsPlugin plugin;
    /**
     * Replaced by apply, so later checks use the most recently read config.
     */
    private Options options;

    /**
     * Numeric fields are clamped while reading. cores holds namespaced material keys such as
     * minecraft:ancient_debris.
     */
    record Options(boolean enabled, Set<String> cores, int maxY,
                   int players, int radius, int xp) {

        /** Fails fast: an unknown core block is an error, not skipped. */
        static Options read(ConfigurationSection section) {
            Set<String> cores = new HashSet<>();
            Object raw = section.get("deep-veins.core-blocks");
            // A present value must be a list whose entries are all strings; anything else throws
            // with the raw value in the message.
            if (raw != null && (!(raw instanceof List<?> list)
                    || list.stream().anyMatch(entry -> !(entry instanceof String)))) {
                throw new IllegalArgumentException("deep-veins.core-blocks: expected a list of block names, got " + raw);
            }
            for (String name : section.getStringList("deep-veins.core-blocks")) {
                var material = Material.matchMaterial(name);
                // Legacy, air and non-block materials are rejected along with names that match
                // nothing.
                if (material == null || !material.isBlock() || material.isAir() || material.isLegacy()) {
                    throw new IllegalArgumentException("deep-veins.core-blocks: unknown core block " + name);
                }
                cores.add(material.getKey().toString());
            }
            // Clamping example: players 0 becomes 1, radius 100 becomes 48, and xp-per-block -5
            // becomes 0.
            return new Options(section.getBoolean("deep-veins.enabled", true), Set.copyOf(cores),
                    section.getInt("deep-veins.max-y", -40),
                    Math.clamp(section.getInt("deep-veins.players", 3), 1, 16),
                    Math.clamp(section.getInt("deep-veins.radius", 12), 2, 48),
                    Math.clamp(section.getInt("deep-veins.xp-per-block", 15), 0, 1000));
        }
    }

    /**
     * Adds the deep-vein rule from {@code deep-veins.vein}, unless deep veins are
     * off, a rule with that id already exists, or no host is configured.
     *
     * @param material maps a configured block name to the id used by the rules.
     */
    static void addRule(ConfigurationSection config,
            List<VeinRule> rules, UnaryOperator<String> material) {
        if (!config.getBoolean("deep-veins.enabled", true)) return;
        // A rule that already uses the deep-vein id takes precedence over this one.
        if (rules.stream().anyMatch(rule -> rule.id().equals(DEPOSIT))) return;
        var vein = config.getConfigurationSection("deep-veins.vein");
        if (vein == null) return;
        Set<String> hosts = new HashSet<>();
        // Hosts are mapped through material before the empty check, so they match the ids the
        // other rules use.
        for (String host : vein.getStringList("hosts")) hosts.add(material.apply(host));
        if (hosts.isEmpty()) return;
        // Unset values default to ore ancient_debris, y from -64 to -48, size 24 and chance 0.01.
        rules.add(new VeinRule(DEPOSIT, material.apply(vein.getString("ore", "minecraft:ancient_debris")),
                null, hosts, Set.of(),
                vein.getInt("min-y", -64), vein.getInt("max-y", -48),
                1, vein.getInt("size", 24), vein.getDouble("chance", 0.01)));
    }

    /**
     * Moves the old deep-vein defaults (size 48, chance 0.02) to 24 and 0.01;
     * returns whether it changed anything.
     */
    static boolean migrateDefaults(ConfigurationSection config) {
        // Both values must equal the old defaults. Missing keys read as -1 and leave the config
        // untouched, and the chance is compared within 1e-9 to absorb floating-point error.
        if (config.getInt("deep-veins.vein.size", -1) != 48
                || Math.abs(config.getDouble("deep-veins.vein.chance", -1) - 0.02) > 1e-9) return false;
        config.set("deep-veins.vein.size", 24);
        config.set("deep-veins.vein.chance", 0.01);
        return true;
    }

    /** How many players of the group are still missing; never negative. */
    static int missing(int nearby, int required) {
        // A negative nearby count counts as zero. With 3 required, 2 nearby leaves 1 missing and 5
        // nearby leaves 0.
        return Math.max(0, required - Math.max(0, nearby));
    }

    DeepVeins(VeinsPlugin plugin) {
        this.plugin = plugin;
        apply();
    }

    void apply() {
        options = Options.read(plugin.getConfig());
    }

    Options options() {
        return options;
    }

    private boolean core(Block block) {
        Settings settings = plugin.settings();
        // Short-circuiting lets the cheap option and position checks rule a block out before the
        // chunk data reads in ChunkMarks and CoreOrigins. A null settings object means no core.
        return options.enabled() && settings != null
                && settings.worlds().contains(block.getWorld().getName())
                && block.getY() <= options.maxY()
                && options.cores().contains(block.getType().getKey().toString())
                && !ChunkMarks.placed(block)
                && CoreOrigins.eligible(block);
    }

    void handleBlockEvents(EventOrder order) {
        // Breaks are handled twice: the ADJUST handler may cancel, and the OBSERVE handler pays
        // out.
        order.handle(BlockPlaceEvent.class, EventOrder.Stage.OBSERVE, this::place);
        order.handle(BlockBreakEvent.class, EventOrder.Stage.ADJUST, this::mine);
        order.handle(BlockBreakEvent.class, EventOrder.Stage.OBSERVE, this::mined);
    }

    /** Marks placed blocks, so a placed block never counts as a core. */
    public void place(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // A placed block drops its generated origin and joins the placed ledger.
        CoreOrigins.forget(block);
        ChunkMarks.placed(block, true);
        // Multi-block placements mark every block they replace.
        if (event instanceof BlockMultiPlaceEvent multi) {
            for (BlockState state : multi.getReplacedBlockStates()) {
                ChunkMarks.placed(state.getBlock(), true);
            }
        }
    }

    /** Cancels a core break while too few players stand nearby. */
    public void mine(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!core(block)) return;
        Player digger = event.getPlayer();
        // Creative players and players denied by the deep-veins flag break cores without the group
        // requirement.
        if (digger.getGameMode() == GameMode.CREATIVE
                || plugin.denied(VeinsFlags.Key.DEEP_VEINS, digger, block.getLocation(), true)) {
            return;
        }
        var team = team(block, digger);
        // The team always includes the digger. A lone miner counts as 1, so with the default of 3
        // players, 2 are missing.
        int missing = missing(team.size(), options.players());
        if (missing > 0) {
            event.setCancelled(true);
            plugin.sayBar(digger, "deep-needs", options.players(), team.size(), missing);
        }
    }

    /** Tells a player touching a core how many players it needs. */
    void contact(BlockDamageEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        if (!core(block) || player.getGameMode() == GameMode.CREATIVE
                || plugin.denied(VeinsFlags.Key.DEEP_VEINS, player, block.getLocation(), false)) return;
        int nearby = team(block, player).size();
        // The hint appears only while the team is short.
        if (nearby < options.players()) {
            plugin.sayBar(player, "core-contact", options.players(), options.radius(), nearby);
        }
    }

    /** The players near the block, always including the digger. */
    private List<Player> team(Block block, Player digger) {
        // Distance is measured from the block's centre.
        var team = nearby(block.getLocation().add(0.5, 0.5, 0.5));
        // The digger is added even when nearby left them out for being too far away, a spectator
        // or dead, so a lone digger always counts as one.
        if (!team.contains(digger)) team.add(digger);
        return team;
    }

    /** Rewards every team member for a core broken with enough players nearby. */
    public void mined(BlockBreakEvent event) {
        Block block = event.getBlock();
        // core is read before forget runs, because forget clears the recorded origin that
        // CoreOrigins.eligible needs in known chunks. Swapping the two lines would make every core
        // break look ordinary.
        boolean core = core(block);
        CoreOrigins.forget(block);
        if (!core) {
            // A non-core break only clears its placed mark.
            if (ChunkMarks.placed(block)) {
                ChunkMarks.placed(block, false);
            }
            return;
        }
        Player digger = event.getPlayer();
        if (digger.getGameMode() == GameMode.CREATIVE
                || plugin.denied(VeinsFlags.Key.DEEP_VEINS, digger, block.getLocation(), false)) {
            return;
        }
        // The team is checked again here; mine() only cancels at ADJUST.
        var team = team(block, digger);
        // Rewards go to everyone only when the team is complete. An xp setting of 0 skips both the
        // xp and the queued reward.
        if (missing(team.size(), options.players()) > 0) return;
        if (options.xp() == 0) return;
        for (Player player : team) {
            // Each member gets the xp directly and a queued reward of the same amount.
            player.giveExp(options.xp());
            plugin.queueReward(player, options.xp());
        }
    }

    private List<Player> nearby(Location at) {
        // Squared distances avoid a square root: radius 12 compares against 144.
        double r2 = (double) options.radius() * options.radius();
        List<Player> out = new ArrayList<>();
        // Only players in the block's own world are considered.
        for (Player player : at.getWorld().getPlayers()) {
            // Spectators and dead players do not count.
            if (player.getGameMode() == GameMode.SPECTATOR || player.isDead()) continue;
            if (player.getLocation().distanceSquared(at) <= r2) out.add(player);
        }
        return out;
    }
}
