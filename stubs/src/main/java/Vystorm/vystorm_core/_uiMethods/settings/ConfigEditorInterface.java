/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The config menu: each plug-in's reload and setup questions, and its on/off switches with their
 * labels. {@link #set} writes a switch into config.yml and runs the kept reload.
 */
public class ConfigEditorInterface {
    /** A declared switch. */
    public record Feature(String path, String label, String description, SettingPolicy.Activation activation) {}

    private final Map<String, Runnable> reloads = new LinkedHashMap<>();
    private final Map<String, String> setups = new LinkedHashMap<>();
    private final Map<String, Map<String, Feature>> features = new LinkedHashMap<>();

    /** Keeps the reload and reads the plug-in's setup.yml; live says whether changes need no reload. */
    public synchronized void registerAll(Plugin plugin, Runnable reload, boolean live) {
        reloads.put(plugin.getName(), reload);
        try (InputStream setup = plugin instanceof JavaPlugin java ? java.getResource("setup.yml") : null) {
            if (setup != null) setups.put(plugin.getName(), new String(setup.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException unreadable) {
            plugin.getLogger().warning("setup.yml unreadable: " + unreadable);
        }
    }

    public synchronized void feature(Plugin plugin, String path, String label, String description) {
        features.computeIfAbsent(plugin.getName(), name -> new LinkedHashMap<>())
                .merge(path, new Feature(path, label, description, SettingPolicy.Activation.LIVE),
                        (old, fresh) -> new Feature(path, label, description, old.activation()));
    }

    public synchronized void activation(Plugin plugin, String path, SettingPolicy.Activation activation) {
        features.computeIfAbsent(plugin.getName(), name -> new LinkedHashMap<>())
                .compute(path, (key, old) -> old == null ? new Feature(path, null, null, activation)
                        : new Feature(path, old.label(), old.description(), activation));
    }

    public synchronized Map<String, Feature> features(Plugin plugin) { return Map.copyOf(features.getOrDefault(plugin.getName(), Map.of())); }

    /** The setup questions as the plug-in gave them (JSON), or null. */
    public synchronized String setup(Plugin plugin) { return setups.get(plugin.getName()); }

    /** Writes a declared switch into the plug-in's config.yml and runs its reload. */
    public void set(JavaPlugin plugin, String path, boolean value) throws Exception {
        Runnable reload;
        synchronized (this) {
            if (!features.getOrDefault(plugin.getName(), Map.of()).containsKey(path)) throw new IllegalArgumentException("Unknown switch " + path);
            reload = reloads.get(plugin.getName());
        }
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = new YamlConfiguration();
        config.load(file);
        config.set(path, value);
        config.save(file);
        if (reload != null) reload.run();
    }
}
