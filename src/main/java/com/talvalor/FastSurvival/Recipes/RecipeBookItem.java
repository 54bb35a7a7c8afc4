/*
 * Builds the plugin's recipe books as item stacks, recognises them again by title or display name,
 * and puts them into chests. The two written-book builders fill a book's meta with coloured pages
 * made from BookPage and ParchmentPalette fragments. The reference builder passes a plain book, a
 * name and lore to a Utils helper. isRecipeBook and isRecipeReference match on the same title and
 * name text that the builders write, so a title changed in one place must be changed in the other.
 * The placement methods check that the block is a chest, roll a random chance where one applies,
 * and add the finished book to that chest's inventory.
 */
package com.talvalor.FastSurvival.Recipes;

import com.talvalor.FastSurvival.Utils.BookPage;
import com.talvalor.FastSurvival.Utils.ParchmentPalette;
import com.talvalor.FastSurvival.Utils.Utils;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Has only static members, so no state is shared between calls.
 */
public class RecipeBookItem {
    
    /**
     * Creates the basic recipe book
     */
    public static ItemStack createBasicRecipeBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        // The cast relies on a WRITTEN_BOOK stack returning BookMeta; the edits below reach the
        // item only when setItemMeta is called at the end.
        BookMeta meta = (BookMeta) book.getItemMeta();
        
