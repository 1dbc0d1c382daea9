/*
 * Finds ore blocks around a point and turns the result into rod hints. A Lookup supplies block
 * keys by coordinates. scan walks a cube, maps each key to a family with family(), counts matches
 * and keeps the closest offset per family, and rodScan narrows the cube to a sphere by returning
 * null outside it. visible removes hidden families, and towards, heading and vertical turn a
 * Find's offset into an aim vector, a compass point and an up/down/level key. Options reads and
 * clamps the rod settings and throws IllegalArgumentException for unknown items or ore names.
 */
package at.pelnolin.vystormveins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Prospecting rod: scans nearby blocks for ore families and derives bearing hints. Scanning, aiming
 * and formatting are pure; Bukkit is only touched in {@code Options.read} and
 * {@code Options.families}, where a {@code null} server skips the item/block kind checks.
 */
final class Prospecting {

    private Prospecting() {}

    /** Block lookup at absolute coordinates — decouples the pure scanner from Bukkit. */
    @FunctionalInterface
    interface Lookup {
        /** The block key at {@code x, y, z}, or {@code null} when there is none. */
        String material(int x, int y, int z);
    }

    /** Prospecting settings read from the config; numeric values are clamped. */
    record Options(boolean enabled, Material item, boolean sneak, int radius,
                   long cooldownMillis, boolean particles, int lines, Set<String> hidden) {

        /** Disabled fallback settings. */
        static final Options INVALID = new Options(false, Material.AMETHYST_SHARD, true, 10, 8000, false, 1, Set.of());

        /** Default settings. */
        static final Options DEFAULTS = new Options(true, Material.AMETHYST_SHARD, true, 10, 8000, true, 3, Set.of());

        /**
         * Set.copyOf throws NullPointerException for a null set or null elements, so every Options
         * holds a non-null, unmodifiable set.
         */
        Options {
            // Keep an immutable copy.
            hidden = Set.copyOf(hidden);
        }

        /** Clamps config values to safe ranges; an unknown item is a configuration error. */
        static Options read(ConfigurationSection config) {
            // The default is the DEFAULTS item's enum name, which matchMaterial accepts.
            String name = config.getString("prospecting.item", DEFAULTS.item.name());
            Material item = Material.matchMaterial(name);
            // matchMaterial also accepts legacy names; the rod item must be a non-air item.
            if (item == null || item.isLegacy() || item == Material.AIR
                    || (Bukkit.getServer() != null && !item.isItem())) {
                throw new IllegalArgumentException("prospecting.item: unknown item " + name);
            }
            // The raw value is checked so that a scalar or a list with non-string entries fails
            // here instead of being handed to getStringList below.
            Object hidden = config.get("prospecting.hidden-ores");
            if (hidden != null && (!(hidden instanceof List<?> list)
                    || list.stream().anyMatch(entry -> !(entry instanceof String)))) {
                throw new IllegalArgumentException("prospecting.hidden-ores: expected a list of ore names, got "
                        + hidden);
            }
            return new Options(
                    config.getBoolean("prospecting.enabled", DEFAULTS.enabled),
                    item,
                    config.getBoolean("prospecting.sneak", DEFAULTS.sneak),
                    Math.clamp(config.getInt("prospecting.radius", DEFAULTS.radius), 2, 16),
                    Math.clamp(config.getLong("prospecting.cooldown-seconds",
                            DEFAULTS.cooldownMillis / 1000), 0, 3600) * 1000,
                    config.getBoolean("prospecting.particles", DEFAULTS.particles),
                    Math.clamp(config.getInt("prospecting.max-lines", DEFAULTS.lines), 1, 11),
                    families("prospecting.hidden-ores", config.getStringList("prospecting.hidden-ores")));
        }

        /**
         * Resolves entries to family keys: known family names are taken as they are, other entries
         * must name a block and map to its family. Unknown entries are config errors.
         */
        static Set<String> families(String path, List<String> entries) {
            Set<String> result = new HashSet<>();
            for (String entry : entries) {
                // Entries are trimmed and lowercased before matching, so " Iron " is looked up as
                // "iron".
                String name = entry.strip().toLowerCase(Locale.ROOT);
                if (NaturalReplacement.familyNames().contains(name)) {
                    result.add(name);
                    continue;
                }
                Material block = Material.matchMaterial(name);
                if (block == null || block.isLegacy() || block == Material.AIR
                        || (Bukkit.getServer() != null && !block.isBlock())) {
                    throw new IllegalArgumentException(path + ": unknown ore " + entry);
                }
                // The block's own key is passed as its extra ore, so any valid block yields a
                // family: "minecraft:deepslate_gold_ore" gives "gold", and "minecraft:stone" gives
                // "minecraft:stone".
                String key = block.getKey().toString();
                result.add(family(key, Set.of(key)));
            }
            return result;
        }
    }

    /** One discovered family: offset of its nearest block and how many blocks matched. */
    record Find(String family, int dx, int dy, int dz, int count) {
        double distance() {
            // Casting before multiplying keeps large offsets from overflowing int.
            return Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
        }
    }

    /** Compass points in 45° sectors starting south. */
    private static final List<String> COMPASS
            = List.of("S", "SW", "W", "NW", "N", "NE", "E", "SE");

    /** Translation key of an ore family. */
    static String translationKey(String family) {
        // Namespaced families become block.<namespace>.<path>, so "mymod:ruby" gives
        // "block.mymod.ruby"; plain families get the _ore suffix back, so "gold" gives
        // "block.minecraft.gold_ore", except ancient_debris.
        if (family.contains(":")) return "block." + family.replace(':', '.');
        return "block.minecraft." + (family.equals("ancient_debris") ? family : family + "_ore");
    }

