/*
 * Builds a ten-page written starter guide and hands it out once per player, together with two
 * wooden tools whose only change here is a name and an "Automatic" lore line. giveGuideToPlayer
 * drives the flow: it checks a byte flag in the player's persistent data container through
 * hasReceivedGuide, builds the book with createAutomaticToolsGuide, places or drops the three
 * items, and then sets the flag with markGuideReceived so that later calls do nothing. The flag
 * key is shared static state, created once when the class loads.
 */
package com.talvalor.FastSurvival.Recipes;

import static com.talvalor.FastSurvival.Utils.ParchmentPalette.heading;
import static com.talvalor.FastSurvival.Utils.ParchmentPalette.ink;
import static com.talvalor.FastSurvival.Utils.ParchmentPalette.tinted;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Utils.BookPage;
import com.talvalor.FastSurvival.Utils.ParchmentPalette;
import com.talvalor.FastSurvival.Utils.Utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;

public class AutomaticToolsGuideBook {
    /**
     * Built when the class is first loaded, so FastSurvival.getPlugin() must already return the
     * plugin instance by then; the key is namespaced by that plugin, and only whether a byte is
     * stored under it matters.
     */
    private static final NamespacedKey RECEIVED_GUIDE_KEY = new NamespacedKey(FastSurvival.getPlugin(), "received_auto_tools_guide");
    
    /**
     * Creates a fresh book on every call, so each guide handed out is an independent ItemStack;
     * pages are appended in order from the welcome page to the essential tips, each assembled from
     * Adventure components through BookPage.of and the ParchmentPalette helpers.
     */
    public static ItemStack createAutomaticToolsGuide() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        
        meta.title(Component.text("⚙ ", NamedTextColor.GOLD).append(Component.text("Automatic Tools Guide", NamedTextColor.YELLOW)));
        meta.author(Component.text("The Engineer"));
        // Marking the book as an original sets the generation shown in its tooltip.
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        
        // Page 1: Welcome
        meta.addPages(BookPage.of(
            heading("FastSurvival\nEssential Guide\n\n", ParchmentPalette.INDIGO),
            ink("You've been given "),
            tinted("automatic tools", ParchmentPalette.FOREST),
            ink(" to start with!\n\n"),
            tinted("Check your inventory:\n", ParchmentPalette.AMBER),
            ink("• Wooden Pickaxe (Auto)\n• Wooden Shovel (Auto)\n\n"),
            tinted("Try them NOW!", ParchmentPalette.CRIMSON),
            ink("\nThen read page 2")
        ));
        