        // The GOLD colour prefix stays in the title, which is why isRecipeBook uses contains
        // rather than equals.
        meta.setTitle(ChatColor.GOLD + "FastSurvival Recipe Guide");
        meta.setAuthor("Ancient Craftsman");
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        
        // Page 1: Introduction
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("FastSurvival\nRecipe Guide\n\n", ParchmentPalette.INDIGO),
                ParchmentPalette.ink("This ancient tome contains knowledge of enhanced crafting techniques.\n\n"),
                ParchmentPalette.ink("Right-click to open the "),
                ParchmentPalette.tinted("Recipe Browser", ParchmentPalette.INDIGO),
                ParchmentPalette.ink(" and discover magical items!")
        )});
        
        // Page 2: Magic Bows
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("Magic Bows\n\n", ParchmentPalette.FOREST),
                ParchmentPalette.ink("Craft powerful bows with special abilities:\n\n• "),
                ParchmentPalette.tinted("Ender Bow", ParchmentPalette.VIOLET), ParchmentPalette.ink(" - Teleport arrows\n• "),
                ParchmentPalette.tinted("Explosive Bow", ParchmentPalette.CRIMSON), ParchmentPalette.ink(" - TNT arrows\n• "),
                ParchmentPalette.tinted("Magnetic Bow", ParchmentPalette.INDIGO), ParchmentPalette.ink(" - Pulls items\n• "),
                ParchmentPalette.tinted("Icy Bow", ParchmentPalette.TEAL), ParchmentPalette.ink(" - Freezes targets\n\nAnd 8 more varieties!")
        )});
        
        // Page 3: Enhanced Tools
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("Enhanced Tools\n\n", ParchmentPalette.TEAL),
                ParchmentPalette.ink("Upgrade your tools:\n\n• Add "),
                ParchmentPalette.tinted("Redstone", ParchmentPalette.CRIMSON), ParchmentPalette.ink(" to any tool for automatic mining\n\n• Use "),
                ParchmentPalette.tinted("Smithing Table", ParchmentPalette.AMBER),
                ParchmentPalette.ink(" with new materials:\n  - Breeze Rod\n  - Wind Charge\n  - Trial Key\n  - Echo Shard")
        )});
        
        // Page 4: Special Items
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("Special Items\n\n", ParchmentPalette.VIOLET),
                ParchmentPalette.ink("Passive abilities when held:\n\n• Speed Rings\n• Jump Boots\n• Fire Resistance\n• Water Breathing\n• Night Vision\n• And many more!\n\nFind recipes in the browser!")
        )});
        
        // Page 5: Utility Items
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("Utility Items\n\n", ParchmentPalette.MUTED),
                ParchmentPalette.ink("Essential tools:\n\n• "),
                ParchmentPalette.tinted("Recall Clock", ParchmentPalette.VIOLET), ParchmentPalette.ink("\n  Link to emerald blocks or lodestones for teleportation\n\n• "),
                ParchmentPalette.tinted("Builder's Wand", ParchmentPalette.AMBER), ParchmentPalette.ink("\n  Extend structures easily\n\n• "),
                ParchmentPalette.tinted("Sky Crystals", ParchmentPalette.TEAL), ParchmentPalette.ink("\n  Portal to Sky dimension")
        )});
        
        // Writes the filled meta back to the stack; without this the returned item would be a
        // blank written book.
        book.setItemMeta(meta);
        return book;
    }
    
    /**
     * Creates an advanced recipe book
     */
    public static ItemStack createAdvancedRecipeBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        
        // The DARK_PURPLE prefix does not stop isRecipeBook from matching, because its contains
        // check looks only for "Advanced Crafting Secrets".
        meta.setTitle(ChatColor.DARK_PURPLE + "Advanced Crafting Secrets");
        meta.setAuthor("Master Artificer");
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        
        // Page 1: Introduction
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("Advanced Secrets\n\n", ParchmentPalette.VIOLET),
                ParchmentPalette.ink("For experienced crafters who have mastered the basics.\n\n"),
                ParchmentPalette.ink("Right-click to access the "),
                ParchmentPalette.tinted("Recipe Browser", ParchmentPalette.INDIGO),
                ParchmentPalette.ink(" and unlock end-game crafting!")
        )});
        
        // Page 2: Smithing Upgrades
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("Smithing Upgrades\n\n", ParchmentPalette.AMBER),
                ParchmentPalette.ink("Use the Smithing Table:\n\n• "),
                ParchmentPalette.tinted("Netherite Template", ParchmentPalette.MUTED), ParchmentPalette.ink(" + Diamond gear + Netherite\n\n• "),
                ParchmentPalette.tinted("New Materials", ParchmentPalette.TEAL),
                ParchmentPalette.ink(":\n  - Breeze Rod upgrades\n  - Echo Shard enhancements\n  - Trial Key modifications")
        )});
        
        // Page 3: Boss Rewards
        meta.addPages(new Component[]{BookPage.of(
                ParchmentPalette.tinted("Boss Rewards\n\n", ParchmentPalette.CRIMSON),
                ParchmentPalette.ink("Special recipes unlock after defeating:\n\n• "),
                ParchmentPalette.tinted("Ender Dragon", ParchmentPalette.VIOLET), ParchmentPalette.ink("\n  End-game bow recipes\n\n• "),
                ParchmentPalette.tinted("Wither", ParchmentPalette.MUTED), ParchmentPalette.ink("\n  Wither bow and items\n\n• "),
                ParchmentPalette.tinted("Breeze", ParchmentPalette.TEAL), ParchmentPalette.ink("\n  Wind-powered equipment")
        )});
        
        book.setItemMeta(meta);
        return book;
    }
    
    /**
     * Creates a simple recipe reference item
     */
    public static ItemStack createRecipeBookReference() {
        // isRecipeReference later looks for "Recipe Reference Book" inside the display name, so
        // that text must stay in the name string given here; the three lore lines play no part in
        // recognising the item.
        return Utils.setItemNameAndLore(
                new ItemStack(Material.BOOK),
                ChatColor.GOLD + "Recipe Reference Book",
                ChatColor.GRAY + "Right-click to open recipe browser",
                ChatColor.YELLOW + "Contains crafting knowledge",
                ChatColor.DARK_GRAY + "Found in ancient structures"
        );
    }
    
    /** Checks if an item is a basic or advanced recipe book. */
    public static boolean isRecipeBook(ItemStack item) {
        // A null item or any type other than WRITTEN_BOOK returns false before the cast, so the
        // BookMeta cast below only sees written books.
        if (item == null || item.getType() != Material.WRITTEN_BOOK) return false;
        if (!item.hasItemMeta()) return false;
        
        BookMeta meta = (BookMeta) item.getItemMeta();
        // getTitle can return null for a book without a title, and the null check in the return
        // handles that case.
        String title = meta.getTitle();
        
        // This is a substring match, so colour codes or extra text around either phrase still
        // count; for example, the GOLD-prefixed "FastSurvival Recipe Guide" title from the basic
        // builder matches.
        return title != null && (
            title.contains("FastSurvival Recipe Guide") || 
            title.contains("Advanced Crafting Secrets")
        );
    }
    
    /** Checks if an item is a recipe reference book. */
    public static boolean isRecipeReference(ItemStack item) {
        if (item == null || item.getType() != Material.BOOK) return false;
        // Both hasItemMeta and hasDisplayName must hold before the name is read; a BOOK that has
        // meta but no custom name returns false.
        if (!item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return false;
        
        // The name string includes the GOLD colour code that the builder added, so contains is
        // used instead of an exact comparison.
        return item.getItemMeta().getDisplayName().contains("Recipe Reference Book");
    }
    
    /**
     * Adds a basic recipe book to a library chest (30% chance)
     */
    public static void addToLibrary(Block block) {
        // Only Material.CHEST passes this check; trapped chests and other blocks are ignored
        // without any error.
        if (block.getType() == Material.CHEST) {
            // The cast is valid because the block type was checked to be CHEST just above.
            Chest chest = (Chest) block.getState();
            Inventory inv = chest.getInventory();
            
            // Math.random is uniform in [0,1), so values below 0.3 give a 30% chance on each call;
            // for example, a roll of 0.29 adds the book and 0.30 does not.
            if (Math.random() < 0.3) {
                // addItem returns any items that did not fit, and that result is ignored, so a
                // full chest simply gets no book.
                inv.addItem(new ItemStack[]{createBasicRecipeBook()});
            }
        }
    }
    
    /**
     * Adds an advanced recipe book to a stronghold chest (60% chance)
     */
    public static void addToStronghold(Block block) {
        if (block.getType() == Material.CHEST) {
            Chest chest = (Chest) block.getState();
            Inventory inv = chest.getInventory();
            
            // The 0.6 threshold gives a 60% chance; a roll of 0.59 adds the advanced book, while
            // 0.6 or more adds nothing.
            if (Math.random() < 0.6) {
                inv.addItem(new ItemStack[]{createAdvancedRecipeBook()});
            }
        }
    }
    
    /**
     * Adds recipe books and reference to End City (always)
     */
    public static void addToEndCity(Block block) {
        // Uses the same CHEST-only check as the other placement methods but makes no random roll,
        // so every qualifying chest is given both items.
        if (block.getType() == Material.CHEST) {
            Chest chest = (Chest) block.getState();
            // The two items are added by separate calls, and neither call's leftovers are checked,
            // so in a nearly full chest the first item may fit while the second does not.
            Inventory inv = chest.getInventory();
            
            // Always add advanced recipe book
            inv.addItem(new ItemStack[]{createAdvancedRecipeBook()});
            
            // Also add reference book
            inv.addItem(new ItemStack[]{createRecipeBookReference()});
        }
    }
}
