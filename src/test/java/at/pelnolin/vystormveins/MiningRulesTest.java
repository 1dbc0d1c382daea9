/*
 * Checks the rules for breaking ore. Vein mining is limited by creative mode, the player's own
 * toggle, tool wear, nearby lava and the batch size. Deep-vein cores need three miners nearby and
 * give each of them experience. The mining journal credits only natural ores, once each. Each test
 * switches its feature on through config snippet pairs passed to StandIn.start, finds ore in chunk
 * 0, 0 with PlayerJobsTest.find, and digs with miner players. Vein work runs a tick after the dig,
 * so tests pass ticks before checking the other blocks.
 */
package at.pelnolin.vystormveins;

import static at.pelnolin.vystormveins.PlayerJobsTest.find;
import static at.pelnolin.vystormveins.PlayerJobsTest.miner;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiningRulesTest {
    /**
     * The enabled form of the vein-mining snippet, passed after the disabled form.
     */
    private static final String VEIN_MINING_ON = "vein-mining:\n  enabled: true";

    /**
     * Returns the first block of the same type in BlockFace order. BlockFace.values() also holds
     * diagonal and off-axis faces, so the returned block need not share a face with the given one.
     * SELF is skipped because it would return the block itself.
     */
    private static Block neighbour(Block block) {
        for (BlockFace side : BlockFace.values()) {
            if (side != BlockFace.SELF && block.getRelative(side).getType() == block.getType()) return block.getRelative(side);
        }
        throw new AssertionError("no neighbour");
    }

    @Test
    void veinMiningMinesOneBlockWhenOffOrCreative(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false, "vein-mining:\n  enabled: false", VEIN_MINING_ON)) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            player.setSneaking(true);
            Block origin = find(server.world, Material.COAL_ORE, 1, 0, 63), next = neighbour(origin);
            player.setGameMode(GameMode.CREATIVE);
            // In creative mode only the dug block goes, and the neighbour is still coal two ticks
            // later.
            player.dig(origin);
            server.ticks(2);
            assertEquals(Material.COAL_ORE, next.getType(), "creative mode mines one block");
            // Restores the origin so the survival dig starts from the same vein.
            origin.setType(Material.COAL_ORE);
            player.setGameMode(GameMode.SURVIVAL);
            // The toggle starts on for a player, so the first veinmine turns it off.
            assertEquals(List.of("[VystormVeins] Vein mining is off for you."), server.command(player, "veinmine"));
            player.dig(origin);
            server.ticks(2);
            assertEquals(Material.COAL_ORE, next.getType(), "the toggle turned off mines one block");
        }
    }

    @Test
    void wornToolAndHazardsStopVeinMining(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false, "vein-mining:\n  enabled: false", VEIN_MINING_ON,
                "mining-safety:\n  enabled: false", "mining-safety:\n  enabled: true")) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            player.setSneaking(true);
            ItemStack pick = player.getInventory().getItemInMainHand();
            ItemMeta meta = pick.getItemMeta();
            ((Damageable) meta).setDamage(249);
            pick.setItemMeta(meta);
            Block origin = find(server.world, Material.COAL_ORE, 2, 0, 63);
            assertFalse(player.dig(origin), "the guard keeps the last use of the pick");
            assertEquals(Material.COAL_ORE, origin.getType());
            assertTrue(player.messages().contains("[VystormVeins] Your tool is almost broken; vein mining stopped after 0 blocks."), player.messages().toString());
            // A fresh pickaxe isolates the lava hazard from the wear check.
            player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
            Block next = neighbour(origin);
            Block lava = null;
            // Of the four flat sides of the second vein block, the last one holding stone becomes
            // lava.
            for (BlockFace side : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST)) {
                if (next.getRelative(side).getType() == Material.STONE) lava = next.getRelative(side);
            }
            lava.setType(Material.LAVA);
            // The dug block itself still breaks, but the spread stops before it reaches the block
            // beside the lava.
            assertTrue(player.dig(origin));
            server.ticks(1);
            assertEquals(Material.COAL_ORE, next.getType());
            assertTrue(player.messages().stream().anyMatch(line -> line.matches("\\[VystormVeins] Vein mining stopped after \\d+ blocks: lava at -?\\d+ -?\\d+ -?\\d+\\.")), player.messages().toString());
        }
    }

    @Test
    void batchLimitLeavesTheRest(@TempDir Path folder) throws Exception {
        // With max-blocks lowered from 32 to 1, the origin and one further block break. A vein of
        // 6 blocks, for example, keeps 4 coal ores.
        try (StandIn server = StandIn.start(folder, false, "vein-mining:\n  enabled: false", VEIN_MINING_ON, "  max-blocks: 32", "  max-blocks: 1")) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            player.setSneaking(true);
            Block origin = find(server.world, Material.COAL_ORE, 2, 0, 63);
            List<Block> vein = CoreJobsTest.vein(origin);
            player.dig(origin);
            server.ticks(1);
            assertEquals(vein.size() - 2, vein.stream().filter(block -> block.getType() == Material.COAL_ORE).count());
            assertEquals(List.of("Vein mining stopped at 1 blocks."), player.actionBar());
        }
    }

    @Test
    void serverSwitchOffStillToggles(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, false)) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            // The default config leaves vein mining off on the server, yet the player's toggle
            // still flips and a second line warns about the server setting.
            assertEquals(List.of("[VystormVeins] Vein mining is off for you.", "[VystormVeins] Vein mining is switched off on this server."),
                    server.command(player, "veinmine"));
            // After quitting and rejoining under the same name, the next toggle turns it back on,
            // so the earlier choice was kept.
            server.server.quit(player);
            assertEquals("[VystormVeins] Vein mining is on for you.", server.command(miner(server, "Digger", Material.IRON_PICKAXE), "veinmine").getFirst(),
                    "the choice is kept over a rejoin");
        }
    }

    @Test
    void deepVeinCoresNeedATeam(@TempDir Path folder) throws Exception {
        // Lowering the deep-vein size to 8 and raising chance to 1.0 is what this test relies on
        // to find a core below y -48 in chunk 0, 0.
        try (StandIn server = StandIn.start(folder, true, "    size: 24\n    chance: 0.01", "    size: 8\n    chance: 1.0")) {
            Player digger = miner(server, "Digger", Material.IRON_PICKAXE);
            Block core = find(server.world, Material.ANCIENT_DEBRIS, 0, -64, -48);
            digger.teleport(core.getLocation().add(0, 1, 0));
            // Alone, the digger is refused and gets two action-bar lines: the requirement of 3
            // miners within 12 blocks, and how many are missing.
            assertFalse(digger.dig(core));
            assertEquals(List.of("Deep vein: 3 miners within 12 blocks are needed, 1 are here.",
                    "This deep vein needs 3 miners nearby; 1 are here, 2 missing."), digger.actionBar());
            Player second = miner(server, "Second", Material.IRON_PICKAXE), third = miner(server, "Third", Material.IRON_PICKAXE);
            // The two helpers stand 2 blocks from the core, well inside 12.
            second.teleport(core.getLocation().add(2, 1, 0));
            third.teleport(core.getLocation().add(0, 1, 2));
            server.command(third, "veinfeedback rewards");
            assertTrue(digger.dig(core));
            // Breaking the core gives each of the three miners 15 experience, including the one
            // with reward feedback off.
            assertEquals(List.of(15, 15, 15), List.of(digger.getTotalExperience(), second.getTotalExperience(), third.getTotalExperience()));
            // The "+15 experience" line appears within 21 ticks, and it is missing only for the
            // player who switched rewards off.
            server.ticks(21);
            assertEquals("+15 experience", second.actionBar().getLast());
            assertEquals(List.of(), third.actionBar(), "rewards turned off");
            Block placed = core.getRelative(BlockFace.UP);
            digger.place(placed, Material.ANCIENT_DEBRIS);
            // The helpers move 40 blocks away, so the digger is alone again.
            second.teleport(core.getLocation().add(40, 1, 0));
            third.teleport(core.getLocation().add(40, 1, 0));
            assertTrue(digger.dig(placed), "a placed core block is an ordinary block");
            // find returns the lowest match, and the first core is gone, so this is another
            // ancient debris block.
            Block other = find(server.world, Material.ANCIENT_DEBRIS, 0, -64, -48);
            // Denying the deep-veins flag over chunk 0, 0 below y 0 lets the digger break this
            // core alone.
            server.api().area().deny(server.world, new BoundingBox(0, -64, 0, 16, 0, 16), "deep-veins");
            assertTrue(digger.dig(other), "a denied deep-vein flag leaves the core an ordinary block");
        }
    }

    @Test
    void journalCreditsNaturalOresOnce(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, false)) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            Block ore = find(server.world, Material.COAL_ORE, 0, 0, 63);
            // The first natural coal broken reaches count 1, and with it tier 1 of the journal.
            player.dig(ore);
            server.ticks(1);
            assertEquals(List.of("[VystormVeins] Journal: Coal reached 1 (tier 1)."), player.messages());
            // Re-placing and breaking the same block adds no journal message, so player-placed ore
            // is not credited.
            player.place(ore, Material.COAL_ORE);
            player.dig(ore);
            server.ticks(1);
            assertEquals(1, player.messages().size(), "a placed ore credits nothing");
            // The short journal lists only discovered families plus a summary and the goals.
            assertEquals(List.of("[VystormVeins] Mining journal: 1 ores mined, 1 of 10 families discovered",
                    "[VystormVeins] Coal: 1 mined, tier 1 of 4 (next: 16)",
                    "[VystormVeins] Collection tier 0. Goals: 1, 16, 64 and 256 of each family.",
                    "[VystormVeins] See every family with /veinjournal full."), server.command(player, "veinjournal"));
            assertEquals(13, server.command(player, "veinjournal full").size());
            // The journal needs a player, so the console is refused.
            assertEquals(List.of("[VystormVeins] Only players can do that."), server.console("veinjournal"));
        }
    }
}
