// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    protected String description = "", usage, permission;
    protected List<String> aliases = List.of();

    protected Command(String name) { this.name = name; this.usage = "/" + name; }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
    public List<String> getAliases() { return aliases; }
    public boolean testPermissionSilent(CommandSender target) {
        // Tests the whole string as one node, while Bukkit splits it on ';' and accepts any part.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
