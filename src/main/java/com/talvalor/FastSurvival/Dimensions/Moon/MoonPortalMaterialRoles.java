/*
 * Holds two fixed lists of material constant names stored as strings. Every name in CHARGE_BEARING
 * also appears in TRANSPORTED, which adds GLASS, GLOWSTONE and FURNACE.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.List;

final class MoonPortalMaterialRoles {
    /**
     * Eleven names; List.of makes the list immutable, so it cannot be changed at runtime.
     */
    static final List<String> CHARGE_BEARING = List.of(
            "IRON_BLOCK",
            "IRON_BARS",
            "DIAMOND_BLOCK",
            "HEAVY_WEIGHTED_PRESSURE_PLATE",
            "NETHER_BRICK_FENCE",
            "REDSTONE_TORCH",
            "REDSTONE_WALL_TORCH",
            "REDSTONE_BLOCK",
            "GOLD_BLOCK",
            "COAL_BLOCK",
            "REDSTONE_LAMP"
    );

    /**
     * Fourteen names: the eleven charge-bearing names plus glass, glowstone and furnace.
     */
    static final List<String> TRANSPORTED = List.of(
            "IRON_BLOCK",
            "IRON_BARS",
            "DIAMOND_BLOCK",
            "GLASS",
            "GLOWSTONE",
            "HEAVY_WEIGHTED_PRESSURE_PLATE",
            "NETHER_BRICK_FENCE",
            "FURNACE",
            "REDSTONE_TORCH",
            "REDSTONE_WALL_TORCH",
            "REDSTONE_BLOCK",
            "GOLD_BLOCK",
            "COAL_BLOCK",
            "REDSTONE_LAMP"
    );

    private MoonPortalMaterialRoles() {
    }
}