    /**
     * Ore family of a block key, or {@code null} when it is no ore: vanilla {@code <x>_ore} and
     * {@code deepslate_<x>_ore} blocks collapse to {@code <x>}, ancient debris is its own family,
     * and any key contained in {@code extraOres} is its own family.
     */
    static String family(String key, Set<String> extraOres) {
        if (key == null) return null;
        // substring(10) strips the ten-character "minecraft:" prefix; keys in other namespaces
        // skip the vanilla rules and only match through extraOres.
        String path = key.startsWith("minecraft:") ? key.substring(10) : null;
        if (path != null) {
            if (path.equals("ancient_debris")) return "ancient_debris";
            // Every vanilla key ending in _ore counts: "minecraft:deepslate_copper_ore" gives
            // "copper", and "minecraft:nether_gold_ore" gives "nether_gold".
            if (path.endsWith("_ore")) {
                String base = path.substring(0, path.length() - 4);
                if (base.startsWith("deepslate_")) base = base.substring(10);
                return base;
            }
        }
        return extraOres.contains(key) ? key : null;
    }

    /** Like {@link #scan}, but limited to the sphere of {@code radius} around the origin. */
    static List<Find> rodScan(Lookup lookup, int ox, int oy, int oz, int radius, int minY,
                              int maxY, Set<String> extraOres) {
        return scan((x, y, z) -> {
            int dx = x - ox;
            int dy = y - oy;
            int dz = z - oz;
            // Integer sphere test: with radius 3, offset (2, 2, 1) is inside (9 ≤ 9) but (2, 2, 2)
            // at 12 is not. Returning null makes scan skip the block, since family(null) is null.
            return dx * dx + dy * dy + dz * dz <= radius * radius
                    ? lookup.material(x, y, z) : null;
        }, ox, oy, oz, radius, minY, maxY, extraOres);
    }

    /**
     * Scans the cube around {@code (ox, oy, oz)} for ore families, counting matches and keeping
     * each family's nearest position. {@code minY}/{@code maxY} bound the scanned heights.
     */
    static List<Find> scan(Lookup lookup, int ox, int oy, int oz, int radius,
                           int minY, int maxY, Set<String> extraOres) {
        // nearest holds each family's closest offset as {dx, dy, dz}; counts holds the total
        // matches per family.
        Map<String, int[]> nearest = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (int dy = -radius; dy <= radius; dy++) {
            int y = oy + dy;
            // minY is inclusive and maxY exclusive; heights outside that band are never looked up.
            if (y < minY || y >= maxY) continue;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    String family = family(lookup.material(ox + dx, y, oz + dz), extraOres);
                    if (family == null) continue;
                    counts.merge(family, 1, Integer::sum);
                    int[] best = nearest.get(family);
                    // The strict comparison keeps the first-scanned block when distances tie;
                    // scanning runs dy, then dx, then dz, each from -radius upward.
                    if (best == null || dx * dx + dy * dy + dz * dz
                            < best[0] * best[0] + best[1] * best[1] + best[2] * best[2]) {
                        nearest.put(family, new int[] {dx, dy, dz});
                    }
                }
            }
        }
        List<Find> result = new ArrayList<>();
        // counts.get never returns null here, because every family in nearest was counted first.
        nearest.forEach((family, d) -> result.add(
                new Find(family, d[0], d[1], d[2], counts.get(family))));
        // Nearest family first; ties are broken alphabetically so output is deterministic.
        result.sort(Comparator.comparingDouble(Find::distance).thenComparing(Find::family));
        return result;
    }

    /** The finds without the hidden families. */
    static List<Find> visible(List<Find> finds, Set<String> hidden) {
        // The same list is returned when nothing is hidden; otherwise the filtered list from
        // toList is unmodifiable.
        return hidden.isEmpty() ? finds
                : finds.stream().filter(find -> !hidden.contains(find.family())).toList();
    }

    /**
     * Unit direction from the eye towards a block center plus the distance:
     * {@code {x, y, z, distance}}. Returns {@code null} when the distance is below 0.01.
     */
    static double[] towards(double eyeX, double eyeY, double eyeZ, int targetX, int targetY, int targetZ) {
        // Adding 0.5 aims at the block center. Eye (0.5, 64.5, 0.5) and target (3, 64, 0) give the
        // offset (3, 0, 0), so the result is {1, 0, 0, 3}.
        double x = targetX + 0.5 - eyeX;
        double y = targetY + 0.5 - eyeY;
        double z = targetZ + 0.5 - eyeZ;
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < 0.01) return null;
        return new double[] {x / length, y / length, z / length, length};
    }

    /** Compass point for a horizontal offset; {@code null} for the directly-above-or-below case. */
    static String heading(int dx, int dz) {
        if (dx == 0 && dz == 0) return null;
        // Minecraft's +z is south and +x is east. dz = 1 gives 0° ("S"), dx = -1 gives 90° ("W"),
        // dx = 1 gives -90°, which floorMod maps to index 6 ("E"), and dx = -1, dz = 1 gives 45°
        // ("SW").
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        return COMPASS.get(Math.floorMod((int) Math.round(angle / 45), 8));
    }

    /** Vertical hint key for a vertical offset. */
    static String vertical(int dy) {
        // Offsets within ±2 count as level: dy 3 gives "up", -3 gives "down", and 2 gives "level".
        return dy > 2 ? "up" : dy < -2 ? "down" : "level";
    }
}
