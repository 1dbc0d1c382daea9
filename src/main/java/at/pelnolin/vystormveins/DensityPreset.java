/*
 * Rewrites a loaded YAML config in place and returns one readable line per changed value.
 * rebalance runs the deep-vein default migration once. overlay copies preset values under the two
 * deposit roots.
 */
package at.pelnolin.vystormveins;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Applies density presets and the deep-vein migration to the config.
 */
final class DensityPreset {

    /** The preset names. */
    static final List<String> NAMES =
            List.of("mixed", "rare-large", "frequent-small", "deep-rebalance");

    /**
     * Moves the old deep-vein defaults once, recorded in
     * {@code migrations.deep-vein-rebalance}; returns the changed lines.
     */
    static List<String> rebalance(YamlConfiguration config) {
        // A missing marker reads as 0, so the migration stays pending until the marker reaches 1.
        if (config.getInt("migrations.deep-vein-rebalance") >= 1) return List.of();
        if (!DeepVeins.migrateDefaults(config)) return List.of();
        // The marker is written only when values changed. A config without the old defaults can
        // still migrate later if it gains them.
        config.set("migrations.deep-vein-rebalance", 1);
        return List.of("deep-veins.vein.size  48 → 24",
                "deep-veins.vein.chance  0.02 → 0.01",
                "migrations.deep-vein-rebalance  → 1");
    }

    /**
     * Copies the preset's {@code deposits} and {@code replace_natural} values into the
     * config; returns the changed lines.
     */
    static List<String> overlay(YamlConfiguration config, YamlConfiguration preset) {
        List<String> changes = new ArrayList<>();
        for (String root : List.of("deposits", "replace_natural")) {
            // Both roots must exist in the preset; a missing one throws NullPointerException
            // naming the root.
            var section = Objects.requireNonNull(preset.getConfigurationSection(root), root);
            // Keys are walked deeply, and sections are skipped so that only leaf values are
            // copied.
            for (String key : section.getKeys(true)) {
                if (section.isConfigurationSection(key)) continue;
                // Regrowth settings are left as configured.
                if (key.contains(".regrowth.")) continue;
                String path = root + "." + key;
                Object before = config.get(path);
                Object after = section.get(key);
                // Equal values, including both null, produce no line. A key absent from the config
                // shows null as its old value.
                if (Objects.equals(before, after)) continue;
                changes.add(path + "  " + before + " → " + after);
                config.set(path, after);
            }
        }
        return changes;
    }
}
