// Stand-in for the Bukkit API: a map of keys to values and nested sections; dotted paths walk the sections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Nested maps become sections and every key becomes a string. */
    public ConfigurationSection(Map<?, ?> values) {
        values.forEach((key, value) -> this.values.put(String.valueOf(key),
                value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : value));
    }

    /** The keys of this section alone, as a copy, so keys may be set while it is walked. */
    public Set<String> getKeys(boolean deep) {
        // deep is ignored: Bukkit with true also gives nested paths, this stub only this section's
        // keys.
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        ConfigurationSection holder = holder(path, false);
        return holder == null ? null : holder.values.get(lastKey(path));
    }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        ConfigurationSection holder = holder(path, true);
        if (value == null) {
            holder.values.remove(lastKey(path));
        } else {
            holder.values.put(lastKey(path), value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return contains(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(String path) {
        Object value = get(path);
        List<String> list = new ArrayList<>();
        // Every item is turned into text, where Bukkit skips items that are not strings or
        // primitive wrappers.
        if (value instanceof List) {
            ((List<?>) value).forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    public int getInt(String path, int def) {
        return (int) getLong(path, def);
    }

    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** The values as plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key,
                value instanceof ConfigurationSection ? ((ConfigurationSection) value).toMap() : value));
        return map;
    }

    /** The section that holds the last key of the path, made on the way when create is true. */
    private ConfigurationSection holder(String path, boolean create) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            Object child = section.values.get(keys[i]);
            if (create && !(child instanceof ConfigurationSection)) {
                child = new ConfigurationSection(Map.of());
                section.values.put(keys[i], child);
            }
            section = child instanceof ConfigurationSection ? (ConfigurationSection) child : null;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
