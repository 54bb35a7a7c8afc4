// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/** What plugin.yml says: name, main class and commands (each a map of usage, description, ...). */
public final class PluginDescriptionFile {
    private final String name, main;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(String name, String main, Map<String, Map<String, Object>> commands,
                                 Map<String, Map<String, Object>> permissions) {
        this.name = name;
        this.main = main;
        this.commands = new LinkedHashMap<>(commands);
        this.permissions = new LinkedHashMap<>(permissions);
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
