package at.pelnolin.vystormveins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkPreviewTest {

    @Test
    void previewThenApplyKeepsPlayerBlocks(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false)) {
            Player admin = server.admin();
            Block chest = server.world.getBlockAt(3, 20, 3), placed = server.world.getBlockAt(4, 20, 4);
            chest.setType(Material.CHEST);
            admin.place(placed, Material.STONE);
            server.world.getChunkAt(0, 0).setInhabitedTime(1200);
            List<String> preview = new ArrayList<>(server.command(admin, "vveins preview"));
            assertEquals("[VystormVeins] Warning: players have already spent time in this chunk.", preview.removeFirst());
            assertTrue(preview.getFirst().matches("\\[VystormVeins] Chunk 0, 0: \\d+ natural ores removed, [1-9]\\d* ores placed\\..*"), preview.toString());
            assertTrue(preview.get(1).matches("\\[VystormVeins]   minecraft:[a-z_]+: \\d+"), preview.toString());
            List<String> applied = server.command(admin, "vveins apply");
            assertTrue(applied.getFirst().matches("\\[VystormVeins] Chunk regenerated: \\d+ removed, [1-9]\\d* placed\\."), applied.toString());
            Path history;
            try (Stream<Path> files = Files.list(server.dataFolder().resolve("regeneration-history"))) {
                history = files.filter(file -> file.getFileName().toString().startsWith("chunk-0-0-")).findFirst().orElseThrow();
            }
            List<String> changes = YamlConfiguration.loadConfiguration(history.toFile()).getStringList("changes");
            assertTrue(!changes.isEmpty() && changes.getFirst().matches("-?\\d+ -?\\d+ -?\\d+ minecraft:\\w+ minecraft:\\w+"), changes.toString());
            for (String change : changes) {
                String[] at = change.split(" ");
                assertEquals(at[4], server.world.getBlockAt(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2])).getType().getKey().toString());
            }
            assertEquals(Material.CHEST, chest.getType());
            assertEquals(Material.STONE, placed.getType());
            assertEquals(List.of("[VystormVeins] Preview the chunk again with /vveins preview first."), server.command(admin, "vveins apply"));
        }
    }

    @Test
    void applyNeedsTheSamePreviewAndChunk(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, false)) {
            Player admin = server.admin();
            server.command(admin, "vveins preview");
            admin.teleport(new Location(server.world, 40, 64, 8));
            assertEquals(List.of("[VystormVeins] Preview the chunk again with /vveins preview first."), server.command(admin, "vveins apply"));
            admin.teleport(new Location(server.world, 8, 64, 8));
            server.command(admin, "vveins preview");
            server.console("vveins reload");
            assertEquals(List.of("[VystormVeins] Preview the chunk again with /vveins preview first."), server.command(admin, "vveins apply"));
            server.command(admin, "vveins preview");
            assertEquals(List.of("[VystormVeins] Preview cancelled."), server.command(admin, "vveins cancel"));
            assertEquals(List.of("[VystormVeins] There is no preview to cancel."), server.command(admin, "vveins cancel"));
            assertEquals(List.of("[VystormVeins] Only players can do that."), server.console("vveins preview"));
        }
        try (StandIn server = StandIn.start(folder.resolve("off"), false, "  # Switches the chunk preview on or off.\n  enabled: true", "  enabled: false")) {
            Player admin = server.admin();
            assertEquals(List.of("[VystormVeins] This feature is switched off."), server.command(admin, "vveins preview"));
        }
    }

    @Test
    void tabCompletionFollowsEachCommand(@TempDir Path folder) {
        try (StandIn server = StandIn.start(folder, false)) {
            Player admin = server.admin();
            assertEquals(List.of("status", "reload", "preview", "apply", "cancel"), server.server.tabComplete(admin, "vveins "));
            assertEquals(List.of("status", "reload"), server.server.tabComplete(server.server.getConsoleSender(), "vveins "));
            assertEquals(List.of("rare-large"), server.server.tabComplete(admin, "veinpreset r"));
            assertEquals(List.of("apply"), server.server.tabComplete(admin, "veinpreset mixed a"));
            assertEquals(List.of("release"), server.server.tabComplete(admin, "veinclaim RE"));
            assertEquals(List.of("sound"), server.server.tabComplete(admin, "veinfeedback s"));
            assertEquals(List.of("full"), server.server.tabComplete(admin, "veinjournal f"));
            assertEquals(List.of("Admin"), server.server.tabComplete(admin, "veinreconcile A"));
            assertEquals(List.of(), server.server.tabComplete(admin, "veinmap "));
            admin.setOp(false);
            assertEquals(List.of(), server.server.tabComplete(admin, "vveins "));
        }
    }

    @Test
    void stopSavesAndDetaches(@TempDir Path folder) throws Exception {
        StandIn server = StandIn.start(folder, false);
        server.close();
        assertEquals(List.of(), server.world.getPopulators());
        assertTrue(Files.exists(server.dataFolder().resolve("claims.yml")));
    }
}
