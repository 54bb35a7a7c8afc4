// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML; item stacks are stored as maps tagged "==: ItemStack". */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final String ITEM_TYPE = "org.bukkit.inventory.ItemStack";

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            // Failures throw IllegalArgumentException here, while Bukkit logs them and returns the
            // configuration unfilled.
            if (file.exists()) yaml.load(file);
        } catch (Exception unreadable) {
            throw new IllegalArgumentException("Cannot load " + file, unreadable);
        }
        return yaml;
    }

    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Map<String, Object> plain = plain(this);
        return plain.isEmpty() ? "" : new Yaml(options).dump(plain);
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        // Cleared before parsing, so malformed input leaves this empty, while Bukkit clears only
        // after a successful parse.
        map.clear();
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(new DumperOptions()),
                    new DumperOptions(), new LoaderOptions()).load(contents);
        } catch (RuntimeException malformed) {
            throw new InvalidConfigurationException("Malformed YAML", malformed);
        }
        if (root == null) return;
        if (!(root instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a map", null);
        values.forEach((key, value) -> set(String.valueOf(key), live(value)));
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) result.put(key, plain(section.get(key)));
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof MemorySection section) return plain(section);
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, ITEM_TYPE);
            item.serialize().forEach((key, nested) -> map.put(key, plain(nested)));
            return map;
        }
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::plain).toList();
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, nested) -> copy.put(String.valueOf(key), plain(nested)));
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object live(Object value) {
        // Only ItemStack maps are deserialized, while Bukkit resolves any registered serializable
        // type by its == key.
        if (value instanceof Map<?, ?> map && ITEM_TYPE.equals(map.get(TYPE_KEY))) {
            Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) map);
            fields.remove(TYPE_KEY);
            return ItemStack.deserialize(fields);
        }
        if (value instanceof Map<?, ?> map) {
            MemorySection section = new MemorySection();
            map.forEach((key, nested) -> section.set(String.valueOf(key), live(nested)));
            return section;
        }
        // Maps inside lists become sections and the list is unmodifiable, while Bukkit keeps plain
        // maps in a mutable list.
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::live).toList();
        return value;
    }
}
