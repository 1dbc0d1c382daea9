/* Stand-in for the Paper server API, enough of it to run VystormVeins here; not the real server. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration, with Bukkit's memory-section rules: get(path) and getX(path) fall
 * back to the root's defaults, getX(path, def) and contains(path, true) do not, and
 * getConfigurationSection of a path that only the defaults hold creates that section.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Comments by full path; only the root's map is used. */
    private final Map<String, List<String>> comments = new HashMap<>();
    ConfigurationSection defaults;

    protected ConfigurationSection() { root = this; path = ""; }

    private ConfigurationSection(ConfigurationSection root, String path) { this.root = root; this.path = path; }


    /**
     * Any section may set the defaults here, and they are always stored on the root; in Bukkit,
     * setDefaults belongs only to the Configuration root.
     */
    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }

    private String full(String key) { return path.isEmpty() ? key : path + "." + key; }

    /**
     * Keys that only the defaults hold are never listed here, whereas Bukkit adds them when the
     * configuration's copyDefaults option is on.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) values.put(key, get(key, null));
        return values;
    }

    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object fallback) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection child)) return fallback;
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? fallback : value;
    }

    private Object getDefault(String path) {
        ConfigurationSection defaults = root.defaults;
        return defaults == null ? null : defaults.get(full(path));
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection(root, section.full(parts[i]));
                section.map.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        if (value == null) section.map.remove(parts[parts.length - 1]);
        else section.map.put(parts[parts.length - 1], value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = this;
        for (String part : path.split("\\.")) {
            Object child = section.map.get(part);
            if (!(child instanceof ConfigurationSection)) {
                child = new ConfigurationSection(root, section.full(part));
                section.map.put(part, child);
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }

    public boolean contains(String path) { return contains(path, false); }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public String getString(String path) {
        Object fallback = getDefault(path);
        return getString(path, fallback == null ? null : fallback.toString());
    }

    public String getString(String path, String fallback) {
        Object value = get(path, fallback);
        return value == null || value instanceof ConfigurationSection ? fallback : value.toString();
    }

    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int fallback) { return get(path, null) instanceof Number n ? n.intValue() : fallback; }

    public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0); }

    public long getLong(String path, long fallback) { return get(path, null) instanceof Number n ? n.longValue() : fallback; }


    public double getDouble(String path, double fallback) { return get(path, null) instanceof Number n ? n.doubleValue() : fallback; }

    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }

    public boolean getBoolean(String path, boolean fallback) { return get(path, null) instanceof Boolean b ? b : fallback; }

    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    result.add(value.toString());
                }
            }
        }
        return result;
    }

    public List<Long> getLongList(String path) {
        List<Long> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Number number) result.add(number.longValue());
                else if (value instanceof String text) {
                    try {
                        result.add(Long.valueOf(text));
                    } catch (NumberFormatException ignored) {
                        // not a number: left out, as Bukkit does
                    }
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) if (value instanceof Map<?, ?> entry) result.add(entry);
        }
        return result;
    }

    /** Comment lines above the key at this path; a null entry is an empty line. */
    public List<String> getComments(String path) {
        return root.comments.getOrDefault(full(path), List.of());
    }

    /**
     * Comments are kept by path whether or not a value is there, and removing a value with
     * set(path, null) leaves its comments behind; Bukkit keeps comments with the entry, ignores
     * them for a path that holds no value, and drops them when the entry is removed.
     */
    public void setComments(String path, List<String> lines) {
        if (lines == null || lines.isEmpty()) root.comments.remove(full(path));
        else root.comments.put(full(path), new ArrayList<>(lines));
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
