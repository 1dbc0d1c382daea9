package at.pelnolin.vystormveins;

import static at.pelnolin.vystormveins.PlayerJobsTest.find;
import static at.pelnolin.vystormveins.PlayerJobsTest.miner;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreJobsTest {
    private static final BoundingBox CHUNK = new BoundingBox(0, -64, 0, 16, 320, 16);

    /** The blocks of the material connected to the block. */
    static List<Block> vein(Block start) {
        List<Block> found = new ArrayList<>(List.of(start));
        ArrayDeque<Block> open = new ArrayDeque<>(found);
        while (!open.isEmpty()) {
            Block block = open.poll();
            for (BlockFace side : List.of(BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
                Block next = block.getRelative(side);
                if (next.getType() == start.getType() && !found.contains(next)) {
                    found.add(next);
                    open.add(next);
                }
            }
        }
        return found;
    }

    @Test
    void claimGuardRunsBeforeTheJournal(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, true)) {
            Player owner = miner(server, "Owner", Material.AMETHYST_SHARD), other = miner(server, "Other", Material.IRON_PICKAXE);
            Block coal = find(server.world, Material.COAL_ORE, 1, 0, 63);
            owner.rightClick(coal);
            assertFalse(other.dig(coal));
            server.ticks(2);
            assertEquals(List.of(), other.messages(), "a cancelled break credits no journal");
            assertEquals(List.of("This vein is claimed by Owner for 20 more minutes."), other.actionBar());
        }
    }

    @Test
    void configTextsWinOverTheLanguageFile(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true, "# The mining journal", "messages:\n  claim-none: \"<red>Nothing claimed\"\n\n# The mining journal")) {
            Player player = server.join("Reader", 8, 64, 8);
            player.setLocale("de_de");
            assertEquals(List.of("[VystormVeins] Nothing claimed"), server.command(player, "veinclaim"));
            assertEquals(List.of("[VystormVeins] Only players can do that."), server.console("veinjournal full"));
        }
    }

    @Test
    void areaFlagsStopTheToolsThere(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true, "vein-mining:\n  enabled: false", "vein-mining:\n  enabled: true")) {
            server.api().area().deny(server.world, CHUNK, "prospecting", "mining-claims", "vein-mining");
            Player player = miner(server, "Finder", Material.AMETHYST_SHARD);
            player.setSneaking(true);
            player.rightClick(null);
            assertEquals(List.of("This area denies Prospecting."), player.messages());
            player.setSneaking(false);
            Block coal = find(server.world, Material.COAL_ORE, 2, 0, 63);
            player.rightClick(coal);
            assertEquals("This area denies Mining claims.", player.messages().getLast());
            player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
            player.setSneaking(true);
            List<Block> vein = vein(coal);
            player.dig(coal);
            server.ticks(2);
            assertEquals(vein.size() - 1, vein.stream().filter(block -> block.getType() == Material.COAL_ORE).count(), "one block only");
        }
    }

    @Test
    void partyMembersShareClaimsWhileAllowed(@TempDir Path folder) throws Exception {
        for (boolean allowed : List.of(true, false)) {
            try (StandIn server = StandIn.start(folder.resolve("party-" + allowed), true, "allow-party: true", "allow-party: " + allowed)) {
                Player owner = miner(server, "Owner", Material.AMETHYST_SHARD), mate = miner(server, "Mate", Material.IRON_PICKAXE);
                server.api().parties().join("crew", owner.getUniqueId());
                server.api().parties().join("crew", mate.getUniqueId());
                Block coal = find(server.world, Material.COAL_ORE, 1, 0, 63);
                owner.rightClick(coal);
                assertEquals(allowed, mate.dig(coal));
            }
        }
    }

    @Test
    void regenerationLeavesProtectedBlocksAlone(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, true)) {
            BoundingBox west = new BoundingBox(0, -64, 0, 8, 320, 16);
            server.api().area().protect(server.world, west);
            Player admin = server.join("Admin", 12, 64, 8);
            admin.setOp(true);
            IntFunction<List<Material>> half = from -> {
                List<Material> found = new ArrayList<>();
                for (int y = -64; y < 64; y++) for (int x = from; x < from + 8; x++) for (int z = 0; z < 16; z++) found.add(server.world.getBlockAt(x, y, z).getType());
                return found;
            };
            for (int y = -64; y < 64; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
                if (server.world.getBlockAt(x, y, z).getType().name().endsWith("_ORE")) server.world.getBlockAt(x, y, z).setType(Material.STONE);
            List<Material> protectedHalf = half.apply(0);
            server.command(admin, "vveins preview");
            assertTrue(server.command(admin, "vveins apply").getFirst().startsWith("[VystormVeins] Chunk regenerated"));
            assertTrue(protectedHalf.equals(half.apply(0)), "the protected west half is left alone");
            assertTrue(half.apply(8).stream().anyMatch(material -> material.name().endsWith("_ORE")), "the unprotected east half gets its ores back");
        }
    }

    @Test
    void commandTreesServeAliasesAndFollowSwitches(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true)) {
            Player player = server.join("Miner", 8, 64, 8);
            assertEquals(List.of("[VystormVeins] You have no claim."), server.command(player, "schuerfrecht"));
            assertEquals(List.of("Unknown command. Type \"/help\" for help."), server.command(player, "erzkarte"));
            Path config = server.dataFolder().resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("ore-map:\n  enabled: false", "ore-map:\n  enabled: true")
                    .replace("claims:\n  enabled: true", "claims:\n  enabled: false"));
            server.console("vveins reload");
            assertEquals(List.of("[VystormVeins] Scanning the ore map..."), server.command(player, "erzkarte"));
            assertEquals(List.of("Unknown command. Type \"/help\" for help."), server.command(player, "schuerfrecht"));
            assertEquals(List.of("Only players can use this command."), server.console("vveins preview menu"));
            assertEquals(List.of("/vveins status | reload | preview | apply | cancel"), server.console("vveins nonsense"));
            assertEquals(List.of("/vveins status"), server.console("vveins status now"));
            assertEquals(List.of("/erzkarte"), server.command(player, "erzkarte extra words"), "left-over words run nothing");
        }
    }

    @Test
    void placeholdersAndRankingsFollowTheJournal(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true)) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            player.dig(find(server.world, Material.COAL_ORE, 0, 0, 63));
            server.ticks(1);
            PlaceholderNamespace veins = server.api().placeholders().namespace("veins").orElseThrow();
            assertEquals(List.of("1", "1", "10", "0", "1", "1", "", ""), List.of("journal_total", "journal_discovered", "journal_families",
                    "journal_collection_tier", "journal_coal", "journal_coal_tier", "claim_family", "veins_tracked").stream()
                    .map(id -> veins.resolve(player, id)).toList());
            assertEquals(List.of(new RankingSource.Row(player.getUniqueId(), "Digger", 1)), veins.ranking("mined", 10));
            server.ticks(1200);
            assertTrue(Files.readString(server.dataFolder().resolve("rankings.json")).contains("Digger"), "saved every minute");
            assertEquals(List.of("[VystormVeins] Digger: mined total 1 set to 1."), server.console("veinreconcile Digger"));
            assertEquals(List.of("[VystormVeins] Usage: /veinreconcile <online player> (needs rankings)"), server.console("veinreconcile Nobody"));
            Path config = server.dataFolder().resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("rankings:\n  # Switches the rankings on or off.\n  enabled: true", "rankings:\n  enabled: false")
                    .replace("mining-journal:\n  # Switches the mining journal on or off.\n  enabled: true", "mining-journal:\n  enabled: false"));
            server.console("vveins reload");
            assertNull(veins.ranking("mined", 10));
            assertEquals("", veins.resolve(player, "journal_total"));
            Files.writeString(config, Files.readString(config).replace("rankings:\n  enabled: false", "rankings:\n  enabled: true")
                    .replace("mining-journal:\n  enabled: false", "mining-journal:\n  enabled: true"));
        }
        try (StandIn server = StandIn.start(folder, true)) {
            assertEquals("Digger", server.api().placeholders().namespace("veins").orElseThrow().ranking("mined", 10).getFirst().name(),
                    "rankings.json is read back at the next start");
        }
    }

    @Test
    void customRegrowthWarningIsSentAsWritten(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true, "  enabled: false\n  interval-seconds: 60", "  enabled: true\n  interval-seconds: 60",
                "warning-message: default", "warning-message: \"Keep {minimum} of {node}\"")) {
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            List<Block> vein = null;
            for (int y = 0; y < 64 && vein == null; y++) for (int x = 0; x < 16 && vein == null; x++) for (int z = 0; z < 16; z++) {
                Block block = server.world.getBlockAt(x, y, z);
                if (block.getType() == Material.COAL_ORE && vein(block).size() >= 10) { vein = vein(block); break; }
            }
            for (Block block : vein.subList(0, (vein.size() * 4 + 4) / 5)) player.dig(block);
            assertTrue(player.messages().contains("Keep " + (vein.size() + 9) / 10 + " of coal-seam"), player.messages().toString());
        }
    }

    @Test
    void minedVeinsWarnAndGrowBack(@TempDir Path folder) throws Exception {
        String tracked;
        try (StandIn server = StandIn.start(folder, true, "  enabled: false\n  interval-seconds: 60", "  enabled: true\n  interval-seconds: 1")) {
            boolean[] cancel = {true};
            int[] spreads = {0};
            server.server.getPluginManager().registerEvent(BlockSpreadEvent.class, new Listener() {}, EventPriority.NORMAL,
                    (listener, event) -> { spreads[0]++; ((BlockSpreadEvent) event).setCancelled(cancel[0]); }, server.core, false);
            Player player = miner(server, "Digger", Material.IRON_PICKAXE);
            assertTrue(server.console("vveins status").get(1).matches("\\[VystormVeins] Regrowth: [1-9]\\d* veins tracked.*"));
            Block start = null;
            for (int y = 0; y < 64 && start == null; y++) for (int x = 0; x < 16 && start == null; x++) for (int z = 0; z < 16; z++) {
                Block block = server.world.getBlockAt(x, y, z);
                if (block.getType() == Material.COAL_ORE && vein(block).size() >= 10) { start = block; break; }
            }
            List<Block> vein = vein(start);
            int required = (vein.size() + 9) / 10;
            for (Block block : vein.subList(0, vein.size() - required)) player.dig(block);
            assertTrue(player.messages().stream().anyMatch(line -> line.startsWith("[VystormVeins] 80% of this coal-seam vein is mined. Leave at least " + required)), player.messages().toString());
            Player other = miner(server, "Other", Material.IRON_PICKAXE);
            other.damage(vein.getLast());
            assertEquals("[VystormVeins] Leave at least " + required + " ore blocks of this vein so that it grows back.", other.messages().getLast());
            server.world.getEntities().forEach(Entity::remove);
            Thread.sleep(1100);
            server.ticks(20);
            assertTrue(spreads[0] > 0);
            assertEquals(required, vein.stream().filter(block -> block.getType() == Material.COAL_ORE).count(), "a cancelled spread grows nothing");
            cancel[0] = false;
            Thread.sleep(1100);
            server.ticks(20);
            assertEquals(required + 1, vein.stream().filter(block -> block.getType() == Material.COAL_ORE).count());
            String before = server.console("vveins status").get(1);
            int renewable = Integer.parseInt(before.replaceAll(".* (\\d+) renewable.*", "$1"));
            Path config = server.dataFolder().resolve("config.yml");
            String on = Files.readString(config);
            Files.writeString(config, on.replace("master: true", "master: false"));
            server.console("vveins reload");
            for (Block block : vein) if (block.getType() == Material.COAL_ORE) player.dig(block);
            Files.writeString(config, on);
            server.console("vveins reload");
            Thread.sleep(1100);
            server.ticks(20);
            tracked = server.console("vveins status").get(1);
            assertEquals(before.replace(" " + renewable + " renewable", " " + (renewable - 1) + " renewable"), tracked,
                    "a vein mined out while regrowth was off is exhausted once it is back on");
        }
        try (StandIn server = StandIn.start(folder, true, "  enabled: false\n  interval-seconds: 60", "  enabled: true\n  interval-seconds: 1")) {
            assertEquals(tracked, server.console("vveins status").get(1), "regrowth.json is read back at the next start");
        }
    }
}
