// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
