/*
 * An immutable record that describes a recipe by namespace, key, result material, display name and
 * lore flags; every String component must be non-null, even when hasDisplayName is false.
 */
package com.talvalor.FastSurvival.Recipes;

import java.util.Objects;

record RecipeBookRecipeDescriptor(
        String namespace,
        String key,
        String resultMaterial,
        boolean hasDisplayName,
        String displayName,
        boolean hasLore
) {

    RecipeBookRecipeDescriptor {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(resultMaterial, "resultMaterial");
        Objects.requireNonNull(displayName, "displayName");
    }
}
