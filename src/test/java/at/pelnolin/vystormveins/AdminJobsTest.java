package at.pelnolin.vystormveins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminJobsTest {

    @Test
    void generationRulesFollowTheConfig(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false, "  coal: false", "  coal: true",
                "    size: 24\n    chance: 0.01", "    size: 6\n    chance: 1.0")) {
            World world = server.world, other = server.server.getWorld("other");
            int debris = StandIn.count(world, 2, 3, Material.ANCIENT_DEBRIS);
            assertTrue(debris > 0, "the deep-vein rule places its ore");
            for (int y = -64; y < 64; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                Material vanilla = other.getChunkAt(2, 3).getBlock(x, y, z).getType();
                Block block = world.getChunkAt(2, 3).getBlock(x, y, z);
                if (vanilla == Material.COAL_ORE) assertEquals(Material.STONE, block.getType(), "vanilla coal turned to stone");
                if (block.getType() == Material.ANCIENT_DEBRIS) assertTrue(CoreOrigins.recorded(block), "deep-vein blocks recorded");
            }
            assertTrue(StandIn.count(world, 2, 3, Material.COAL_ORE) > 0, "generated coal stays");
        }
        String natural = "replace_natural:\n" + Stream.of("coal", "iron", "copper", "gold", "redstone", "lapis", "diamond",
                "emerald", "nether_gold", "nether_quartz", "ancient_debris").map(ore -> "  " + ore + ": false\n").collect(Collectors.joining());
        try (StandIn server = StandIn.start(folder.resolve("legacy"), false, natural, "replace-vanilla: true\n")) {
            for (int y = -64; y < 64; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                Material vanilla = server.server.getWorld("other").getChunkAt(4, 4).getBlock(x, y, z).getType();
                if (vanilla.name().endsWith("_ORE")) {
                    assertEquals(y < 0 ? Material.DEEPSLATE : Material.STONE, server.world.getChunkAt(4, 4).getBlock(x, y, z).getType(), "replace-vanilla");
                }
            }
        }
        try (StandIn server = StandIn.start(folder.resolve("off"), false, "  enabled: true\n\n# Vanilla", "  enabled: false\n\n# Vanilla")) {
            for (Material ore : Material.values()) {
                assertEquals(StandIn.count(server.server.getWorld("other"), 0, 0, ore), StandIn.count(server.world, 0, 0, ore));
            }
        }
    }

    @Test
    void statusAnswersAdminsOnly(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, false)) {
            assertEquals(8, server.console("vveins").size());
            assertEquals(List.of("[VystormVeins] Usage: /vveins status | reload"), server.console("vveins nonsense"));
            Player player = server.join("Miner", 8, 64, 8);
            assertEquals(List.of("[VystormVeins] You may not do that."), server.command(player, "vveins status"));
        }
    }

    @Test
    void reloadTakesEffectOrKeepsTheOldSettings(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true)) {
            Path config = server.dataFolder().resolve("config.yml");
            String text = Files.readString(config);
            Files.writeString(config, text.replace("  minutes: 20", "  minutes: 45"));
            assertEquals(List.of("[VystormVeins] Configuration reloaded."), server.console("vveins reload"));
            assertTrue(server.console("vveins status").contains("[VystormVeins] Claims: 45 minutes, up to 128 blocks"));
            Files.writeString(config, text.replace("  minutes: 20", "  minutes: 30\n   bad: [x"));
            String failed = server.console("vveins reload").getFirst();
            assertTrue(failed.matches("\\[VystormVeins] Reload failed, the previous settings stay active: line \\d+, column \\d+: .+"), failed);
            Files.writeString(config, text.replace("ore: minecraft:coal_ore", "ore: minecraft:no_such_ore"));
            assertTrue(server.console("vveins reload").getFirst().contains("deposits.coal-seam: Invalid block minecraft:no_such_ore"));
            assertTrue(server.console("vveins status").contains("[VystormVeins] Claims: 45 minutes, up to 128 blocks"));
        }
    }

    @Test
    void brokenConfigStartsInRecoveryUntilReloaded(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, true, "worlds:", "worlds: [x\n  oops:")) {
            assertEquals(List.of(), server.console("vveins status"));
            assertEquals(List.of("reload"), server.server.tabComplete(server.server.getConsoleSender(), "vveins r"));
            Path config = server.dataFolder().resolve("config.yml");
            assertTrue(Files.readString(config).contains("worlds: [x"), "the broken file is left as it is");
            Files.writeString(config, Files.readString(config).replace("worlds: [x\n  oops:", "worlds:"));
            assertEquals(List.of("[VystormVeins] Configuration reloaded."), server.console("vveins reload"));
            assertEquals(8, server.console("vveins status").size());
        }
    }

    @Test
    void startAddsMissingSwitchesWithTheirComments(@TempDir Path folder) throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Logger.getLogger("VystormVeins").addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        try (StandIn server = StandIn.start(folder, false, "# The mining journal of every player.\nmining-journal:\n  # Switches the mining journal on or off.\n  enabled: true\n", "",
                "  falling-blocks: true\n", "", "  minutes: 20", "  minutes: 500", "  - world\n", "  - nowhere\n")) {
            server.ticks(1);
            assertTrue(log.contains("claims.minutes = 500 is outside 1..240; effective value 240"), log.toString());
            assertTrue(log.contains("No configured generation world is loaded. Available worlds: [world, other]"), log.toString());
            String config = Files.readString(server.dataFolder().resolve("config.yml"));
            assertTrue(config.contains("# The mining journal of every player.\nmining-journal:\n  # Switches the mining journal on or off.\n  enabled: true"), config);
            assertTrue(config.contains("  falling-blocks: true"));
            assertTrue(Files.exists(server.dataFolder().resolve("presets/rare-large.yml")));
        }
    }

    @Test
    void presetsPlanThenApply(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false)) {
            List<String> plan = server.console("veinpreset rare-large");
            assertTrue(plan.contains("deposits.iron-vein.size  12 → 32"), plan.toString());
            assertEquals("[VystormVeins] 12 changes for preset rare-large. Add apply to write them.", plan.getLast());
            Player admin = server.admin();
            assertEquals(List.of("[VystormVeins] Usage: /veinpreset rare-large"), server.command(admin, "veinpreset rare-large apply"));
            server.command(admin, "veinpreset rare-large");
            Path file = server.dataFolder().resolve("config.yml");
            Files.writeString(file, Files.readString(file).replace("  minutes: 20", "  minutes: 25"));
            assertEquals(List.of("[VystormVeins] Usage: /veinpreset rare-large"), server.command(admin, "veinpreset rare-large apply"), "the file changed since the preview");
            assertEquals(List.of("[VystormVeins] Configuration reloaded."), server.console("veinpreset rare-large apply"));
            assertTrue(Files.readString(server.dataFolder().resolve("config.yml")).contains("size: 32"));
            assertTrue(server.console("vveins status").getFirst().contains("deposits: 4"));
            assertEquals("[VystormVeins] 0 changes for preset rare-large. Add apply to write them.", server.console("veinpreset rare-large").getLast());
            assertTrue(server.console("veinpreset huge").getFirst().startsWith("[VystormVeins] Usage: /veinpreset mixed"));
            admin.setOp(false);
            assertEquals(List.of("[VystormVeins] You may not do that."), server.command(admin, "veinpreset mixed"));
        }
    }
}
