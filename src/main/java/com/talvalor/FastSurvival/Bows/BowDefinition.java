package com.talvalor.FastSurvival.Bows;

/**
 * Immutable bow metadata.
 */
record BowDefinition(BowUtils.BowType type, String recipeKey,
                     String displayName, String effectLore) {
}
