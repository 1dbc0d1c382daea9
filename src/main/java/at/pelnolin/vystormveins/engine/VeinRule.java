/*
 * Holds one validated, immutable vein rule. The constructor rejects blank or malformed keys,
 * inverted height ranges, and out-of-range attempts, size or chance before any field is set, so
 * every instance the generator sees meets these bounds.
 */
package at.pelnolin.vystormveins.engine;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public record VeinRule(String id, String ore, String deepOre, Set<String> hosts, Set<String> biomes,
                       int minY, int maxY, int attempts, int size, double chance) {
    /**
     * A lowercase namespace, a colon, then a path that may also use slashes: "ab:c/d" matches,
     * "Ab" does not.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public VeinRule(String id, String ore, String deepOre, Set<String> hosts, Set<String> biomes,
                    int minY, int maxY, int attempts, int size, double chance) {
        // id only has to be non-blank; it is not checked against the key pattern.
        id = requireText(id, "id");
        ore = requireKey(ore, "ore");
        // deepOre is optional; null means ore is used at every height.
        deepOre = deepOre == null ? null : requireKey(deepOre, "deepOre");
        // Hosts and biomes become unmodifiable sets, and duplicates collapse. An empty hosts set
        // is accepted, but the generator then skips the rule.
        hosts = immutableKeys(hosts, "hosts");
        biomes = immutableKeys(biomes, "biomes");
        // maxY is inclusive here, so minY equal to maxY gives a single layer.
        if (minY > maxY) throw new IllegalArgumentException("minY must be less than or equal to maxY");
        if (attempts < 0 || attempts > 64) throw new IllegalArgumentException("attempts must be between 0 and 64");
        if (size < 1 || size > 256) throw new IllegalArgumentException("size must be between 1 and 256");
        // isFinite also rejects NaN, which would pass both comparisons.
        if (!Double.isFinite(chance) || chance < 0 || chance > 1) {
            throw new IllegalArgumentException("chance must be finite and between 0 and 1");
        }
        this.id = id;
        this.ore = ore;
        this.deepOre = deepOre;
        this.hosts = hosts;
        this.biomes = biomes;
        this.minY = minY;
        this.maxY = maxY;
        this.attempts = attempts;
        this.size = size;
        this.chance = chance;
    }

    private static String requireText(String value, String field) {
        Objects.requireNonNull(value, field);
        if (value.isBlank()) throw new IllegalArgumentException(field + " must not be blank");
        return value;
    }

    private static String requireKey(String value, String field) {
        requireText(value, field);
        if (!KEY.matcher(value).matches()) throw new IllegalArgumentException(field + " must be a namespaced key");
        return value;
    }

    private static Set<String> immutableKeys(Set<String> values, String field) {
        Objects.requireNonNull(values, field);
        // A null element fails in requireKey with the field name as message, before the set is
        // built.
        return values.stream().map(value -> requireKey(value, field)).collect(Collectors.toUnmodifiableSet());
    }
}
