/*
 * Classifies recipe descriptors into recipe-book categories. It also supplies the ordering,
 * inventory sizing and reference-string rules that the recipe book GUI relies on. categoryOf tries
 * bow, turret, tool and other in that order and falls back to SPECIAL, so the first test that
 * matches wins. isVisibleInCategory adds an exact namespace check. Recipe references are
 * "namespace:key" strings, built by recipeReference and checked by isOwnedRecipeReference, and the
 * class holds no mutable state.
 */
package com.talvalor.FastSurvival.Recipes;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class RecipeBookCatalog {

    /**
     * Recipe slots per list; one extra slot for the back button makes 46, which rounds up to
     * exactly the 54-slot cap below.
     */
    private static final int MAX_RECIPE_DISPLAY_COUNT = 45;
    private static final int MAX_INVENTORY_SIZE = 54;

    /**
     * Fixed order of bow recipes in the bow list; any bow key not listed here sorts after all of
     * them.
     */
    private static final List<String> CANONICAL_BOW_RECIPE_KEYS = List.of(
            "enderbow",
            "magneticbow",
            "explosivebow",
            "torchbow",
            "bouncybow",
            "icybow",
            "waterbow",
            "witherbow",
            "multibow",
            "electricbow",
            "skyexplosivebow",
            "skyjetbow"
    );

    /**
     * Maps each bow key to its list index, e.g. enderbow to 0 and skyjetbow to 11, so displayOrder
     * can look the position up directly.
     */
    private static final Map<String, Integer> BOW_ORDER = IntStream.range(0, CANONICAL_BOW_RECIPE_KEYS.size())
            .boxed()
            .collect(Collectors.toUnmodifiableMap(CANONICAL_BOW_RECIPE_KEYS::get, index -> index));

    private RecipeBookCatalog() {
    }

    /**
     * A recipe is visible only when its namespace exactly equals the given one and categoryOf
     * places it in the requested category; a null argument throws NullPointerException.
     */
    static boolean isVisibleInCategory(RecipeBookRecipeDescriptor recipe, String fastSurvivalNamespace, RecipeBookCategory category) {
        Objects.requireNonNull(recipe, "recipe");
        Objects.requireNonNull(fastSurvivalNamespace, "fastSurvivalNamespace");
        Objects.requireNonNull(category, "category");
        return recipe.namespace().equals(fastSurvivalNamespace) && categoryOf(recipe) == category;
    }

    static RecipeBookCategory categoryOf(RecipeBookRecipeDescriptor recipe) {
        Objects.requireNonNull(recipe, "recipe");
        // Checks run in priority order, so a BOW with lore is a bow even if a later test would
        // match, while a BOW without lore matches no test and ends up SPECIAL.
        if (isBow(recipe)) return RecipeBookCategory.BOW;
        // A turret needs an ARROW whose display name contains lowercase "turret"; the match is
        // case-sensitive.
        if (isTurret(recipe)) return RecipeBookCategory.TURRET;
        if (isToolMaterial(recipe.resultMaterial())) return RecipeBookCategory.TOOL;
        if (isOther(recipe)) return RecipeBookCategory.OTHER;
        return RecipeBookCategory.SPECIAL;
    }

    /**
     * Non-bow categories all get 0, so the caller's stable sort keeps their iteration order; an
     * unlisted bow key gets 12, the list size, placing it after every canonical bow.
     */
    static int displayOrder(RecipeBookRecipeDescriptor recipe, RecipeBookCategory category) {
        if (category != RecipeBookCategory.BOW) return 0;
        return BOW_ORDER.getOrDefault(recipe.key(), CANONICAL_BOW_RECIPE_KEYS.size());
    }

    /**
     * Rounds the recipe count plus one back-button slot up to whole 9-slot rows, with a 9-slot
     * floor and a 54-slot cap. For example, 0 recipes give 9 slots, 12 need 13 slots and give 18,
     * and 100 are clamped to 45 and give 54.
     */
    static int inventorySizeForRecipeCount(int recipeCount) {
        if (recipeCount < 0) {
            throw new IllegalArgumentException("recipeCount cannot be negative");
        }
        int displayedRecipes = Math.min(recipeCount, MAX_RECIPE_DISPLAY_COUNT);
        int requiredSlots = displayedRecipes + 1;
        int requiredRows = Math.max(1, (requiredSlots + 8) / 9);
        return Math.min(MAX_INVENTORY_SIZE, requiredRows * 9);
    }

    static List<String> canonicalBowRecipeKeys() {
        return CANONICAL_BOW_RECIPE_KEYS;
    }

    static String recipeReference(String namespace, String key) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(key, "key");
        return namespace + ":" + key;
    }

    /**
     * Accepts only references with exactly one colon, a non-empty namespace and key, and a
     * namespace equal to the given one. With "fs", "fs:enderbow" passes, "f:enderbow" fails the
     * length check even though its one-character region matches, and "fs:a:b" fails the
     * single-colon check. Null inputs return false instead of throwing.
     */
    static boolean isOwnedRecipeReference(String reference, String fastSurvivalNamespace) {
        if (reference == null || fastSurvivalNamespace == null) return false;
        int separator = reference.indexOf(':');
        return separator > 0
                && separator == reference.lastIndexOf(':')
                && separator < reference.length() - 1
                && reference.regionMatches(0, fastSurvivalNamespace, 0, separator)
                && fastSurvivalNamespace.length() == separator;
    }

    private static boolean isBow(RecipeBookRecipeDescriptor recipe) {
        return recipe.resultMaterial().equals("BOW") && recipe.hasLore();
    }

    private static boolean isTurret(RecipeBookRecipeDescriptor recipe) {
        return recipe.resultMaterial().equals("ARROW")
                && recipe.hasDisplayName()
                && recipe.displayName().contains("turret");
    }

    /**
     * QUARTZ counts whatever its name, while CLOCK, STICK and BLAZE_ROD count only with a custom
     * display name.
     */
    private static boolean isOther(RecipeBookRecipeDescriptor recipe) {
        return (recipe.resultMaterial().equals("CLOCK") && recipe.hasDisplayName())
                || (recipe.resultMaterial().equals("STICK") && recipe.hasDisplayName())
                || (recipe.resultMaterial().equals("BLAZE_ROD") && recipe.hasDisplayName())
                || recipe.resultMaterial().equals("QUARTZ");
    }

    /**
     * Substring checks on the material name, so DIAMOND_AXE matches through "_AXE" and any
     * material name containing one of these fragments counts as a tool.
     */
    private static boolean isToolMaterial(String materialName) {
        return materialName.contains("_PICKAXE")
                || materialName.contains("_AXE")
                || materialName.contains("_SHOVEL")
                || materialName.contains("_HOE")
                || materialName.contains("_SWORD");
    }
}
