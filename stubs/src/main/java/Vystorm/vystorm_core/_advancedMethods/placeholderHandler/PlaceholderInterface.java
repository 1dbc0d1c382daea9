/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.plugin.Plugin;

/** One namespace per name; registering a name again gives the same namespace. */
public class PlaceholderInterface {
    private final Map<String, PlaceholderNamespace> namespaces = new HashMap<>();

    public synchronized PlaceholderNamespace register(Plugin owner, String name) {
        return namespaces.computeIfAbsent(name, key -> new PlaceholderNamespace(owner, key));
    }

    public synchronized Optional<PlaceholderNamespace> namespace(String name) { return Optional.ofNullable(namespaces.get(name)); }
}
