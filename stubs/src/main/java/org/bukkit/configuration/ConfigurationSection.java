// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** Values by dotted path: scalars, lists, item stacks and nested sections. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    boolean isInt(String path);
    int getInt(String path);
    int getInt(String path, int def);
    boolean isLong(String path);
    long getLong(String path);
    double getDouble(String path);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    ItemStack getItemStack(String path);
}
