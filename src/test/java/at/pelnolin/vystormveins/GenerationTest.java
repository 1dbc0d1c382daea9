/*
 * Checks that deposit generation adds ore to a freshly generated chunk, once with the core flag of
 * StandIn.start on and once with it off. The ores the deposits placed are counted as the
 * difference between chunk 5, 7 of "world" and the same chunk of "other". The status line must
 * report exactly that count, along with four deposits and one generated chunk.
 */
package at.pelnolin.vystormveins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationTest {
    private static final List<Material> DEPOSIT_ORES = List.of(Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.COAL_ORE, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE, Material.ANCIENT_DEBRIS);

    /** Deposit ores in the chunk of "world" beyond those the terrain of the unlisted world "other" holds. */
    private static int placed(StandIn server, int x, int z) {
        int placed = 0;
        for (Material ore : DEPOSIT_ORES) {
            // For example, 12 coal ore in "world" against 9 in "other" adds 3 to the total, and a
            // negative difference for one ore lowers it.
            placed += StandIn.count(server.world, x, z, ore) - StandIn.count(server.server.getWorld("other"), x, z, ore);
        }
        return placed;
    }

    private static void generatesAndCounts(Path folder, boolean core) {
        try (StandIn server = StandIn.start(folder, core)) {
            int placed = placed(server, 5, 7);
            assertTrue(placed > 0, "deposit blocks stand in the new chunk");
            assertEquals("[VystormVeins] Worlds: [world], deposits: 4, generated chunks: 1, placed blocks: " + placed,
                    server.console("vveins status").getFirst());
        }
    }

    @Test
    void newChunkGetsDepositsWithCore(@TempDir Path folder) {
        generatesAndCounts(folder, true);
    }

    @Test
    void newChunkGetsDepositsWithoutCore(@TempDir Path folder) {
        generatesAndCounts(folder, false);
    }
}
