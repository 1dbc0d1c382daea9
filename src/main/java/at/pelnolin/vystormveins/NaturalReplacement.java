/*
 * Defines which natural ore block ids belong to each configurable family and turns the
 * `replace_natural` map into the set of ids to clear. The older single `replace-vanilla` flag is
 * still read when the map is absent.
 */
package at.pelnolin.vystormveins;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

final class NaturalReplacement {
    private static final Map<String, Set<String>> FAMILIES;
    static {
        // Insertion order is kept so `familyNames` lists families in the order declared here.
        Map<String, Set<String>> families = new LinkedHashMap<>();
        for (String ore : List.of("coal", "iron", "copper", "gold", "redstone", "lapis", "diamond", "emerald"))
            families.put(ore, Set.of("minecraft:" + ore + "_ore", "minecraft:deepslate_" + ore + "_ore"));
        families.put("nether_gold", Set.of("minecraft:nether_gold_ore"));
        families.put("nether_quartz", Set.of("minecraft:nether_quartz_ore"));
        families.put("ancient_debris", Set.of("minecraft:ancient_debris"));
        FAMILIES = Collections.unmodifiableMap(families);
    }
    private NaturalReplacement() {}

    static Set<String> familyNames() { return FAMILIES.keySet(); }

    static Set<String> legacyAll() {
        Set<String> result = new HashSet<>();
        // The legacy replace-vanilla flag excludes ancient debris.
        FAMILIES.forEach((name, ores) -> { if (!name.equals("ancient_debris")) result.addAll(ores); });
        return Set.copyOf(result);
    }

    static Set<String> read(ConfigurationSection config) {
        // `contains` with true ignores defaults, so only an explicit `replace_natural` entry
        // switches off the legacy path; the legacy flag then selects every family except ancient
        // debris.
        if (!config.contains("replace_natural", true)) return config.getBoolean("replace-vanilla", false) ? legacyAll() : Set.of();
        ConfigurationSection section = config.getConfigurationSection("replace_natural");
        if (section == null) throw new IllegalArgumentException("replace_natural must be a map of ore names to true/false");
        Set<String> result = new HashSet<>();
        for (String key : section.getKeys(false)) {
            if (!FAMILIES.containsKey(key)) throw new IllegalArgumentException("Unknown replace_natural ore: " + key);
            // Unknown names and non-boolean values both throw, so a typo fails loudly instead of
            // being ignored.
            if (!(section.get(key) instanceof Boolean enabled)) throw new IllegalArgumentException("replace_natural." + key + " must be true/false");
            // For example `{iron: true, coal: false}` yields the iron ore and deepslate iron ore
            // ids only.
            if (enabled) result.addAll(FAMILIES.get(key));
        }
        return Set.copyOf(result);
    }
}
