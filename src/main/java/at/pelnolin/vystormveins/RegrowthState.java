/*
 * Keeps the regrowth records of tracked veins and splits freshly generated ore cells into veins.
 * partition flood-fills the OreCell input into face-connected Vein groups. Each Vein then judges
 * its own seeds through required, checkSeeds, lastSeed and warningDue, all of which count the
 * cells whose state is 0. compact folds a vein's cell positions into per-section bitsets, so
 * retired can answer later lookups without keeping the Cell objects.
 */
package at.pelnolin.vystormveins;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Regrowth bookkeeping: tracked veins, their cells, and one bit per retired
 * cell in each touched 16x16x16 section (64 longs per section). A vein keeps
 * a minimum of 10% of its cells (at least one) as seeds; it is exhausted once
 * fewer seeds remain.
 */
final class RegrowthState {
    List<Vein> veins = new ArrayList<>();
    List<Vein> deferred = new ArrayList<>();
    /**
     * Keyed by section(); each value holds 4096 bits, one per block of the section, and compact
     * creates it on first use.
     */
    Map<String, long[]> exhaustedSections = new HashMap<>();

    /**
     * The arithmetic shift floors negative coordinates, so x = -1 lands in section -1 and x = 17
     * in section 1.
     */
    private String section(String world, Cell c) {
        return world + ':' + (c.x >> 4) + ',' + (c.y >> 4) + ',' + (c.z >> 4);
    }

    /**
     * Packs the in-section position as y, x, z into 0..4095; for cell (17, -3, 5): y&15 = 13, x&15
     * = 1, z&15 = 5, giving 13*256 + 1*16 + 5 = 3349.
     */
    private int offset(Cell c) {
        return ((c.y & 15) << 8) | ((c.x & 15) << 4) | (c.z & 15);
    }

    void compact(Vein v) {
        for (Cell c : v.cells) {
            long[] bits = exhaustedSections.computeIfAbsent(section(v.world, c), key -> new long[64]);
            int offset = offset(c);
            // offset >> 6 picks the word, and the long shift uses only the low six bits, so offset
            // 3349 sets bit 21 of word 52.
            bits[offset >> 6] |= 1L << offset;
        }
    }

    boolean retired(String world, Cell c) {
        long[] bits = exhaustedSections.get(section(world, c));
        int offset = offset(c);
        // A section that compact never touched has no array and counts as not retired.
        return bits != null && (bits[offset >> 6] & (1L << offset)) != 0;
    }

    static final class Cell {
        int x;
        int y;
        int z;
        String material;
        String deposit;
        int state; // 0 while the cell is still a seed

        Cell(Generation.OreCell c) {
            x = c.x(); y = c.y(); z = c.z(); material = c.material(); deposit = c.deposit();
        }

        String key() {
            return x + "," + y + "," + z;
        }
    }

    static final class Vein {
        String world;
        String deposit;
        List<Cell> cells = new ArrayList<>();
        boolean exhausted;
        boolean warned;
        boolean reconcilePause;
        long nextGrowth;
        int cursor;

        int required() {
            // Ceiling of a tenth: 25 cells need 3 seeds, 1 cell needs 1, and an empty vein needs
            // 0.
            return (cells.size() + 9) / 10;
        }

        void checkSeeds() {
            // While the pause is set, the exhausted flag is left unchanged whatever the seed
            // count.
            if (reconcilePause) {
                return;
            }
            long seeds = cells.stream().filter(c -> c.state == 0).count();
            if (seeds < required()) {
                exhausted = true;
            }
        }

        boolean lastSeed(Cell c) {
            // True when breaking this seed would drop the count below required. With 25 cells and
            // exactly 3 seeds left, every remaining seed is a last seed; an exhausted vein never
            // reports one.
            return !exhausted && c.state == 0
                && cells.stream().filter(o -> o.state == 0).count() <= required();
        }

        /** True exactly once when at least 80% of the cells are no longer seeds. */
        boolean warningDue() {
            long removed = cells.stream().filter(c -> c.state != 0).count();
            // Integer form of removed/size < 0.8: with 10 cells and 8 removed, 40 < 40 is false,
            // so the warning fires once.
            if (removed * 5 < cells.size() * 4 || warned) {
                return false;
            }
            warned = true;
            return true;
        }
    }

    // --- pure algorithms ---------------------------------

    /** Deepslate ores share the family of their surface ore. */
    static String family(String material) {
        // For example, minecraft:deepslate_iron_ore maps to minecraft:iron_ore, so both join the
        // same vein.
        return material.replace("minecraft:deepslate_", "minecraft:");
    }

    /** Splits the cells into face-connected veins of the same deposit and ore family. */
    static List<Vein> partition(String world, List<Generation.OreCell> input) {
        // Insertion order makes each vein start at the earliest input cell not yet claimed; a
        // repeated position keeps its first slot but takes the later cell's data.
        Map<String, Cell> remaining = new LinkedHashMap<>();
        for (Generation.OreCell cell : input) {
            Cell c = new Cell(cell);
            remaining.put(c.key(), c);
        }
        List<Vein> result = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Cell start = remaining.values().iterator().next();
            // Cells leave remaining as soon as they are queued, so none is visited twice or lands
            // in two veins.
            remaining.remove(start.key());
            Vein vein = new Vein();
            vein.world = world;
            vein.deposit = start.deposit;
            ArrayDeque<Cell> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                Cell current = queue.remove();
                vein.cells.add(current);
                for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0},
                    {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                    String key = (current.x + d[0]) + "," + (current.y + d[1]) + "," + (current.z + d[2]);
                    Cell other = remaining.get(key);
                    // Deposit is compared null-safely. Both tests are made against the cell that
                    // reached the neighbour, so every cell of a vein shares the start cell's
                    // deposit and ore family.
                    if (other != null && Objects.equals(other.deposit, current.deposit)
                        && family(other.material).equals(family(current.material))) {
                        remaining.remove(key);
                        queue.add(other);
                    }
                }
            }
            result.add(vein);
        }
        return result;
    }

}
