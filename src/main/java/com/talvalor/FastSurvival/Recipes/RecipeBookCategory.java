/*
 * Recipe-book groups that RecipeBookCatalog assigns each recipe to.
 */
package com.talvalor.FastSurvival.Recipes;

enum RecipeBookCategory {
    BOW,
    TOOL,
    TURRET,
    SPECIAL,
    OTHER
}
