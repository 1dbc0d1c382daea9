/*
 * Plans ore veins for one 16 by 16 chunk column and can then write them into a block volume. Each
 * rule, in list order, gets its own seeded random stream. It rolls its attempts, picks an origin
 * inside the chunk and the rule's clipped height range, and grows a vein by a random walk over
 * adjacent host cells. Planned cells gather in a map: the first rule to claim a cell keeps it, and
 * later rules see planned ores as that cell's material. Nothing is written until all rules have
 * run, and nothing at all in preview mode.
 */
package at.pelnolin.vystormveins.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;

public final class VeinGenerator {
    /**
     * These are the six face-adjacent offsets, so the walk never moves diagonally.
     */
    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0},
            {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private VeinGenerator() {
    }

    /**
     * Returns the number of distinct planned cells. chunkX and chunkZ are chunk coordinates,
     * scaled by 16 to blocks with overflow checks that throw ArithmeticException.
     */
    public static int generate(BlockVolume volume, long worldSeed, int chunkX, int chunkZ,
                               List<VeinRule> rules, boolean preview) {
        Objects.requireNonNull(volume, "volume");
        Objects.requireNonNull(rules, "rules");

        int worldMin = volume.minY();
        int worldMax = volume.maxY();
        if (worldMin >= worldMax) throw new IllegalArgumentException("volume minY must be less than maxY");

        int startX = Math.multiplyExact(chunkX, 16);
        int startZ = Math.multiplyExact(chunkZ, 16);
        // The end is inclusive: chunk 2 covers x 32 to 47.
        int endX = Math.addExact(startX, 15);
        int endZ = Math.addExact(startZ, 15);
        // Both maps fill through putIfAbsent, so a cell's material and deposit id come from the
        // same first claiming rule.
        Map<Cell, String> planned = new HashMap<>();
        Map<Cell, String> deposits = new HashMap<>();

        for (VeinRule rule : rules) {
            Objects.requireNonNull(rule, "rules must not contain null");
            int lowY = Math.max(worldMin, rule.minY());
            // The volume's maxY is exclusive, hence the -1. A volume from -64 to 320 and a rule
            // from -100 to 400 clip to -64..319.
            int highY = Math.min(worldMax - 1, rule.maxY());
            // Rules that cannot place anything are skipped before a random stream is created.
            if (lowY > highY || rule.attempts() == 0 || rule.chance() == 0 || rule.hosts().isEmpty()) continue;

            // A rule's draws depend only on the world seed, the chunk and that rule's fields, not
            // on the other rules in the list.
            SplittableRandom random = new SplittableRandom(ruleSeed(worldSeed, chunkX, chunkZ, rule));
            for (int attempt = 0; attempt < rule.attempts(); attempt++) {
                // nextDouble is below 1, so a chance of 1 passes every attempt.
                if (random.nextDouble() >= rule.chance()) continue;

                int x = startX + random.nextInt(16);
                // The bound is exclusive, so +1 makes highY reachable.
                int y = random.nextInt(lowY, highY + 1);
                int z = startZ + random.nextInt(16);
                Cell origin = new Cell(x, y, z);
                // A rejected origin still uses up its attempt.
                if (!eligible(volume, planned, origin, rule)) continue;

                // deepOre replaces ore only below y 0.
                put(planned, origin, outputMaterial(rule, y));
                deposits.putIfAbsent(origin, rule.id());
                // Random walk through neighbouring cells that stay inside the chunk and height range.
                for (int placed = 1; placed < rule.size(); placed++) {
                    List<Cell> choices = new ArrayList<>(6);
                    for (int[] step : STEPS) {
                        // Long arithmetic keeps a step past the int range from wrapping before the
                        // bounds check.
                        long candidateX = (long) x + step[0];
                        long candidateY = (long) y + step[1];
                        long candidateZ = (long) z + step[2];
                        if (candidateX < startX || candidateX > endX
                                || candidateZ < startZ || candidateZ > endZ
                                || candidateY < lowY || candidateY > highY) {
                            continue;
                        }
                        Cell candidate = new Cell((int) candidateX, (int) candidateY, (int) candidateZ);
                        // Cells already planned are excluded, so the walk never revisits a cell.
                        if (!planned.containsKey(candidate) && eligible(volume, planned, candidate, rule)) {
                            choices.add(candidate);
                        }
                    }
                    // At a dead end the vein stays shorter than size.
                    if (choices.isEmpty()) break;
                    Cell next = choices.get(random.nextInt(choices.size()));
                    put(planned, next, outputMaterial(rule, next.y));
                    deposits.putIfAbsent(next, rule.id());
                    // The walk continues from the newest cell, so a vein is a single path, not a
                    // branching blob.
                    x = next.x;
                    y = next.y;
                    z = next.z;
                }
            }
        }

        // Writes happen only after planning, so no read during planning sees this call's own
        // placements. HashMap order makes the write order unspecified.
        if (!preview) {
            planned.forEach((cell, material) -> volume.place(cell.x, cell.y, cell.z, material, deposits.get(cell)));
        }
        return planned.size();
    }

    /**
     * A planned material takes precedence over the volume's block. The biome is queried only when
     * the rule restricts biomes; an empty set allows every biome. A null from the volume throws.
     */
    private static boolean eligible(BlockVolume volume, Map<Cell, String> planned, Cell cell, VeinRule rule) {
        String current = planned.get(cell);
        if (current == null) {
            current = Objects.requireNonNull(volume.material(cell.x, cell.y, cell.z), "volume material");
        }
        if (!rule.hosts().contains(current)) return false;
        if (!rule.biomes().isEmpty()) {
            String biome = Objects.requireNonNull(volume.biome(cell.x, cell.y, cell.z), "volume biome");
            if (!rule.biomes().contains(biome)) return false;
        }
        return true;
    }

    /**
     * The first claim on a cell wins; later rules cannot overwrite it.
     */
    private static void put(Map<Cell, String> planned, Cell cell, String material) {
        planned.putIfAbsent(cell, material);
    }

    private static String outputMaterial(VeinRule rule, int y) {
        return y < 0 && rule.deepOre() != null ? rule.deepOre() : rule.ore();
    }

    // Deterministic seed derived from the world seed, chunk position and every rule field.
    private static long ruleSeed(long worldSeed, int chunkX, int chunkZ, VeinRule rule) {
        long value = mix(worldSeed ^ 0x9E3779B97F4A7C15L);
        // chunkX is sign-extended here, while chunkZ below is zero-extended. -1 gives all 64 bits
        // set for X but only the low 32 for Z.
        value = mix(value ^ chunkX);
        value = mix(value ^ Integer.toUnsignedLong(chunkZ));
        value = mix(value ^ stableHash(rule.id()));
        value = mix(value ^ stableHash(rule.ore()));
        value = mix(value ^ (rule.deepOre() == null ? 0 : stableHash(rule.deepOre())));
        value = mix(value ^ rule.minY());
        // maxY is moved into the high 32 bits so it mixes differently from minY.
        value = mix(value ^ ((long) rule.maxY() << 32));
        // attempts is at most 64 and fits below bit 16, where size starts.
        value = mix(value ^ rule.attempts() ^ ((long) rule.size() << 16));
        value = mix(value ^ Double.doubleToLongBits(rule.chance()));
        // Sorting makes the seed independent of set iteration order.
        for (String host : rule.hosts().stream().sorted().toList()) value = mix(value ^ stableHash(host));
        for (String biome : rule.biomes().stream().sorted().toList()) value = mix(value ^ stableHash(biome));
        return value;
    }

    // 64-bit FNV-1a over the UTF-16 chars.
    private static long stableHash(String text) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < text.length(); i++) {
            // Each 16-bit char is folded in whole, not split into bytes.
            hash ^= text.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Record equality and hashCode let equal coordinates share one map entry.
     */
    private record Cell(int x, int y, int z) {
    }
}
