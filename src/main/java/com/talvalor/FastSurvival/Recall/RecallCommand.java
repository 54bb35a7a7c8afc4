/*
 * Handles the /recall command for players. onCommand rejects non-player senders, treats a missing
 * argument as a request for help, and dispatches on the lower-cased first argument to one of four
 * private handlers. Three handlers only send fixed chat text about the recall item, its use and
 * its crafting grid. giveRecallItem is the only one that changes game state: after a game-mode or
 * permission check it puts an item obtained from RecallUtils into the player's inventory. No state
 * is kept between calls.
 */
package com.talvalor.FastSurvival.Recall;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RecallCommand implements CommandExecutor {
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders are not players and have no inventory, so they get a
        // plain message and the method stops before the cast below.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length == 0) {
            showRecallHelp(player);
            return true;
        }
        
        // Only the first argument is read and it is lower-cased, so "/recall GET" and "/recall
        // get" reach the same case; any further arguments are ignored.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "help":
                showRecallHelp(player);
                break;
            case "get":
                giveRecallItem(player);
                break;
            case "info":
                showRecallInfo(player);
                break;
            case "recipe":
                showRecallRecipe(player);
                break;
            default:
                player.sendMessage(ChatColor.RED + "Unknown subcommand. Use /recall help");
                break;
        }
        
        // Every path returns true, so Bukkit never falls back to printing the command's usage
        // text, even for an unknown subcommand, which gets its own message instead.
        return true;
    }
    
    private void showRecallHelp(Player player) {
        player.sendMessage(ChatColor.DARK_PURPLE + "=== " + ChatColor.LIGHT_PURPLE + "Recall System Help" + ChatColor.DARK_PURPLE + " ===");
        player.sendMessage(ChatColor.YELLOW + "/recall help" + ChatColor.WHITE + " - Show this help message");
        player.sendMessage(ChatColor.YELLOW + "/recall get" + ChatColor.WHITE + " - Get a recall item (creative only)");
        player.sendMessage(ChatColor.YELLOW + "/recall info" + ChatColor.WHITE + " - Learn about the recall system");
        player.sendMessage(ChatColor.YELLOW + "/recall recipe" + ChatColor.WHITE + " - Show the crafting recipe");
        player.sendMessage("");
        player.sendMessage(ChatColor.GRAY + "Recall items allow you to teleport to linked locations!");
    }
    
    private void giveRecallItem(Player player) {
        // Either creative mode or the fastsurvival.recall.give permission is enough, so a survival
        // player holding the permission passes even though the refusal text mentions only creative
        // mode.
        if (player.getGameMode() != GameMode.CREATIVE && !player.hasPermission("fastsurvival.recall.give")) {
            player.sendMessage(ChatColor.RED + "You need creative mode to get a recall item!");
            player.sendMessage(ChatColor.YELLOW + "Craft one instead with /recall recipe");
            return;
        }
        
        ItemStack recallItem = RecallUtils.getRecallItem(null);
        // addItem returns the stacks it could not place, so a non-empty map means the item did not
        // fit; the success messages are then skipped and nothing is dropped.
        if (!player.getInventory().addItem(recallItem).isEmpty()) {
            player.sendMessage(ChatColor.RED + "Your inventory is full!");
            return;
        }
        player.sendMessage(ChatColor.GREEN + "✓ Recall item added to your inventory!");
        player.sendMessage(ChatColor.YELLOW + "Right-click an Emerald Block or Lodestone to link it!");
    }
    
    /**
     * The timings, requirements and linking blocks listed here are fixed strings; nothing in this
     * method reads them from configuration or from the recall logic.
     */
    private void showRecallInfo(Player player) {
        player.sendMessage(ChatColor.DARK_PURPLE + "=== " + ChatColor.LIGHT_PURPLE + "Recall System Info" + ChatColor.DARK_PURPLE + " ===");
        player.sendMessage("");
        player.sendMessage(ChatColor.WHITE + "The Recall system allows instant teleportation to linked points!");
        player.sendMessage("");
        player.sendMessage(ChatColor.YELLOW + "How to use:");
        player.sendMessage(ChatColor.WHITE + "1. Craft a Recall item (Clock + Ender Pearls + Redstone)");
        player.sendMessage(ChatColor.WHITE + "2. Right-click an " + ChatColor.GREEN + "Emerald Block" + ChatColor.WHITE + " or " + ChatColor.LIGHT_PURPLE + "Lodestone" + ChatColor.WHITE + " to link");
        player.sendMessage(ChatColor.WHITE + "3. Left-click with the item to start teleporting");
        player.sendMessage(ChatColor.WHITE + "4. Stand still during the channel time");
        player.sendMessage("");
        player.sendMessage(ChatColor.AQUA + "Lodestone Benefits:");
        player.sendMessage(ChatColor.WHITE + "• Faster casting time (3s vs 5s)");
        player.sendMessage(ChatColor.WHITE + "• Longer idle time (15s vs 9s)");
        player.sendMessage(ChatColor.WHITE + "• Cross-dimension travel enabled!");
        player.sendMessage("");
        player.sendMessage(ChatColor.RED + "Requirements:");
        player.sendMessage(ChatColor.WHITE + "• Must be at full health");
        player.sendMessage(ChatColor.WHITE + "• Cannot move during channel");
        player.sendMessage(ChatColor.WHITE + "• Need flat ground to start recall");
    }
    
    /**
     * The three text rows stand for a 3x3 crafting grid with the clock in the centre, redstone
     * blocks on the edges and ender pearls in the corners; this method only prints text and checks
     * it against no registered recipe.
     */
    private void showRecallRecipe(Player player) {
        player.sendMessage(ChatColor.DARK_PURPLE + "=== " + ChatColor.LIGHT_PURPLE + "Recall Recipe" + ChatColor.DARK_PURPLE + " ===");
        player.sendMessage("");
        player.sendMessage(ChatColor.WHITE + "  [E] [R] [E]");
        player.sendMessage(ChatColor.WHITE + "  [R] [C] [R]");
        player.sendMessage(ChatColor.WHITE + "  [E] [R] [E]");
        player.sendMessage("");
        player.sendMessage(ChatColor.YELLOW + "E" + ChatColor.WHITE + " = Ender Pearl");
        player.sendMessage(ChatColor.RED + "R" + ChatColor.WHITE + " = Redstone Block");
        player.sendMessage(ChatColor.GOLD + "C" + ChatColor.WHITE + " = Clock");
        player.sendMessage("");
        player.sendMessage(ChatColor.GRAY + "Place in crafting table to create a Recall item!");
    }
}
