/*
 * Drives the recipe browser menus and the first-join gifts through the server. The click helper
 * clicks a raw slot and then ticks once, because a view opened from a click handler appears on the
 * next tick. Titles and item names are read with colour codes stripped. The tests cover first-join
 * items and recipe discovery across a restart, moving between category menus and a details view,
 * cancelled clicks and drags in the browser but not in a chest, an End City loot roll, and opening
 * the browser from a held book.
 */
package com.talvalor.FastSurvival.Recipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeBrowserTest {
    @TempDir
    Path folder;

    /**
     * Colour codes are stripped so titles compare against plain strings.
     */
    private static String title(Player player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    /**
     * Returns the display names of the non-empty slots in slot order; every item here is expected
     * to have meta with a display name.
     */
    private static List<String> names(Inventory inventory) {
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull)
                .map(item -> ChatColor.stripColor(item.getItemMeta().getDisplayName())).toList();
    }

    /** A click, then the tick on which the view it opens appears (Paper's rule for click handlers). */
    private static void click(TestServer test, Player player, int rawSlot) {
        test.server.click(player, rawSlot);
        test.server.tick(1);
    }

    @Test
    void aFirstJoinBringsTheGuideTheToolsAndTheRecipesOnce() {
        // Not in try-with-resources: restart stops this server, and the restarted one is closed by
        // its own block.
        TestServer test = TestServer.withoutStructures(folder);
        // Calls server.join directly rather than test.join, so the starter items and welcome
        // message stay in place for checking.
        Player alex = test.server.join("alex");
        // The starter items are exactly a written book, a wooden pickaxe and a wooden shovel, in
        // that slot order.
        assertEquals(List.of(Material.WRITTEN_BOOK, Material.WOODEN_PICKAXE, Material.WOODEN_SHOVEL),
                Arrays.stream(alex.getInventory().getContents()).filter(Objects::nonNull).map(ItemStack::getType).toList());
        assertTrue(test.server.messages(alex).stream().anyMatch(line -> line.contains("FastSurvival recipes added to your recipe book")));
        assertTrue(alex.hasDiscoveredRecipe(FastSurvival.getKey("enderbow")) && alex.hasDiscoveredRecipe(FastSurvival.getKey("recall")));
        // The restart reuses the folder, so the player's saved state comes back. The second join
        // still shows three items and no messages, meaning the gifts are not repeated.
        try (TestServer again = test.restart()) {
            Player back = again.server.join("alex");
            assertEquals(3, Arrays.stream(back.getInventory().getContents()).filter(Objects::nonNull).count());
            assertTrue(again.server.messages(back).isEmpty(), again.server.messages(back).toString());
        }
    }

    @Test
    void theBrowserListsEachCategoryOpensARecipeAndGoesBack() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Player alex = test.server.join("alex");
            test.server.dispatch(alex, "recipes");
            assertEquals("Recipe Book", title(alex));
            // Slot 13 is empty when there is no turret recipe, and clicking it leaves the main
            // page open.
            assertNull(alex.getOpenInventory().getTopInventory().getItem(13), "no turret recipe, no turret button");
            click(test, alex, 13);
            assertEquals("Recipe Book", title(alex));
            // Slot 15 opens the list whose last item is Back, in slot 8. Slot 8 returns to the
            // main page each time before the next category is opened.
            click(test, alex, 15);
            assertEquals(List.of("Recall Clock", "Builder's Wand", "Builder's Wand", "Builder's Wand", "Back"),
                    names(alex.getOpenInventory().getTopInventory()));
            click(test, alex, 8);
            click(test, alex, 14);
            assertEquals(List.of("Moon Portal Construction Guide", "Back"), names(alex.getOpenInventory().getTopInventory()));
            click(test, alex, 8);
            click(test, alex, 11);
            assertEquals("Bow Recipes", title(alex));
            assertEquals("Teleport bow", names(alex.getOpenInventory().getTopInventory()).getFirst());
            click(test, alex, 0);
            assertEquals("Recipe Details", title(alex));
            assertEquals(Material.ENDER_PEARL, alex.getOpenInventory().getTopInventory().getItem(11).getType());
            // From the details view, slot 53 goes back to the top-level Recipe Book, not to the
            // bow list.
            click(test, alex, 53);
            assertEquals("Recipe Book", title(alex));
        }
    }

    /** Clicks and drags in the browser are cancelled; in a chest they are left alone. */
    @Test
    void theBrowsersItemsCannotBeTakenButAChestsCan() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Player alex = test.server.join("alex");
            // With the inventory cleared, any item taken from the browser would show up in the
            // all-null check.
            alex.getInventory().clear();
            test.server.dispatch(alex, "recipes");
            click(test, alex, 11);
            // Opens the first bow recipe, then clicks slot 5 and slot 25, which holds the bow.
            // Neither click moves an item into the player's inventory.
            click(test, alex, 5);
            click(test, alex, 25);
            assertTrue(Arrays.stream(alex.getInventory().getContents()).allMatch(Objects::isNull));
            assertEquals("Recipe Details", title(alex));
            assertEquals(Material.BOW, alex.getOpenInventory().getTopInventory().getItem(25).getType());
            // A drag event fired directly must come back cancelled while a browser view is open.
            InventoryDragEvent drag = new InventoryDragEvent(alex.getOpenInventory(), alex);
            Bukkit.getPluginManager().callEvent(drag);
            assertTrue(drag.isCancelled());

            Bukkit.getWorld("world").getBlockAt(0, 70, 0).setType(Material.CHEST);
            Inventory chest = ((Chest) Bukkit.getWorld("world").getBlockAt(0, 70, 0).getState()).getInventory();
            chest.setItem(0, new ItemStack(Material.BOW));
            alex.openInventory(chest);
            // A click in an ordinary chest is not cancelled, so the bow moves into the player's
            // empty first slot.
            click(test, alex, 0);
            assertEquals(Material.BOW, alex.getInventory().getItem(0).getType());
        }
    }

    /** An End City chest's loot roll brings the advanced book and the reference, once; the reference opens the browser. */
    @Test
    void anEndCityChestHoldsTheBooksAndTheReferenceOpensTheBrowser() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Player alex = test.server.join("alex");
            alex.getInventory().clear();
            Block block = Bukkit.getWorld("world").getBlockAt(0, 70, 0);
            block.setType(Material.CHEST);
            // Gives the chest the End City treasure loot table, so opening it rolls the table.
            test.server.loot(block, "minecraft:chests/end_city_treasure");
            test.server.use(alex, block, null);
            Inventory chest = alex.getOpenInventory().getTopInventory();
            // The advanced book lands in slot 0 and the reference in slot 1.
            assertTrue(RecipeBookItem.isRecipeBook(chest.getItem(0)) && RecipeBookItem.isRecipeReference(chest.getItem(1)));
            // The click takes the reference out of the chest; the use with no block at the end
            // opens the browser from it.
            click(test, alex, 1);
            chest.clear();
            alex.closeInventory();
            // After the chest is cleared, reopening it finds it empty, showing the loot table is
            // not rolled a second time.
            test.server.use(alex, block, null);
            assertTrue(Arrays.stream(chest.getContents()).allMatch(Objects::isNull), "the table is rolled once");
            alex.closeInventory();
            test.server.use(alex, null, null);
            assertEquals("Recipe Book", title(alex));
        }
    }

    @Test
    void aRecipeBookInHandOpensTheBrowser() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Player alex = test.server.join("alex");
            // A basic book in the main hand, used with no block, opens the top-level browser.
            alex.getInventory().setItemInMainHand(RecipeBookItem.createBasicRecipeBook());
            test.server.use(alex, null, null);
            assertEquals("Recipe Book", title(alex));
        }
    }
}
