/*
 * Runs the ore-vein generator over one 16 by 16 chunk column and can swap listed vanilla ores for
 * their host stone. run first lets the generator write into a capturing volume, then replaces the
 * natural ores in the real volume, and only then writes the captured ores. That order keeps the
 * replacement pass from turning freshly generated ores back into stone. plan wraps run in a second
 * capturing volume that records every edit with the material it replaces, filters the edits by an
 * editable test, and returns a Plan to check and apply later. region and world adapt Bukkit's
 * limited region and world to BlockVolume using namespaced material keys.
 */
package at.pelnolin.vystormveins;

import at.pelnolin.vystormveins.engine.BlockVolume;
import at.pelnolin.vystormveins.engine.VeinGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.generator.LimitedRegion;

public final class Generation {
    private Generation() {}

    /** Natural ore -> the stone it is replaced with. */
    private static final Map<String, String> BASE = Map.ofEntries(
            Map.entry("minecraft:coal_ore", "minecraft:stone"),
            Map.entry("minecraft:iron_ore", "minecraft:stone"),
            Map.entry("minecraft:copper_ore", "minecraft:stone"),
            Map.entry("minecraft:gold_ore", "minecraft:stone"),
            Map.entry("minecraft:redstone_ore", "minecraft:stone"),
            Map.entry("minecraft:lapis_ore", "minecraft:stone"),
            Map.entry("minecraft:diamond_ore", "minecraft:stone"),
            Map.entry("minecraft:emerald_ore", "minecraft:stone"),
            Map.entry("minecraft:deepslate_coal_ore", "minecraft:deepslate"),
            Map.entry("minecraft:deepslate_iron_ore", "minecraft:deepslate"),
            Map.entry("minecraft:deepslate_copper_ore", "minecraft:deepslate"),
            Map.entry("minecraft:deepslate_gold_ore", "minecraft:deepslate"),
            Map.entry("minecraft:deepslate_redstone_ore", "minecraft:deepslate"),
            Map.entry("minecraft:deepslate_lapis_ore", "minecraft:deepslate"),
            Map.entry("minecraft:deepslate_diamond_ore", "minecraft:deepslate"),
            Map.entry("minecraft:deepslate_emerald_ore", "minecraft:deepslate"),
            Map.entry("minecraft:ancient_debris", "minecraft:netherrack"),
            Map.entry("minecraft:nether_quartz_ore", "minecraft:netherrack"),
            Map.entry("minecraft:nether_gold_ore", "minecraft:netherrack"));

    /** A single generated ore block and the deposit it belongs to. */
    public record OreCell(int x, int y, int z, String material, String deposit) {
        public OreCell(int x, int y, int z, String material) {
            // Cells built with this constructor carry an empty deposit name.
            this(x, y, z, material, "");
        }
    }

    public record Result(int removed, int placed) {}

    public static Result run(BlockVolume real, long seed, int cx, int cz,
                             Settings settings, boolean preview) {
        // Delegates with a consumer that ignores the generated cells.
        return run(real, seed, cx, cz, settings, preview, ores -> { });
    }

    public static Result run(BlockVolume real, long seed, int cx, int cz,
                             Settings settings, boolean preview,
                             Consumer<List<OreCell>> generated) {
        return run(real, seed, cx, cz, settings, preview, generated, null);
    }

