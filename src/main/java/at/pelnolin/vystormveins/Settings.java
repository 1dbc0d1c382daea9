/*
 * Turns the plugin's configuration section into an immutable Settings record and reports
 * out-of-range values. read checks the deposits section (at most 32 entries) and builds one
 * VeinRule per deposit through readRule. DeepVeins then appends its own rule last, and every
 * failure is rethrown as an IllegalArgumentException whose message starts with the offending path.
 * warnRanges only reports values and their clamped effective values through the consumer and
 * changes nothing. Every block name passes through material, so rules hold namespaced keys.
 */
package at.pelnolin.vystormveins;

import at.pelnolin.vystormveins.engine.VeinRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;

/** The immutable runtime configuration. */
public record Settings(Set<String> worlds,
                       Set<String> replaceNatural,
                       List<VeinRule> rules) {
    public Settings(Set<String> worlds, boolean replaceVanilla, List<VeinRule> rules) {
        // A true flag expands to the legacy full replacement set; false means no natural
        // replacement.
        this(worlds, replaceVanilla ? NaturalReplacement.legacyAll() : Set.of(), rules);
    }

    public Settings {
        // The copies keep the record immutable whatever the caller later does with its
        // collections; Set.copyOf and List.copyOf reject null elements.
        worlds = Set.copyOf(worlds);
        replaceNatural = Set.copyOf(replaceNatural);
        rules = List.copyOf(rules);
    }

    public boolean replaceVanilla() {
        // Derived from the set, so any configured natural replacement counts as replacing vanilla.
        return !replaceNatural.isEmpty();
    }

    public static Settings read(ConfigurationSection config) {
        List<VeinRule> rules = new ArrayList<>();
        ConfigurationSection deposits = Objects.requireNonNull(
            config.getConfigurationSection("deposits"), "deposits missing");
        // The limit is checked before any rule is parsed.
        if (deposits.getKeys(false).size() > 32) {
            throw new IllegalArgumentException("Maximum 32 deposits");
        }
        for (String id : deposits.getKeys(false)) {
            try {
                rules.add(readRule(deposits, id));
            } catch (RuntimeException invalid) {
                // The deposit path is prefixed to the message, e.g. "deposits.iron: Invalid block
                // x", and the original exception is kept as the cause.
                throw new IllegalArgumentException("deposits." + id + ": " + invalid.getMessage(), invalid);
            }
        }
        try {
            // The deep vein adds its own rule after the deposits.
            DeepVeins.addRule(config, rules, Settings::material);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("deep-veins.vein: " + invalid.getMessage(), invalid);
        }
        // Duplicate world names collapse in the set.
        return new Settings(new HashSet<>(config.getStringList("worlds")),
                            NaturalReplacement.read(config), rules);
    }

    private static VeinRule readRule(ConfigurationSection deposits, String id) {
        ConfigurationSection cfg = Objects.requireNonNull(
            deposits.getConfigurationSection(id), "expected a deposit section");
        String ore = material(cfg.getString("ore", ""));
        // A missing deep-ore key yields null, while a present but invalid one fails like any other
        // block.
        String deep = cfg.contains("deep-ore") ? material(cfg.getString("deep-ore", "")) : null;
        Set<String> hosts = new HashSet<>();
        for (String host : cfg.getStringList("hosts")) {
            hosts.add(material(host));
        }
        if (hosts.isEmpty()) throw new IllegalArgumentException(id + ": hosts must not be empty");
        Set<String> biomes = new HashSet<>();
        for (String biome : cfg.getStringList("biomes")) {
            NamespacedKey key = NamespacedKey.fromString(biome);
            // A biome must parse as a namespaced key and exist in the biome registry; it is stored
            // in the key's full namespaced form.
            if (key == null || Registry.BIOME.get(key) == null)
                throw new IllegalArgumentException("Unknown biome " + biome);
            biomes.add(key.toString());
        }
        // Defaults when a key is absent: min-y -64, max-y 192, attempts 3, size 32, chance 1.
        return new VeinRule(id, ore, deep, hosts, biomes,
            cfg.getInt("min-y", -64), cfg.getInt("max-y", 192),
            cfg.getInt("attempts", 3), cfg.getInt("size", 32),
            cfg.getDouble("chance", 1));
    }

    /**
     * Reports values outside the supported ranges together with the clamped
     * value, and names every deposit that sets its own regrowth switch next
     * to the master switch.
     */
    static void warnRanges(ConfigurationSection config, Consumer<String> warn) {
        range(config, "claims.minutes", 1, 240, warn);
        range(config, "claims.max-blocks", 1, 512, warn);
        range(config, "deep-veins.players", 1, 16, warn);
        range(config, "deep-veins.radius", 2, 48, warn);
        range(config, "deep-veins.xp-per-block", 0, 1000, warn);
        range(config, "ore-map.depth", 1, 32, warn);
        range(config, "ore-map.cooldown-seconds", 0, 3600, warn);
        range(config, "prospecting.radius", 2, 16, warn);
        range(config, "prospecting.cooldown-seconds", 0, 3600, warn);
        range(config, "prospecting.max-lines", 1, 11, warn);
        range(config, "vein-mining.max-blocks", 1, 128, warn);
        range(config, "regrowth.max-tracked-blocks", 100, 1000000, warn);
        range(config, "regrowth.interval-seconds", 1, 86400, warn);

        ConfigurationSection deposits = config.getConfigurationSection("deposits");
        if (deposits != null) {
            for (String id : deposits.getKeys(false)) {
                String path = "deposits." + id + ".regrowth.";
                range(config, path + "interval-seconds", 1, 86400, warn);
                // Only an explicit per-deposit enabled key is reported, next to the master value,
                // which reads as true when unset.
                if (config.contains(path + "enabled")) {
                    warn.accept(path + "enabled = " + config.getBoolean(path + "enabled")
                        + " (master " + config.getBoolean("regrowth.master", true)
                        + ")");
                }
            }
        }
    }

    private static void range(ConfigurationSection config, String path,
                              int min, int max,
                              Consumer<String> warn) {
        // Absent keys are skipped, so defaults never cause a warning.
        if (!config.contains(path)) return;
        // Read as a long so values beyond the int range still compare; e.g. claims.minutes = 300
        // reports effective value 240.
        long value = config.getLong(path);
        if (value < min || value > max) {
            warn.accept(path + " = " + value + " is outside " + min + ".." + max
                + "; effective value " + Math.clamp(value, min, max));
        }
    }

    private static String material(String value) {
        Material material = Material.matchMaterial(value);
        // Unknown names, non-block materials and air are all rejected.
        if (material == null || !material.isBlock() || material.isAir()) {
            throw new IllegalArgumentException("Invalid block " + value);
        }
        // Normalises to the namespaced key, e.g. minecraft:iron_ore.
        return material.getKey().toString();
    }
}
