/*
 * Builds the chest-style menus of the recipe book: a main menu of category buttons, one list of
 * recipes per category, and a detail view of one recipe's ingredients. getRecipes produces every
 * list fresh: it walks the server's recipe iterator, keeps shaped and shapeless recipes in the
 * plugin's namespace, and uses RecipeBookCatalog to filter them by category and order them. Each
 * listed item carries a "namespace:key" tag in its persistent data, so getReferencedRecipe can
 * turn a clicked item back into the recipe to pass to showRecipeDetails.
 */
package com.talvalor.FastSurvival.Recipes;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class RecipeBookGUI {

    /**
     * One main-menu button: its slot in the 27-slot menu, the category whose recipes it counts,
     * its icon, its title and its grey description line.
     */
    private record CategoryButton(
            int slot,
            RecipeBookCategory category,
            Material icon,
            String name,
            String description
    ) {
    }

    /**
     * Slots 11 to 15 form the middle row of the three-row main menu, one button per category in
     * list order.
     */
    private static final List<CategoryButton> CATEGORY_BUTTONS = List.of(
            new CategoryButton(
                    11,
                    RecipeBookCategory.BOW,
                    Material.BOW,
                    ChatColor.GREEN + "Bow Recipes",
                    "Teleport, Explosive, Electric..."
            ),
            new CategoryButton(
                    12,
                    RecipeBookCategory.TOOL,
                    Material.DIAMOND_PICKAXE,
                    ChatColor.AQUA + "Tool Recipes",
                    "Automatic mining and digging"
            ),
            new CategoryButton(
                    13,
                    RecipeBookCategory.TURRET,
                    Material.ARROW,
                    ChatColor.RED + "Turret Recipes",
                    "Defensive turret systems"
            ),
            new CategoryButton(
                    14,
                    RecipeBookCategory.SPECIAL,
                    Material.NETHER_STAR,
                    ChatColor.YELLOW + "Special Items",
                    "Passive and active abilities"
            ),
            new CategoryButton(
                    15,
                    RecipeBookCategory.OTHER,
                    Material.EMERALD_BLOCK,
                    ChatColor.LIGHT_PURPLE + "Other Recipes",
                    "Recall, Builder Wand, etc."
            )
    );

    // Opens the main menu with the viewable categories
    public static void openMainMenu(Player player) {
        Inventory gui = Bukkit.createInventory(null, 27, ChatColor.DARK_BLUE + "Recipe Book");

        // Category buttons
        for (CategoryButton button : CATEGORY_BUTTONS) {
            // Each count walks every registered server recipe again through getRecipes, so opening
            // the menu scans the full recipe list five times.
            int recipeCount = getRecipes(button.category()).size();
            // An empty turret category is hidden entirely, while any other empty category still
            // shows a button labelled as having no recipes.
            if (button.category() == RecipeBookCategory.TURRET && recipeCount == 0) {
                continue;
            }

            // Uses the singular only for exactly one, e.g. "1 recipe" versus "3 recipes".
            String countLine = recipeCount == 0
                    ? ChatColor.DARK_GRAY + "No recipes registered"
                    : ChatColor.GRAY + (recipeCount + " " + (recipeCount == 1 ? "recipe" : "recipes"));
            gui.setItem(button.slot(), createCategoryItem(button.icon(), button.name(), countLine,
                    ChatColor.DARK_GRAY + button.description()));
        }

        player.openInventory(gui);
    }

    // Open Bow Recipes
    public static void openBowRecipes(Player player) {
        List<Recipe> bowRecipes = getRecipes(RecipeBookCategory.BOW);
        openRecipeList(player, "Bow Recipes", bowRecipes, Material.BOW);
    }

    // Open Tool Recipes
    public static void openToolRecipes(Player player) {
        List<Recipe> toolRecipes = getRecipes(RecipeBookCategory.TOOL);
        openRecipeList(player, "Tool Recipes", toolRecipes, Material.DIAMOND_PICKAXE);
    }

    // Open Turret Recipes
    public static void openTurretRecipes(Player player) {
        List<Recipe> turretRecipes = getRecipes(RecipeBookCategory.TURRET);
        openRecipeList(player, "Turret Recipes", turretRecipes, Material.ARROW);
    }

    // Open Special Item Recipes
    public static void openSpecialRecipes(Player player) {
        List<Recipe> specialRecipes = getRecipes(RecipeBookCategory.SPECIAL);
        openRecipeList(player, "Special Item Recipes", specialRecipes, Material.NETHER_STAR);
    }

    // Open Other Recipes
    public static void openOtherRecipes(Player player) {
        List<Recipe> otherRecipes = getRecipes(RecipeBookCategory.OTHER);
        openRecipeList(player, "Other Recipes", otherRecipes, Material.EMERALD_BLOCK);
    }

    // Opens recipes
    private static void openRecipeList(Player player, String title, List<Recipe> recipes, Material icon) {
        // The size leaves one slot past the shown recipes for the back button, which goes in the
        // last slot; e.g. 12 recipes give 18 slots, with recipes in slots 0 to 11 and the button
        // in slot 17.
        int size = RecipeBookCatalog.inventorySizeForRecipeCount(recipes.size());
        Inventory gui = Bukkit.createInventory(null, size, ChatColor.DARK_GREEN + title);

        // Recipes past the 45th are not shown, matching the 45-recipe cap in the size calculation
        // so that slot 53 stays free for the back button.
        for (int i = 0; i < recipes.size() && i < 45; i++) {
            Recipe recipe = recipes.get(i);
            // Working on a clone keeps the lore and tag changes below off the recipe's own result
            // item.
            ItemStack display = recipe.getResult().clone();

            // Append the click hint to the existing lore
            List<String> lore = new ArrayList<>();
            // Existing lore is kept, and the hint is appended after a blank spacer line.
            if (display.getItemMeta().hasLore()) {
                lore.addAll(display.getItemMeta().getLore());
            }
            lore.add("");
            lore.add(ChatColor.GRAY + "Click to view recipe");

            display = Utils.setItemLore(display, lore.toArray(new String[0]));
            // Tags the item with its recipe key so that getReferencedRecipe can resolve it when
            // the item is clicked.
            display = attachRecipeReference(display, recipe);

            gui.setItem(i, display);
        }

        // Back button
        gui.setItem(size - 1, createBackButton());

        player.openInventory(gui);
    }

    // Shows recipe details
    public static void showRecipeDetails(Player player, Recipe recipe) {
        Inventory gui = Bukkit.createInventory(null, 54, ChatColor.DARK_PURPLE + "Recipe Details");

        // Show result
        ItemStack result = recipe.getResult();
        // The result sits in slot 25 on the third row, just right of the arrow that both pattern
        // helpers put in slot 24.
        gui.setItem(25, result);

        // Show recipe pattern
        if (recipe instanceof ShapedRecipe) {
            // Shaped recipes keep their grid positions and shapeless ones are listed in order; any
            // other recipe type shows only the result and the back button.
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            showShapedPattern(gui, shaped);
        } else if (recipe instanceof ShapelessRecipe) {
            ShapelessRecipe shapeless = (ShapelessRecipe) recipe;
            showShapelessPattern(gui, shapeless);
        }

        // Back button
        gui.setItem(53, createBackButton());

        player.openInventory(gui);
    }

    // Shows shaped recipe pattern
    private static void showShapedPattern(Inventory gui, ShapedRecipe recipe) {
        // getShape gives one string per row, and each character is a key into the ingredient map.
        String[] shape = recipe.getShape();
        Map<Character, ItemStack> ingredients = recipe.getIngredientMap();

        // 9-slot grid is available on this virtual inventory
        int[] craftingSlots = {
                11, 12, 13,
                20, 21, 22,
                29, 30, 31
        };

        // The slot table maps the 3x3 grid onto columns 2 to 4 of rows 1 to 3 of the 9-wide
        // inventory, and index row*3+col selects the slot.
        for (int row = 0; row < 3; row++) {
            // Missing rows and short rows are padded with spaces, so a shape of {"AB"} fills only
            // slots 11 and 12 and leaves the rest of the grid empty.
            String rowPattern = row < shape.length ? shape[row] : "";
            for (int col = 0; col < 3; col++) {
                char ingredientChar = col < rowPattern.length() ? rowPattern.charAt(col) : ' ';
                ItemStack ingredient = ingredients.get(ingredientChar);
                // A character with no ingredient mapping yields null and leaves its slot empty.
                if (ingredient != null) {
                    gui.setItem(craftingSlots[row * 3 + col], ingredient);
                }
            }
        }

        // Border around the grid
        gui.setItem(10, new ItemStack(Material.GRAY_STAINED_GLASS_PANE)); // Border
        // The panes flank each grid row on the left (10, 19, 28) and on the right (14, 23, 32);
        // the right pane at 23 sits beside the arrow at 24.
        gui.setItem(14, new ItemStack(Material.GRAY_STAINED_GLASS_PANE)); // Border
        gui.setItem(19, new ItemStack(Material.GRAY_STAINED_GLASS_PANE)); // Border
        gui.setItem(23, new ItemStack(Material.GRAY_STAINED_GLASS_PANE)); // Border
        gui.setItem(28, new ItemStack(Material.GRAY_STAINED_GLASS_PANE)); // Border
        gui.setItem(32, new ItemStack(Material.GRAY_STAINED_GLASS_PANE)); // Border

        // Add arrow
        gui.setItem(24, Utils.setItemNameAndLore(new ItemStack(Material.ARROW),
                ChatColor.GREEN + "Result", "Craft these ingredients"));
    }

    // Shows shapeless recipe pattern
    private static void showShapelessPattern(Inventory gui, ShapelessRecipe recipe) {
        // Ingredients fill consecutive slots in list order, so nine ingredients run from slot 10
        // through slot 18, and any beyond nine are not shown.
        List<ItemStack> ingredients = recipe.getIngredientList();

        // Show ingredients in consecutive slots starting at 10
        for (int i = 0; i < ingredients.size() && i < 9; i++) {
            gui.setItem(i + 10, ingredients.get(i));
        }

        // Add shapeless indicator in top center
        gui.setItem(4, Utils.setItemNameAndLore(new ItemStack(Material.KNOWLEDGE_BOOK),
                ChatColor.YELLOW + "Shapeless Recipe",
                ChatColor.GRAY + "Place ingredients anywhere",
                ChatColor.GRAY + "in the crafting grid"));

        // Add arrow pointing to result
        gui.setItem(24, Utils.setItemNameAndLore(new ItemStack(Material.ARROW),
                ChatColor.GREEN + "Result", "Craft these ingredients"));
    }

    // Creates a Category item as in main menu
    private static ItemStack createCategoryItem(Material material, String name, String... lore) {
        return Utils.setItemNameAndLore(new ItemStack(material), name, lore);
    }

    // Creates a Back button
    private static ItemStack createBackButton() {
        return Utils.setItemNameAndLore(new ItemStack(Material.BARRIER), ChatColor.RED + "Back", "Return to main menu");
    }

    // Gets valid recipes for a category
    private static List<Recipe> getRecipes(RecipeBookCategory category) {
        String fastSurvivalNamespace = FastSurvival.getPlugin().namespace();
        // Filters the namespace's shaped and shapeless recipes down to one category and sorts them
        // by displayOrder. The sort is stable, so recipes with equal keys keep iteration order and
        // in practice only bows are reordered.
        return getFastSurvivalRecipes().stream()
                .filter(recipe -> RecipeBookCatalog.isVisibleInCategory(describe(recipe), fastSurvivalNamespace, category))
                .sorted(Comparator.comparingInt(recipe -> RecipeBookCatalog.displayOrder(describe(recipe), category)))
                .collect(Collectors.toList());
    }

    /**
     * Collects, in the server iterator's order, the registered shaped and shapeless recipes whose
     * key namespace equals the plugin's namespace, and builds a new list on each call.
     */
    static List<Recipe> getFastSurvivalRecipes() {
        String fastSurvivalNamespace = FastSurvival.getPlugin().namespace();
        List<Recipe> recipes = new ArrayList<>();
        Iterator<Recipe> recipeIterator = Bukkit.recipeIterator();
        while (recipeIterator.hasNext()) {
            Recipe recipe = recipeIterator.next();
            if (!(recipe instanceof ShapedRecipe) && !(recipe instanceof ShapelessRecipe)) continue;
            // A recipe must be Keyed because its namespace comes from its key; describe later
            // casts recipes from this list to Keyed on that basis.
            if (!(recipe instanceof Keyed keyed)) continue;
            if (!keyed.getKey().getNamespace().equals(fastSurvivalNamespace)) continue;
            recipes.add(recipe);
        }
        return recipes;
    }

    /**
     * Resolves a clicked list item back to its recipe. Returns null for a missing item or meta, a
     * missing tag, a reference outside the plugin namespace, an unparsable key, or a key that no
     * longer resolves to a shaped or shapeless recipe.
     */
    static Recipe getReferencedRecipe(ItemStack displayItem) {
        if (displayItem == null || !displayItem.hasItemMeta()) return null;

        String reference = displayItem.getItemMeta().getPersistentDataContainer()
                .get(recipeReferenceKey(), PersistentDataType.STRING);
        if (reference == null) return null;

        String fastSurvivalNamespace = FastSurvival.getPlugin().namespace();
        // Checking ownership before parsing means only this plugin's recipes can be looked up from
        // a tag.
        if (!RecipeBookCatalog.isOwnedRecipeReference(reference, fastSurvivalNamespace)) return null;

        NamespacedKey recipeKey = NamespacedKey.fromString(reference);
        if (recipeKey == null) return null;

        Recipe recipe = Bukkit.getRecipe(recipeKey);
        // instanceof is false for null, so a recipe removed since the item was tagged also yields
        // null.
        if (!(recipe instanceof ShapedRecipe) && !(recipe instanceof ShapelessRecipe)) return null;
        return recipe;
    }

    /**
     * Items without meta and recipes without a key are returned untagged, so getReferencedRecipe
     * later returns null for them.
     */
    private static ItemStack attachRecipeReference(ItemStack displayItem, Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) return displayItem;

        ItemMeta itemMeta = displayItem.getItemMeta();
        if (itemMeta == null) return displayItem;

        itemMeta.getPersistentDataContainer().set(recipeReferenceKey(), PersistentDataType.STRING,
                RecipeBookCatalog.recipeReference(keyed.getKey().getNamespace(), keyed.getKey().getKey()));
        // getItemMeta hands back a copy, so the tag is lost unless the edited meta is written back
        // here.
        displayItem.setItemMeta(itemMeta);
        return displayItem;
    }

    /**
     * A new key is built on each call; keys made for the same plugin and name are equal, so the
     * write and the later read use the same entry.
     */
    private static NamespacedKey recipeReferenceKey() {
        return new NamespacedKey(FastSurvival.getPlugin(), "recipe_book_recipe");
    }

    /**
     * Reduces a recipe to the fields the catalog classifies on. The name is "" when the result has
     * no custom display name, and missing meta counts as no name and no lore. The Keyed cast rests
     * on callers passing only recipes from getFastSurvivalRecipes.
     */
    private static RecipeBookRecipeDescriptor describe(Recipe recipe) {
        Keyed keyed = (Keyed) recipe;
        ItemStack result = recipe.getResult();
        ItemMeta itemMeta = result.getItemMeta();
        boolean hasDisplayName = itemMeta != null && itemMeta.hasDisplayName();
        return new RecipeBookRecipeDescriptor(
                keyed.getKey().getNamespace(),
                keyed.getKey().getKey(),
                result.getType().name(),
                hasDisplayName,
                hasDisplayName ? itemMeta.getDisplayName() : "",
                itemMeta != null && itemMeta.hasLore()
        );
    }

}
