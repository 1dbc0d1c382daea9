/*
 * Reads opt-in hazard settings from configuration and checks the cells around a mined block for
 * lava, water or a gravity block above. World access goes through the `Lookup` interface, so
 * `check` can run against a world adapter or any other cell source. An unloaded neighbour is
 * reported as its own hazard.
 */
package at.pelnolin.vystormveins;

import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.configuration.ConfigurationSection;

/** Opt-in mining hazard checks. */
final class MiningSafety {
    record Options(boolean enabled, boolean lava, boolean water, boolean fallingBlocks) {
        static final Options DEFAULTS = new Options(false, true, false, true);

        static Options read(ConfigurationSection config) {
            // The section and each key are validated before reading, so a wrong type fails loudly
            // instead of falling back to a default.
            if (config.contains("mining-safety") && !config.isConfigurationSection("mining-safety"))
                throw new IllegalArgumentException("mining-safety must be a section");
            for (String key : new String[]{"enabled", "lava", "water", "falling-blocks"}) {
                String path = "mining-safety." + key;
                if (config.contains(path) && !config.isBoolean(path))
                    throw new IllegalArgumentException(path + " must be true or false");
            }
            return new Options(config.getBoolean("mining-safety.enabled", false),
                    config.getBoolean("mining-safety.lava", true),
                    config.getBoolean("mining-safety.water", false),
                    config.getBoolean("mining-safety.falling-blocks", true));
        }
    }

    record Cell(boolean lava, boolean water, boolean gravity) {}
    interface Lookup { Cell cell(int x, int y, int z); }

    enum Hazard { LAVA, WATER, FALLING, UNLOADED }

    /**
     * Offsets for the cell above and the four horizontal neighbours; the cell below is never
     * checked.
     */
    private static final int[][] FACES = {{0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    private MiningSafety() {}

    static boolean migrate(ConfigurationSection config) {
        // Validating first means a malformed section throws before any key is written.
        Options.read(config);
        boolean changed = false;
        for (String key : new String[]{"enabled", "lava", "water", "falling-blocks"}) {
            String path = "mining-safety." + key;
            if (!config.contains(path)) {
                // Missing keys are filled with their `read` defaults, true for lava and
                // falling-blocks and false otherwise; the result reports whether anything was
                // written.
                config.set(path, key.equals("lava") || key.equals("falling-blocks")); changed = true;
            }
        }
        return changed;
    }

    static Lookup world(World world) { return world(world, Material::hasGravity); }

    static Lookup world(World world, Predicate<Material> gravity) {
        return (x, y, z) -> {
            // Returns null for an unloaded chunk instead of loading it, and `check` turns that
            // into `UNLOADED`.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
            Block block = world.getBlockAt(x, y, z);
            Material material = block.getType();
            boolean wet = material == Material.WATER || material == Material.BUBBLE_COLUMN
                    || block.getBlockData() instanceof Waterlogged data && data.isWaterlogged();
            return new Cell(material == Material.LAVA, wet, gravity.test(material));
        };
    }

    /**
     * Reports the first hazard found on the block above or the four sides.
     * Gravity blocks only count when they are directly above.
     */
    static Hazard check(Lookup lookup, int x, int y, int z, int maxY, Options options) {
        if (!options.enabled() || (!options.lava() && !options.water() && !options.fallingBlocks())) return null;
        for (int[] face : FACES) {
            boolean above = face[1] == 1;
            // Cells at or above `maxY` are skipped, so mining at maxY - 1 never checks above; side
            // cells are skipped when only falling blocks are enabled, since they can only report
            // fluids.
            if (y + face[1] >= maxY || !above && !options.lava() && !options.water()) continue;
            Cell cell = lookup.cell(x + face[0], y + face[1], z + face[2]);
            if (cell == null) return Hazard.UNLOADED;
            // Within one cell, lava takes priority over water, which takes priority over falling.
            if (options.lava() && cell.lava()) return Hazard.LAVA;
            if (options.water() && cell.water()) return Hazard.WATER;
            if (above && options.fallingBlocks() && cell.gravity()) return Hazard.FALLING;
        }
        return null;
    }
}
