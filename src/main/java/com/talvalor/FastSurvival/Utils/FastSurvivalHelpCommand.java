/*
 * Handles the help command. With no argument or a digit argument it lists one page of the plugin's
 * declared commands that the sender may use; with any other single argument it shows the usage,
 * description and aliases of one of this plugin's commands. Commands are resolved through the
 * plugin by name and filtered with testPermissionSilent, so a sender sees only permitted commands
 * in listings and in single lookups. Every path returns true, so the server does not print its own
 * usage text after this handler.
 */
package com.talvalor.FastSurvival.Utils;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Displays the plugin commands registered for FastSurvival in paginated help output.
 */
public final class FastSurvivalHelpCommand implements CommandExecutor {
    /**
     * Sets the page size: pageCount is the ceiling of the visible command count divided by this.
     * For example, 17 commands give (17 + 7) / 8 = 3 pages, and the last page holds one command.
     */
    private static final int COMMANDS_PER_PAGE = 8;
    private final JavaPlugin plugin;

    public FastSurvivalHelpCommand(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /fshelp [page|command]");
            return true;
        }
        // A non-digit argument is a command name, while digit strings fall through to pagination.
        // The lookup uses a lowercase form of the name.
        if (args.length == 1 && !args[0].matches("[0-9]+")) {
            String requestedName = args[0].toLowerCase(Locale.ROOT);
            PluginCommand requestedCommand = plugin.getCommand(requestedName);
            // A name that resolves to another plugin's command, or to one the sender cannot use,
            // gets the same reply as an unknown name, so commands the sender cannot use are not
            // revealed.
            if (requestedCommand == null || requestedCommand.getPlugin() != plugin
                    || !requestedCommand.testPermissionSilent(sender)) {
                sender.sendMessage(ChatColor.RED + "Unknown FastSurvival command: " + args[0]);
                return true;
            }
            sender.sendMessage(ChatColor.GOLD + requestedCommand.getUsage());
            sender.sendMessage(ChatColor.GRAY + requestedCommand.getDescription());
            if (!requestedCommand.getAliases().isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "Aliases: " + String.join(", ", requestedCommand.getAliases()));
            }
            return true;
        }

        // Starts from the names declared in the plugin description, drops names getCommand cannot
        // resolve and commands the sender lacks permission for, then sorts by name so page
        // boundaries stay the same between calls.
        List<PluginCommand> availableCommands = plugin.getDescription().getCommands().keySet().stream()
                .map(plugin::getCommand)
                .filter(Objects::nonNull)
                .filter(registeredCommand -> registeredCommand.testPermissionSilent(sender))
                .sorted(Comparator.comparing(Command::getName)).toList();
        // Math.max keeps at least one page, so an empty list still shows page 1 with a header and
        // no entries instead of a range error.
        int pageCount = Math.max(1, (availableCommands.size() + COMMANDS_PER_PAGE - 1) / COMMANDS_PER_PAGE);
        int page = 1;
        if (args.length == 1) {
            try {
                // A digit string too large for int, such as 99999999999, throws
                // NumberFormatException; mapping it to 0 routes it to the range error below.
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException malformedPage) {
                page = 0;
            }
        }
        if (page < 1 || page > pageCount) {
            sender.sendMessage(ChatColor.RED + "Page must be between 1 and " + pageCount + ".");
            return true;
        }

        sender.sendMessage(ChatColor.GOLD + "FastSurvival commands (" + page + "/" + pageCount + ")");
        // start is zero-based, so page 2 starts at index 8, and the end index is clamped to the
        // list size for a short final page.
        int start = (page - 1) * COMMANDS_PER_PAGE;
        for (PluginCommand visibleCommand : availableCommands.subList(start,
                Math.min(start + COMMANDS_PER_PAGE, availableCommands.size()))) {
            sender.sendMessage(ChatColor.YELLOW + visibleCommand.getUsage()
                    + ChatColor.GRAY + " - " + visibleCommand.getDescription());
        }
        if (page < pageCount) {
            sender.sendMessage(ChatColor.GRAY + "Next page: /fshelp " + (page + 1));
        }
        return true;
    }
}