    /**
     * The full pass. With {@code preview} nothing is written to the world; the
     * result still counts what would be removed and placed.
     */
    public static Result run(BlockVolume real, long seed, int cx, int cz,
                             Settings settings, boolean preview,
                             Consumer<List<OreCell>> generated,
                             Consumer<Map<String, Integer>> summary) {
        // Record the generator's placements first; they are written after the
        // vanilla ores have been replaced.
        Map<Position, String> planned = new LinkedHashMap<>();
        // Deposit names are recorded only for placements made through the five-argument place; a
        // position placed without one has no entry here.
        Map<Position, String> deposits = new LinkedHashMap<>();
        // Reads pass straight through to the real volume, so the generator sees the world as it
        // was before any of its own placements; writes are only captured.
        BlockVolume planning = new BlockVolume() {
            public int minY() { return real.minY(); }
            public int maxY() { return real.maxY(); }
            public String material(int x, int y, int z) { return real.material(x, y, z); }
            public String biome(int x, int y, int z) { return real.biome(x, y, z); }
            public void place(int x, int y, int z, String material) {
                // A later placement at the same position replaces the material but keeps the
                // position's first insertion order.
                planned.put(new Position(x, y, z), material);
            }
            public void place(int x, int y, int z, String material, String deposit) {
                place(x, y, z, material);
                deposits.put(new Position(x, y, z), deposit);
            }
        };
        // The returned count is the generator's own and becomes Result.placed, even in preview
        // where nothing is written.
        int placed = VeinGenerator.generate(planning, seed, cx, cz, settings.rules(), false);
        if (summary != null) {
            // TreeMap sorts the per-material counts by key; each captured position is counted
            // once, with its last material.
            Map<String, Integer> counts = new TreeMap<>();
            planned.values().forEach(material -> counts.merge(material, 1, Integer::sum));
            summary.accept(Collections.unmodifiableMap(counts));
        }
        int removed = 0;
        if (settings.replaceVanilla()) {
            // Scans every block of the chunk column from minY up to but not including maxY; for cx
            // = -2 the x range is -32 to -17.
            for (int y = real.minY(); y < real.maxY(); y++) {
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        String m = real.material(x, y, z);
                        // A block is replaced only if it is listed in replaceNatural and also has
                        // a host stone in BASE.
                        if (!settings.replaceNatural().contains(m)) continue;
                        String base = BASE.get(m);
                        if (base == null) continue;
                        removed++;
                        // In preview the removal is still counted, so the result reports what a
                        // real pass would do.
                        if (!preview) real.place(x, y, z, base);
                    }
                }
            }
        }
        // Generated ores are written after the replacement scan. Written first, a generated iron
        // ore would be turned into stone by the scan whenever iron is listed.
        if (!preview) planned.forEach((p, m) -> real.place(p.x(), p.y(), p.z(), m));
        if (!preview && !planned.isEmpty()) {
            // The deposit looked up here is null for cells placed without a deposit name. The
            // callback is skipped in preview and when nothing was planned.
            generated.accept(planned.entrySet().stream()
                    .map(e -> new OreCell(e.getKey().x(), e.getKey().y(), e.getKey().z(),
                            e.getValue(), deposits.get(e.getKey())))
                    .toList());
        }
        return new Result(removed, placed);
    }

    /** Immutable block coordinate used as a key for planned placements. */
    record Position(int x, int y, int z) {}
    /** One recorded block edit against the material observed before it. */
    record Change(Position at, String original, String replacement) {}

    /** The recorded edits of one generation pass, to be checked and applied later. */
    record Plan(Result result, List<Change> changes, List<OreCell> ores) {
        boolean matches(BlockVolume world) {
            // True when every recorded original still holds in the world; a plan with no changes
            // always matches.
            return changes.stream().allMatch(change -> {
                Position p = change.at();
                return change.original().equals(world.material(p.x(), p.y(), p.z()));
            });
        }

        void apply(BlockVolume world) {
            // Writes each replacement in recorded order without rechecking the originals; matches
            // is the separate check for that.
            changes.forEach(change -> {
                Position p = change.at();
                world.place(p.x(), p.y(), p.z(), change.replacement());
            });
        }
    }

    /**
     * Records the edits of a generation pass without touching the world,
     * keeping only the positions that are editable.
     */
    static Plan plan(BlockVolume real, long seed, int x, int z, Settings settings,
                     Consumer<Map<String, Integer>> summary,
                     Predicate<Position> editable) {
        // Keyed by position, so a second edit at the same spot overwrites the first and the last
        // replacement is kept. The original stays the pre-pass material because the recorder never
        // writes to real.
        Map<Position, Change> changes = new LinkedHashMap<>();
        List<OreCell> ores = new ArrayList<>();
        BlockVolume recorder = new BlockVolume() {
            public int minY() { return real.minY(); }
            public int maxY() { return real.maxY(); }
            public String biome(int x, int y, int z) { return real.biome(x, y, z); }
            public String material(int x, int y, int z) { return real.material(x, y, z); }
            public void place(int x, int y, int z, String material) {
                Position p = new Position(x, y, z);
                changes.put(p, new Change(p, real.material(x, y, z), material));
            }
        };
        // With preview off, both the stone replacements and the ore placements go through the
        // recorder, in that order. A position that gets both ends up recording the ore.
        run(recorder, seed, x, z, settings, false, ores::addAll, null);
        // Dropping positions that are not editable also drops their ore cells on the next line, so
        // the summary and the placed count cover only edits that will be applied.
        changes.keySet().removeIf(position -> !editable.test(position));
        ores.removeIf(cell -> !changes.containsKey(new Position(cell.x(), cell.y(), cell.z())));
        TreeMap<String, Integer> counts = new TreeMap<>();
        ores.forEach(cell -> counts.merge(cell.material(), 1, Integer::sum));
        summary.accept(counts);
        // Counts kept positions whose original was a replaceable natural ore, including positions
        // whose final replacement is a generated ore rather than stone.
        int removed = (int) changes.values().stream()
                .filter(c -> settings.replaceNatural().contains(c.original())
                        && BASE.containsKey(c.original()))
                .count();
        // placed is the number of surviving ore cells, which can be lower than the generator's own
        // count that run reports.
        return new Plan(new Result(removed, ores.size()),
                List.copyOf(changes.values()), List.copyOf(ores));
    }

    /** Live adapter over a generator's limited region. */
    public static BlockVolume region(LimitedRegion region, int min, int max) {
        return new BlockVolume() {
            public int minY() { return min; }
            public int maxY() { return max; }
            public String material(int x, int y, int z) {
                // Materials are reported as their namespaced key, for example minecraft:stone,
                // which is the form BASE and the generator's rules compare against.
                return region.getType(x, y, z).getKey().toString();
            }
            public String biome(int x, int y, int z) {
                return ((Keyed) region.getBiome(x, y, z)).getKey().toString();
            }
            public void place(int x, int y, int z, String m) {
                // matchMaterial turns the namespaced key back into a Material.
                region.setType(x, y, z, Material.matchMaterial(m));
            }
        };
    }

    /** Live adapter over the entire world. */
    public static BlockVolume world(World world) {
        return new BlockVolume() {
            public int minY() { return world.getMinHeight(); }
            // Bukkit's maximum height is exclusive, which matches the y < maxY loop in run.
            public int maxY() { return world.getMaxHeight(); }
            public String material(int x, int y, int z) {
                return world.getBlockAt(x, y, z).getType().getKey().toString();
            }
            public String biome(int x, int y, int z) {
                return ((Keyed) world.getBiome(x, y, z)).getKey().toString();
            }
            public void place(int x, int y, int z, String m) {
                // Physics is not applied, so neighbouring blocks are not updated by these edits.
                world.getBlockAt(x, y, z)
                        .setType(Material.matchMaterial(m), false);
            }
        };
    }
}
