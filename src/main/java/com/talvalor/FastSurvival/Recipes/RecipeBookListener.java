/*
 * Routes player input to RecipeBookGUI. Views are recognised only by their exact title string in
 * VIEWS, so a title here must match the GUI's title, colour code included. onClick cancels first,
 * then picks the next view from the clicked item or slot and opens it on the next tick.
 * onLootGenerate maps loot-table keys to RecipeBookItem's chest fillers.
 */
package com.talvalor.FastSurvival.Recipes;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/**
 * Drives the recipe browser: /recipes and a right-clicked recipe book open it, clicks in its views
 * (known by their titles) move between them and never take an item, vanilla chests' loot brings the
 * recipe books, and a first join brings the starter guide and tools and unlocks the recipes.
 */
public class RecipeBookListener implements Listener, CommandExecutor {
    private static final String MAIN_MENU = ChatColor.DARK_BLUE + "Recipe Book";
    /**
     * Set.of rejects duplicates, so two views sharing a title would fail when the class loads.
     */
    private static final Set<String> VIEWS = Set.of(MAIN_MENU, ChatColor.DARK_GREEN + "Bow Recipes",
            ChatColor.DARK_GREEN + "Tool Recipes", ChatColor.DARK_GREEN + "Turret Recipes",
            ChatColor.DARK_GREEN + "Special Item Recipes", ChatColor.DARK_GREEN + "Other Recipes",
            ChatColor.DARK_PURPLE + "Recipe Details");

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command!");
            // Returning true keeps Bukkit from printing the command's usage text.
            return true;
        }
        RecipeBookGUI.openMainMenu(player);
        return true;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (!VIEWS.contains(title)) return;
        // Cancelled before any other check, so even clicks in the player's own inventory below an
        // open view move nothing.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (!(event.getWhoClicked() instanceof Player player) || item == null
                || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;
        Runnable open;
        // A barrier returns to the main menu from any view, the main menu included.
        if (item.getType() == Material.BARRIER) {
            open = () -> RecipeBookGUI.openMainMenu(player);
        } else if (title.equals(MAIN_MENU)) {
            // Only main-menu slots 11 to 15 open a category; any other slot opens nothing.
            open = switch (event.getRawSlot()) {
                case 11 -> () -> RecipeBookGUI.openBowRecipes(player);
                case 12 -> () -> RecipeBookGUI.openToolRecipes(player);
                case 13 -> () -> RecipeBookGUI.openTurretRecipes(player);
                case 14 -> () -> RecipeBookGUI.openSpecialRecipes(player);
                case 15 -> () -> RecipeBookGUI.openOtherRecipes(player);
                default -> null;
            };
        } else {
            // In the category and detail views, an item opens details only if RecipeBookGUI finds
            // a recipe it refers to.
            Recipe recipe = RecipeBookGUI.getReferencedRecipe(item);
            open = recipe == null ? null : () -> RecipeBookGUI.showRecipeDetails(player, recipe);
        }
        // Paper forbids opening a view inside a click handler: the next one opens on the next tick.
        if (open != null) Bukkit.getScheduler().runTask(FastSurvival.getPlugin(), open);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Dragging is a separate event from clicking, so it needs its own cancel.
        if (VIEWS.contains(event.getView().getTitle())) event.setCancelled(true);
    }

    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        boolean right = event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK;
        // Either item opens the main menu, and cancelling stops the item's ordinary use.
        if (right && (RecipeBookItem.isRecipeBook(event.getItem()) || RecipeBookItem.isRecipeReference(event.getItem()))) {
            event.setCancelled(true);
            RecipeBookGUI.openMainMenu(event.getPlayer());
        }
    }

    /** Vanilla library, stronghold and End City chests get their recipe books when their loot is rolled. */
    @EventHandler
    public void onLootGenerate(LootGenerateEvent event) {
        // Only Chest block states are filled; other loot holders get nothing.
        if (!(event.getInventoryHolder() instanceof Chest chest)) return;
        // Matched on the full namespaced key; corridor and crossing chests share one filler.
        switch (event.getLootTable().getKey().toString()) {
            case "minecraft:chests/stronghold_library" -> RecipeBookItem.addToLibrary(chest.getBlock());
            case "minecraft:chests/stronghold_corridor", "minecraft:chests/stronghold_crossing" ->
                    RecipeBookItem.addToStronghold(chest.getBlock());
            case "minecraft:chests/end_city_treasure" -> RecipeBookItem.addToEndCity(chest.getBlock());
            default -> { }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Both calls run on every join event; this handler does not itself check for a first join.
        AutomaticToolsGuideBook.giveGuideToPlayer(event.getPlayer());
        RecipeDiscovery.unlockAll(event.getPlayer());
    }
}
