// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** A section kept in memory: an ordered map whose values may be further sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String key : child.getKeys(true)) keys.add(entry.getKey() + "." + key);
            }
        }
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    /**
     * Gives null when absent, while Bukkit's get(path) falls back to the configuration's default
     * values.
     */
    @Override public Object get(String path) { return get(path, null); }

    @Override public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = map.get(head) instanceof MemorySection existing ? existing : null;
            if (child == null) {
                if (value == null) return;
                child = (MemorySection) createSection(head);
            }
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            // A Map value becomes a nested section here, whereas Bukkit's set stores the map
            // itself.
            MemorySection child = (MemorySection) createSection(path);
            values.forEach((key, nested) -> child.set(String.valueOf(key), nested));
        } else {
            map.put(path, value);
        }
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof MemorySection existing ? existing : createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection();
        map.put(path, section);
        return section;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    @Override public String getString(String path) { return getString(path, null); }

    @Override public String getString(String path, String def) {
        Object value = get(path);
        // A section gives def here, while Bukkit returns the section's toString().
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public boolean isLong(String path) { return get(path) instanceof Long; }
    @Override public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }
    @Override public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        // Keeps any non-null element via toString(), while Bukkit keeps only strings and primitive
        // wrappers.
        if (get(path) instanceof List<?> list) for (Object value : list) if (value != null) strings.add(value.toString());
        return strings;
    }

    @Override public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack item ? item : null; }
}
