// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.command;

import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in plugin.yml. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner, String description, String usage, String permission,
                         List<String> aliases) {
        super(name);
        this.owner = owner;
        this.description = description == null ? "" : description;
        if (usage != null) this.usage = usage;
        this.permission = permission;
        this.aliases = List.copyOf(aliases);
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** Checks the permission, runs the executor, and shows the usage when it returns false. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!testPermissionSilent(sender)) {
            sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        if (executor == null) return false;
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return handled;
    }
}
