/*
 * Builds and opens a 54-slot chest menu that shows one icon per structure type, plus a help book
 * in slot 49 and a barrier labelled Close in slot 53. The second half translates an icon's display
 * name back into a structure command string. The two halves are linked only by the item names.
 * Each name is set with a gold color prefix, and getStructureCommand strips colors and lowercases
 * the name before matching it, so a renamed icon needs a matching change in the switch.
 */
package com.talvalor.FastSurvival.Utils;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for selecting structures to attach to TestAreas
 */
public class TestAreaGUI {
    
    /**
     * Open the structure selector GUI for a player
     * @param player The player to show the GUI to
     */
    public static void openStructureSelector(Player player) {
        // Fifty-four slots give six rows of nine, so the valid indices used below run from 0 to
        // 53. The player is passed as the inventory holder.
        Inventory inv = Bukkit.createInventory(player, 54, ChatColor.DARK_GREEN + "TestArea Structure Selector");
        
        // Slot 10 is row 1, column 1 (10 / 9 = 1, 10 % 9 = 1), so slots 10 to 16 fill the second
        // row with one empty column on each side.
        inv.setItem(10, createStructureItem(Material.STONE_BRICKS, "Maze", 
            Arrays.asList(
                ChatColor.GRAY + "Generate a maze structure",
                ChatColor.YELLOW + "Usage: maze [size]",
                ChatColor.GREEN + "Size: 3-100 blocks"
            )));
        
        inv.setItem(11, createStructureItem(Material.QUARTZ_BLOCK, "Temple", 
            Arrays.asList(
                ChatColor.GRAY + "Generate a sky temple",
                ChatColor.YELLOW + "Ancient structure"
            )));
        
        inv.setItem(12, createStructureItem(Material.RED_CONCRETE, "Theater", 
            Arrays.asList(
                ChatColor.GRAY + "Generate a sky theater",
                ChatColor.YELLOW + "Entertainment venue"
            )));
        
        inv.setItem(13, createStructureItem(Material.IRON_BLOCK, "Rocket", 
            Arrays.asList(
                ChatColor.GRAY + "Generate a rocket",
                ChatColor.YELLOW + "Space vehicle"
            )));
        
        inv.setItem(14, createStructureItem(Material.WHITE_CONCRETE, "Moon Base", 
            Arrays.asList(
                ChatColor.GRAY + "Generate a moon base",
                ChatColor.YELLOW + "Lunar habitat"
            )));
        
        inv.setItem(15, createStructureItem(Material.END_PORTAL_FRAME, "Moon Portal", 
            Arrays.asList(
                ChatColor.GRAY + "Generate a moon portal",
                ChatColor.YELLOW + "Dimensional gateway"
            )));

        inv.setItem(16, createStructureItem(Material.DIAMOND_BLOCK, "Text Renderer",
            Arrays.asList(
                ChatColor.GRAY + "Render text in blocks",
                ChatColor.YELLOW + "Usage: text <message> [size]"
            )));

        // Slots 28 to 30 start the fourth row at column 1 (28 = 3 × 9 + 1), leaving row 2 empty
        // between the two groups.
        inv.setItem(28, createStructureItem(Material.SOUL_SAND, "Graveyard",
            Arrays.asList(
                ChatColor.GRAY + "Generate a spooky graveyard",
                ChatColor.YELLOW + "With graves and spawners",
                ChatColor.RED + "Dangerous!"
            )));
        
        inv.setItem(29, createStructureItem(Material.REDSTONE_BLOCK, "Moon Escape Complex", 
            Arrays.asList(
                ChatColor.GRAY + "Large moon facility",
                ChatColor.YELLOW + "Command center & launch pad",
                ChatColor.AQUA + "Complex structure"
            )));
        
        inv.setItem(30, createStructureItem(Material.WHITE_WOOL, "Hot Air Balloon", 
            Arrays.asList(
                ChatColor.GRAY + "Floating balloon structure",
                ChatColor.YELLOW + "Generates in the air",
                ChatColor.GREEN + "Decorative"
            )));
        
        // Info item
        inv.setItem(49, createInfoItem());
        
        // Close button
        inv.setItem(53, createCloseItem());
        
        player.openInventory(inv);
    }
    
    /**
     * The name gets a gold prefix that getStructureCommand later removes. For example, "Moon Base"
     * is displayed as gold text and maps back through "moon base" to "moonbase".
     */
    private static ItemStack createStructureItem(Material material, String name, java.util.List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    private static ItemStack createInfoItem() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + "How to Use");
        // The empty string adds a blank lore line that separates the intro from the command list.
        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "Click on a structure to attach it",
            ChatColor.GRAY + "to your TestArea.",
            "",
            ChatColor.GREEN + "After attaching:",
            ChatColor.GRAY + "• Use " + ChatColor.GOLD + "/ta gen" + ChatColor.GRAY + " to generate",
            ChatColor.GRAY + "• Use " + ChatColor.GOLD + "/ta auto" + ChatColor.GRAY + " for auto-gen",
            ChatColor.GRAY + "• Use " + ChatColor.GOLD + "/ta clear" + ChatColor.GRAY + " to clear"
        ));
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Its name strips to "close", which has no case in getStructureCommand and so yields null, as
     * does the help book's "how to use".
     */
    private static ItemStack createCloseItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "Close");
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Get the command to attach a structure
     * @param displayName The display name from the item
     * @return The command to use
     */
    public static String getStructureCommand(String displayName) {
        // Color codes are removed before lowercasing, so "§6Hot Air Balloon" becomes "hot air
        // balloon" and matches its case. The matching depends only on the visible text, not on the
        // slot or the material.
        String cleanName = ChatColor.stripColor(displayName).toLowerCase();
        
        switch (cleanName) {
            case "maze":
                // The maze is always sent with size 10, which lies inside the 3-100 range stated
                // in the icon's lore.
                return "maze 10";
            case "temple":
                return "temple";
            case "theater":
                return "theater";
            case "rocket":
                return "rocket";
            case "moon base":
                return "moonbase";
            case "moon portal":
                return "moonportal";
            case "text renderer":
                // The text renderer always receives the fixed message "TestArea" with no size
                // argument.
                return "text TestArea";
            case "graveyard":
                return "graveyard";
            case "moon escape complex":
                return "moonescapecomplex";
            case "hot air balloon":
                return "hotairballoon";
            // Any name without a case, such as the help book, the close button or a foreign item,
            // returns null. Callers must check for null before using the result as a command.
            default:
                return null;
        }
    }
}