        // Page 2: Auto-Mining
        meta.addPages(BookPage.of(
            heading("Auto-Mining Explained\n\n", ParchmentPalette.FOREST),
            ink("Your starter tools work!\nTry mining stone or dirt.\n\n"),
            Component.text("Make more:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
            ink("Any Tool + "), tinted("Redstone\n\n", ParchmentPalette.CRIMSON),
            tinted("Axe: ", ParchmentPalette.AMBER), ink("Cuts ENTIRE tree!\n"),
            tinted("Pickaxe: ", ParchmentPalette.MUTED), ink("Mines 3x3 area\n"),
            tinted("Shovel: ", ParchmentPalette.TEAL), ink("Digs 3x3 dirt\n\n"),
            tinted("⚠ Needs 5+ hunger!", ParchmentPalette.CRIMSON)
        ));
        
        // Page 3: Mining Tips
        meta.addPages(BookPage.of(
            heading("Mining Tips\n\n", ParchmentPalette.FOREST),
            ink("Underground:\n• Clears 3x3 tunnel\n• Avoids flooding\n• Follows your height\n\nOre Mining:\n• Vein mines ALL connected\n• Pulls items to you\n\n"),
            tinted("TIP: ", ParchmentPalette.INDIGO), ink("Eat before mining!")
        ));
        
        // Page 4: Builder's Wand
        meta.addPages(BookPage.of(
            heading("Builder's Wand\n", ParchmentPalette.AMBER),
            tinted("Smart Building\n\n", ParchmentPalette.FOREST),
            Component.text("Recipe:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
            ink("Redstone Torch + Gold\n\n"),
            tinted("Right-Click: ", ParchmentPalette.FOREST), ink("Extend\n"),
            tinted("Shift+Right: ", ParchmentPalette.TEAL), ink("Undo\n\n"),
            ink("• Extends up to 32 blocks\n• Detects patterns\n• Saves 10 undos")
        ));
        
        // Page 5: Wand Examples
        meta.addPages(BookPage.of(
            heading("Wand Examples\n\n", ParchmentPalette.AMBER),
            ink("Perfect for:\n• Building walls\n• Making floors\n• Extending bridges\n• Creating patterns\n\n"),
            tinted("Smart: ", ParchmentPalette.FOREST), ink("It learns your build style!\n\n"),
            tinted("TIP: ", ParchmentPalette.INDIGO), ink("Simple patterns work best")
        ));
        
        // Page 6: More Features
        meta.addPages(BookPage.of(
            heading("More Features\n\n", ParchmentPalette.VIOLET),
            ink("• "), tinted("Magic Bows", ParchmentPalette.INDIGO), ink(" (12 types)\n• "),
            tinted("Special Items", ParchmentPalette.AMBER), ink(" (28)\n• "),
            tinted("Sky & Moon", ParchmentPalette.TEAL), ink(" worlds\n• "),
            tinted("Recall system", ParchmentPalette.FOREST), ink("\n\n"),
            tinted("/recipes", ParchmentPalette.FOREST), ink(" - See all!\n"),
            tinted("/it", ParchmentPalette.VIOLET), ink(" - Special items")
        ));

        // Page 7: The Moon
        meta.addPages(BookPage.of(
            heading("The Moon\n", ParchmentPalette.INDIGO),
            tinted("A second world\n\n", ParchmentPalette.MUTED),
            ink("Low gravity, no air, and it is always night.\n\n"),
            Component.text("Getting there:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
            ink("1. Craft the "), tinted("Moon Portal Guide", ParchmentPalette.VIOLET),
            ink(":\n   4 Iron + 4 Books\n   + 1 Ender Pearl\n"),
            ink("2. Build what it shows\n"),
            ink("3. Hit the stone button")
        ));

        // Page 8: The Sky
        meta.addPages(BookPage.of(
            heading("The Sky\n", ParchmentPalette.TEAL),
            tinted("A world above\n\n", ParchmentPalette.MUTED),
            ink("Floating islands, cloud forests and missile silos.\n\n"),
            Component.text("Getting there:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
            ink("Use a "), tinted("Sky Crystal", ParchmentPalette.TEAL),
            ink(" on a beacon block to open a portal.\n\n"),
            tinted("Both worlds keep your items.", ParchmentPalette.MUTED)
        ));

        // Page 9: Quick Start
        meta.addPages(BookPage.of(
            heading("Quick Start\n\n", ParchmentPalette.FOREST),
            Component.text("Day 1:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
            ink("1. Add redstone to axe\n2. Chop tree = full tree!\n\n"),
            Component.text("Day 2:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
            ink("3. Make pickaxe + redstone\n4. Mine 3x3 tunnels\n\n"),
            Component.text("Day 3:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
            ink("5. Gather building materials\n6. Build with wand")
        ));
        
        // Page 10: Essential Tips
        meta.addPages(BookPage.of(
            heading("Essential Tips\n\n", ParchmentPalette.CRIMSON),
            ink("✓ Keep hunger above 5\n✓ Wand needs materials\n✓ Tools work everywhere\n\n"),
            tinted("Remember:\n", ParchmentPalette.AMBER),
            ink("Redstone = Automation!\n\n"),
            tinted("Good luck!", ParchmentPalette.FOREST)
        ));
        
        // getItemMeta hands back a copy, so the title, author, generation and every page added
        // above apply to the book only once the meta is written back here.
        book.setItemMeta(meta);
        return book;
    }
    
    /**
     * A player counts as having received the guide whenever a byte is stored under the key; the
     * container is saved with the player, so the flag survives logouts and restarts.
     */
    public static boolean hasReceivedGuide(Player player) {
        return player.getPersistentDataContainer().has(RECEIVED_GUIDE_KEY, PersistentDataType.BYTE);
    }
    
    /**
     * Stores 1 as the marker; the value itself is never read, so any byte would mark the player
     * the same way.
     */
    public static void markGuideReceived(Player player) {
        player.getPersistentDataContainer().set(RECEIVED_GUIDE_KEY, PersistentDataType.BYTE, (byte)1);
    }
    
    /**
     * Can be called repeatedly, because once the flag is set the whole body is skipped, so a
     * player never gets a second set from this method.
     */
    public static void giveGuideToPlayer(Player player) {
        if (!hasReceivedGuide(player)) {
            // Create guide book
            ItemStack guideBook = createAutomaticToolsGuide();
            
            // Create starter automatic tools
            ItemStack autoPickaxe = new ItemStack(Material.WOODEN_PICKAXE);
            // The pickaxe gets a green display name and a single yellow "Automatic" lore line;
            // nothing else about the tool is changed in this method.
            Utils.setItemNameAndLore(autoPickaxe,
                ChatColor.GREEN + "Automatic Wooden Pickaxe",
                ChatColor.YELLOW + "Automatic"
            );
            
            ItemStack autoShovel = new ItemStack(Material.WOODEN_SHOVEL);
            Utils.setItemNameAndLore(autoShovel,
                ChatColor.GREEN + "Automatic Wooden Shovel", 
                ChatColor.YELLOW + "Automatic"
            );
            
            // Check inventory space
            boolean hasSpace = player.getInventory().firstEmpty() != -1;
            
            // firstEmpty returns -1 only when no slot is free, so this branch runs with at least
            // one free slot; that does not guarantee room for all three items, which is why each
            // addItem below drops its leftovers.
            if (hasSpace) {
                // Give items in proper order; anything that doesn't fit is dropped
                player.getInventory().addItem(guideBook).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                // Each addItem returns what did not fit, and those stacks are dropped at the
                // player's feet. With exactly one free slot, the book takes it, and because wooden
                // tools do not stack, the pickaxe and shovel both come back and are dropped; the
                // book goes first so it is the item that lands in the inventory.
                player.getInventory().addItem(autoPickaxe).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                player.getInventory().addItem(autoShovel).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
                
                // Send welcome message
                player.sendMessage("");
                // The welcome text is sent whenever this branch runs, including the case where
                // some of the items were dropped rather than stored.
                player.sendMessage(ChatColor.GOLD + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
                player.sendMessage(ChatColor.YELLOW + "   📖 " + ChatColor.GOLD + ChatColor.BOLD + "WELCOME TO FASTSURVIVAL!");
                player.sendMessage("");
                player.sendMessage(ChatColor.WHITE + "  You've received:");
                player.sendMessage(ChatColor.YELLOW + "  • Automatic Tools Guide" + ChatColor.GRAY + " (right-click to read)");
                player.sendMessage(ChatColor.GREEN + "  • Automatic Wooden Pickaxe" + ChatColor.GRAY + " (mines 3x3)");
                player.sendMessage(ChatColor.GREEN + "  • Automatic Wooden Shovel" + ChatColor.GRAY + " (digs 3x3)");
                player.sendMessage("");
                player.sendMessage(ChatColor.AQUA + "  TRY THE TOOLS NOW!" + ChatColor.WHITE + " Mine some stone or dirt!");
                player.sendMessage(ChatColor.GOLD + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
                player.sendMessage("");
            } else {
                // Drop items if inventory is full
                player.getWorld().dropItemNaturally(player.getLocation(), guideBook);
                // With no free slot at all, all three items go to the ground at the player's
                // location without any attempt on the inventory.
                player.getWorld().dropItemNaturally(player.getLocation(), autoPickaxe);
                player.getWorld().dropItemNaturally(player.getLocation(), autoShovel);
                // The flag is set after this in either branch, so dropped items that the player
                // never picks up are not given again.
                player.sendMessage(ChatColor.YELLOW + "Your inventory was full! Starter items have been dropped.");
            }
            
            // Mark as received
            markGuideReceived(player);
        }
    }
}
