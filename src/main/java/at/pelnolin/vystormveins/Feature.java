/*
 * Defines the plugin's on/off switches. Each switch has a YAML path, a default, and optionally a
 * parent switch it depends on. Switches.read turns a configuration section into the set of
 * switches that read as off. Switches.on answers per switch and also walks the parent chain, so a
 * child is off whenever its parent is. addMissingKeys fills a fixed list of switches into an
 * existing file from the bundled defaults, together with their comments.
 */
package at.pelnolin.vystormveins;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

enum Feature {
    GENERATION("generation.enabled", true, null),
    REPLACE_COAL("replace_natural.coal", false, GENERATION),
    REPLACE_IRON("replace_natural.iron", false, GENERATION),
    REPLACE_COPPER("replace_natural.copper", false, GENERATION),
    REPLACE_GOLD("replace_natural.gold", false, GENERATION),
    REPLACE_REDSTONE("replace_natural.redstone", false, GENERATION),
    REPLACE_LAPIS("replace_natural.lapis", false, GENERATION),
    REPLACE_DIAMOND("replace_natural.diamond", false, GENERATION),
    REPLACE_EMERALD("replace_natural.emerald", false, GENERATION),
    REPLACE_NETHER_GOLD("replace_natural.nether_gold", false, GENERATION),
    REPLACE_NETHER_QUARTZ("replace_natural.nether_quartz", false, GENERATION),
    REPLACE_ANCIENT_DEBRIS("replace_natural.ancient_debris", false, GENERATION),
    CHUNK_PREVIEW("chunk-preview.enabled", true, GENERATION),
    PROSPECTING("prospecting.enabled", true, null),
    VEIN_MINING("vein-mining.enabled", false, null),
    MINING_SAFETY("mining-safety.enabled", false, VEIN_MINING),
    ORE_MAP("ore-map.enabled", false, null),
    CLAIMS("claims.enabled", true, null),
    DEEP_VEINS("deep-veins.enabled", true, null),
    REGROWTH_MASTER("regrowth.master", true, null),
    REGROWTH("regrowth.enabled", false, null),
    JOURNAL("mining-journal.enabled", true, null),
    RANKINGS("rankings.enabled", true, null),
    TUTORIAL("tutorial.enabled", true, null);

    final String path;
    final boolean defaultOn;
    /** The switch this one depends on: while it is off, this one is off too. */
    final Feature needs;
    /**
     * Only these switches are filled in by addMissingKeys. Any other switch absent from a file
     * stays absent and falls back to defaultOn when read.
     */
    static final List<Feature> NEW_KEYS = List.of(GENERATION, CHUNK_PREVIEW, JOURNAL,
            RANKINGS, TUTORIAL, REGROWTH_MASTER);

    Feature(String path, boolean defaultOn, Feature needs) {
        this.path = path;
        this.defaultOn = defaultOn;
        this.needs = needs;
    }

    /** The translation keys presenting this feature. */
    String description() {
        // Lower-cases the constant name and swaps underscores for hyphens, so REPLACE_NETHER_GOLD
        // yields switches.replace-nether-gold. label builds the matching switch-names key the same
        // way.
        return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    String label() {
        return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Toggled features whose effect takes a restart rather than a reload. */
    boolean needsRestart() {
        return this == TUTORIAL;
    }

    /**
     * Writes the listed switches that are missing from the file, with the
     * defaults' value and comments; returns whether anything was added.
     */
    static boolean addMissingKeys(YamlConfiguration config, YamlConfiguration defaults) {
        boolean changed = false;
        for (Feature feature : NEW_KEYS) {
            if (config.contains(feature.path, true))
                continue;
            // The section is the text before the first dot, for example chunk-preview for
            // chunk-preview.enabled. Whether it exists must be checked before set, because setting
            // the path creates the section.
            String section = feature.path.substring(0, feature.path.indexOf('.'));
            boolean newSection = !config.contains(section, true);
            // The defaults file's value wins; defaultOn is used only when the defaults lack the
            // path.
            config.set(feature.path, defaults.getBoolean(feature.path, feature.defaultOn));
            // Section comments are copied only when this call created the section, so a section
            // already in the user's file keeps its comments.
            if (newSection)
                config.setComments(section, defaults.getComments(section));
            config.setComments(feature.path, defaults.getComments(feature.path));
            changed = true;
        }
        return changed;
    }

    /** A read-only copy of the switch configuration. */
    static final class Switches {
        /**
         * Holds only the switches read as off; parent dependencies are not stored here and are
         * resolved later in on.
         */
        private final Set<Feature> off = EnumSet.noneOf(Feature.class);

        static Switches read(ConfigurationSection config) {
            Switches switches = new Switches();
            for (Feature feature : values()) {
                // A null section means every switch takes its default, so VEIN_MINING and all
                // REPLACE_ switches, for example, end up off.
                boolean on = config == null ? feature.defaultOn
                        : config.getBoolean(feature.path, feature.defaultOn);
                if (!on)
                    switches.off.add(feature);
            }
            return switches;
        }

        /**
         * Builds a set with exactly the given switches off, ignoring defaults; repeated arguments
         * collapse into one entry in the EnumSet.
         */
        static Switches without(Feature... off) {
            Switches switches = new Switches();
            switches.off.addAll(List.of(off));
            return switches;
        }

        boolean on(Feature feature) {
            if (off.contains(feature))
                return false;
            // Recurses through needs: MINING_SAFETY is on only when it is not listed off and
            // VEIN_MINING is also on.
            return feature.needs == null || on(feature.needs);
        }

        /** The explicitly switched-off features. */
        Set<Feature> off() {
            // Returns a fresh EnumSet, so callers cannot change this object's set.
            return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
        }

        @Override
        public boolean equals(Object other) {
            // Compares only the explicit off sets. without(GENERATION) and without(GENERATION,
            // REPLACE_COAL) are therefore unequal, even though on gives the same answers for both.
            return other instanceof Switches s && s.off.equals(off);
        }

        @Override
        public int hashCode() {
            return off.hashCode();
        }
    }
}
