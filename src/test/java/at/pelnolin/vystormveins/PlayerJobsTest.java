/*
 * Tests the prospecting rod held as an amethyst shard, its feedback toggles and hidden-ore
 * setting, vein claims that outlast a restart, and how vein mining drops items and experience. It
 * also provides the find and miner helpers that the other job tests import. find searches chunk 0,
 * 0 from minY upward, so for the same world and arguments it always returns the same block. miner
 * puts each player at 8, 40, 8 in that chunk, holding the given item.
 */
package at.pelnolin.vystormveins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerJobsTest {
    /**
     * Only the six face-adjacent directions, unlike BlockFace.values().
     */
    private static final BlockFace[] SIDES = {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /** A block of the material in chunk 0, 0 with at least the given number of neighbours of the same material. */
    static Block find(World world, Material material, int neighbours, int minY, int maxY) {
        // x and z stay within 1 to 14, so every side lookup stays inside chunk 0, 0. y is the
        // outer loop, so the lowest matching block wins. For example, coal with 1 neighbour in 0
        // to 63 returns the lowest such coal.
        for (int y = minY; y <= maxY; y++) for (int x = 1; x < 15; x++) for (int z = 1; z < 15; z++) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType() != material) continue;
            int same = 0;
            for (BlockFace side : SIDES) if (block.getRelative(side).getType() == material) same++;
            // A count of 0 accepts any block of the material.
            if (same >= neighbours) return block;
        }
        throw new AssertionError("no " + material + " with " + neighbours + " neighbours");
    }

    static Player miner(StandIn server, String name, Material hand) {
        Player player = server.join(name, 8, 40, 8);
        player.getInventory().setItemInMainHand(new ItemStack(hand));
        return player;
    }

    /**
     * A sneaking right-click with no block targeted scans around the player. The action-bar line
     * gives the ore, its block count and two text parts, one of them followed by a block count in
     * brackets.
     */
    private static void prospects(Path folder, boolean core, String ore) {
        try (StandIn server = StandIn.start(folder, core)) {
            Player player = miner(server, "Finder", Material.AMETHYST_SHARD);
            player.setSneaking(true);
            player.rightClick(null);
            String line = player.actionBar().getLast();
            assertTrue(line.matches(ore + ": \\d+ blocks, [a-z -]+, [a-z ]+ \\(\\d+ blocks\\)"), line);
            assertTrue(player.sounds().getFirst().startsWith("minecraft:block.amethyst_block.chime@"));
            // Particles are only checked after 21 ticks have passed.
            server.ticks(21);
            assertTrue(player.particles().contains(Particle.DUST));
            player.rightClick(null);
            // A second scan straight away is refused while the rod's cooldown runs.
            assertEquals("The rod needs 8 more seconds.", player.actionBar().getLast());
        }
    }

    @Test
    void rodNamesTheNearestOreWithCore(@TempDir Path folder) {
        // With core on, the nearest ore is named in English.
        prospects(folder, true, "(Coal|Iron|Copper)");
    }

    @Test
    void rodLeavesTheOreNameToTheClientWithoutCore(@TempDir Path folder) {
        // With core off, the line carries the client translation key instead.
        prospects(folder, false, "block\\.minecraft\\.(coal|iron|copper)_ore");
    }

    @Test
    void rodFeedbackAndEmptyScans(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, false)) {
            Player player = miner(server, "Finder", Material.AMETHYST_SHARD);
            player.setSneaking(true);
            // The first feedback command turns sound off and the second turns details on, so the
            // scan that follows plays no sound and writes its result to chat.
            assertEquals(List.of("[VystormVeins] sound feedback is now off."), server.command(player, "veinfeedback sound"));
            assertEquals(List.of("[VystormVeins] details feedback is now on."), server.command(player, "veinfeedback details"));
            player.rightClick(null);
            assertTrue(player.sounds().isEmpty());
            assertTrue(player.messages().getLast().matches("\\[VystormVeins] block\\.minecraft\\.\\w+: \\d+ blocks.*|\\[VystormVeins] \\w+: \\d+ blocks.*"), player.messages().getLast());
            // Both players scan from y 200, where no ore lies within 10 blocks. High scans before
            // the 3 by 3 chunks around the origin are loaded and gets the "not loaded" reply.
            // Higher scans after the first pass of the loop has loaded them and gets the plain "no
            // ore" reply.
            for (String name : List.of("High", "Higher")) {
                Player high = server.join(name, 8, 200, 8);
                high.getInventory().setItemInMainHand(new ItemStack(Material.AMETHYST_SHARD));
                high.setSneaking(true);
                high.rightClick(null);
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) server.world.getChunkAt(x, z);
            }
            assertEquals("[VystormVeins] No ore found; some chunks within 10 blocks are not loaded.", server.server.getPlayerExact("High").messages().getLast());
            assertEquals("[VystormVeins] No ore within 10 blocks.", server.server.getPlayerExact("Higher").messages().getLast());
        }
    }

    @Test
    void hiddenOresAreLeftOut(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false, "hidden-ores: []", "hidden-ores: [coal, iron, copper]")) {
            // The surrounding chunks are loaded first, so the empty result is the plain "no ore"
            // reply, not the "not loaded" variant.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) server.world.getChunkAt(x, z);
            Player player = miner(server, "Finder", Material.AMETHYST_SHARD);
            player.setSneaking(true);
            player.rightClick(null);
            assertEquals(List.of("[VystormVeins] No ore within 10 blocks."), player.messages());
            // The status line lists the hidden ores sorted by name, not in config order.
            assertTrue(server.console("vveins status").contains("[VystormVeins] Hidden from the rod: Coal, Copper, Iron"));
        }
    }

    @Test
    void claimGuardsTheVeinAndSurvivesRestart(@TempDir Path folder) {
        Block ore;
        try (StandIn server = StandIn.start(folder, true)) {
            Player owner = miner(server, "Owner", Material.AMETHYST_SHARD);
            ore = find(server.world, Material.COAL_ORE, 1, 0, 63);
            // A non-sneaking right-click on the ore with the rod claims the connected vein for 20
            // minutes.
            owner.rightClick(ore);
            assertTrue(owner.messages().getLast().matches("\\[VystormVeins] Claimed \\d+ blocks of Coal for 20 minutes\\."), owner.messages().getLast());
            Player other = miner(server, "Other", Material.IRON_PICKAXE);
            // Another player's dig is refused, the block stays, and the action bar names the owner
            // and the time left.
            assertFalse(other.dig(ore));
            assertEquals(Material.COAL_ORE, ore.getType());
            assertEquals("This vein is claimed by Owner for 20 more minutes.", other.actionBar().getLast());
            assertTrue(server.command(owner, "veinclaim").getFirst().matches("\\[VystormVeins] Your claim: \\d+ blocks of Coal, 20 minutes left\\."));
        }
        // A second server on the same folder must still know the owner's claim.
        try (StandIn server = StandIn.start(folder, true)) {
            Player owner = server.join("Owner", 8, 40, 8);
            assertTrue(server.command(owner, "veinclaim").getFirst().startsWith("[VystormVeins] Your claim:"), "claims.yml kept it");
            // The first release asks for confirmation, and the second one releases the claim.
            assertTrue(server.command(owner, "veinclaim release").getFirst().startsWith("[VystormVeins] Release your claim"));
            assertEquals(List.of("[VystormVeins] Claim released."), server.command(owner, "veinclaim release"));
            assertEquals(List.of("[VystormVeins] You have no claim."), server.command(owner, "veinclaim"));
        }
    }

    @Test
    void veinMiningBreaksTheConnectedVein(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false, "vein-mining:\n  enabled: false", "vein-mining:\n  enabled: true")) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            player.setSneaking(true);
            // A coal block with at least two coal neighbours on its faces, so the spread has
            // somewhere to go.
            Block origin = find(server.world, Material.COAL_ORE, 2, 0, 63);
            Block next = null;
            for (BlockFace side : SIDES) if (origin.getRelative(side).getType() == Material.COAL_ORE) next = origin.getRelative(side);
            assertTrue(player.dig(origin));
            // Only the dug block breaks at once, and its neighbour goes one tick later.
            assertEquals(Material.COAL_ORE, next.getType(), "the vein waits one tick");
            server.ticks(1);
            assertEquals(Material.AIR, next.getType());
            assertTrue(player.messages().getFirst().startsWith("[VystormVeins] Vein mining: breaking an ore"));
            List<ExperienceOrb> orbs = server.world.getEntities().stream().filter(ExperienceOrb.class::isInstance).map(ExperienceOrb.class::cast).toList();
            // Two orbs in total: the first block's own orb, and one orb for the rest of the vein.
            assertEquals(2, orbs.size(), "the first block's own orb and one for the rest");
            long drops = server.world.getEntities().stream().filter(Item.class::isInstance).count();
            // For example, 5 coal items on the ground mean the two orbs carry 10 experience
            // between them.
            assertEquals(2 * drops, orbs.stream().mapToInt(ExperienceOrb::getExperience).sum(), "two experience per coal block broken");
            Location center = origin.getLocation().add(0.5, 0.5, 0.5);
            // Every drop lies still at the centre of the first block and is coal.
            assertTrue(server.world.getEntities().stream().filter(Item.class::isInstance).map(Item.class::cast)
                    .allMatch(item -> item.getLocation().equals(center) && item.getVelocity().length() == 0
                            && item.getItemStack().getType() == Material.COAL), "the drops lie still at the first block");
        }
    }
}
