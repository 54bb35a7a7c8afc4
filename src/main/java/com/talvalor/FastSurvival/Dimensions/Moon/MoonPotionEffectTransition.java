/*
 * Chooses what to do with moon potion effects when a player changes world. Effects are applied on
 * arriving at the moon and cleared on leaving it; nothing happens when both worlds, or neither,
 * are the moon.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

enum MoonPotionEffectTransition {
    APPLY,
    CLEAR,
    NONE;

    static MoonPotionEffectTransition between(boolean fromMoon, boolean toMoon) {
        if (!fromMoon && toMoon) {
            return APPLY;
        }
        if (fromMoon && !toMoon) {
            return CLEAR;
        }
        return NONE;
    }
}
