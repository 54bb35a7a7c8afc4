/*
 * Groups biomes into named categories held in public static HashSets, and answers placement
 * questions by testing membership in one or more of those sets or by comparing against single
 * biomes. The sets overlap, so one biome can belong to several categories: GROVE is in the forest,
 * mountain and cold sets, and SAVANNA is in both the open and dry sets. Because the check methods
 * read the same shared sets, adding or removing a biome from a set changes the answer of every
 * check that consults that set.
 */
package com.talvalor.FastSurvival.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.block.Biome;

public class BiomeUtils {

    // ─── Biome Category Sets ──────────────────────────────────────────

    /** Forest and taiga biomes */
    public static final Set<Biome> FOREST_BIOMES = new HashSet<>(Arrays.asList(
            Biome.FOREST, Biome.BIRCH_FOREST, Biome.DARK_FOREST, Biome.FLOWER_FOREST,
            Biome.WINDSWEPT_FOREST, Biome.TAIGA, Biome.OLD_GROWTH_PINE_TAIGA,
            Biome.OLD_GROWTH_SPRUCE_TAIGA, Biome.SNOWY_TAIGA, Biome.GROVE,
            Biome.CHERRY_GROVE
    ));

    /** Flat/open biomes */
    public static final Set<Biome> OPEN_BIOMES = new HashSet<>(Arrays.asList(
            Biome.PLAINS, Biome.SUNFLOWER_PLAINS, Biome.SAVANNA, Biome.SAVANNA_PLATEAU,
            Biome.WINDSWEPT_SAVANNA, Biome.SNOWY_PLAINS, Biome.ICE_SPIKES
    ));

    /** Mountain biomes */
    public static final Set<Biome> MOUNTAIN_BIOMES = new HashSet<>(Arrays.asList(
            Biome.GROVE, Biome.SNOWY_SLOPES, Biome.JAGGED_PEAKS, Biome.FROZEN_PEAKS,
            Biome.STONY_PEAKS, Biome.WINDSWEPT_HILLS, Biome.WINDSWEPT_GRAVELLY_HILLS
    ));

    /** Swamp and river biomes */
    public static final Set<Biome> WET_BIOMES = new HashSet<>(Arrays.asList(
            Biome.SWAMP, Biome.MANGROVE_SWAMP, Biome.RIVER, Biome.FROZEN_RIVER
    ));

    /** Dry biomes */
    public static final Set<Biome> DRY_BIOMES = new HashSet<>(Arrays.asList(
            Biome.DESERT, Biome.BADLANDS, Biome.WOODED_BADLANDS, Biome.ERODED_BADLANDS,
            Biome.SAVANNA, Biome.SAVANNA_PLATEAU, Biome.WINDSWEPT_SAVANNA
    ));

    /** Jungle biomes */
    public static final Set<Biome> JUNGLE_BIOMES = new HashSet<>(Arrays.asList(
            Biome.JUNGLE, Biome.SPARSE_JUNGLE, Biome.BAMBOO_JUNGLE
    ));

    /** Snowy/cold biomes */
    public static final Set<Biome> COLD_BIOMES = new HashSet<>(Arrays.asList(
            Biome.SNOWY_PLAINS, Biome.ICE_SPIKES, Biome.SNOWY_TAIGA,
            Biome.FROZEN_RIVER, Biome.SNOWY_BEACH, Biome.GROVE,
            Biome.SNOWY_SLOPES, Biome.FROZEN_PEAKS, Biome.JAGGED_PEAKS
    ));

    /** Coastal biomes */
    public static final Set<Biome> COASTAL_BIOMES = new HashSet<>(Arrays.asList(
            Biome.BEACH, Biome.SNOWY_BEACH, Biome.STONY_SHORE,
            Biome.WARM_OCEAN, Biome.LUKEWARM_OCEAN, Biome.OCEAN,
            Biome.COLD_OCEAN, Biome.FROZEN_OCEAN,
            Biome.DEEP_OCEAN, Biome.DEEP_LUKEWARM_OCEAN,
            Biome.DEEP_COLD_OCEAN, Biome.DEEP_FROZEN_OCEAN
    ));

    /** Cave biomes */
    public static final Set<Biome> CAVE_BIOMES = new HashSet<>(Arrays.asList(
            Biome.LUSH_CAVES, Biome.DRIPSTONE_CAVES, Biome.DEEP_DARK
    ));

    /** Nether biomes */
    public static final Set<Biome> NETHER_BIOMES = new HashSet<>(Arrays.asList(
            Biome.NETHER_WASTES, Biome.CRIMSON_FOREST, Biome.WARPED_FOREST,
            Biome.SOUL_SAND_VALLEY, Biome.BASALT_DELTAS
    ));


    // ─── Check Methods ────────────────────────────────────────────────

    /**
     * Checks if a biome is suitable for structures.
     */
    public static boolean isSuitableForStructures(Biome biome) {
        // True for any biome in the forest, open, dry or jungle sets, so swamps, rivers, coasts,
        // caves, nether biomes and mountains other than GROVE return false. SAVANNA matches
        // through both the open and dry sets, which does not change the result, and a null biome
        // returns false because no HashSet here contains null.
        return FOREST_BIOMES.contains(biome)
                || OPEN_BIOMES.contains(biome)
                || DRY_BIOMES.contains(biome)
                || JUNGLE_BIOMES.contains(biome);
    }

    /**
     * Checks if a biome is suitable for log spawning.
     */
    public static boolean isSuitableForLogs(Biome biome) {
        // Uses the whole forest and jungle sets but only two members of the open set, PLAINS and
        // SAVANNA, so SUNFLOWER_PLAINS or SAVANNA_PLATEAU, for example, return false.
        return FOREST_BIOMES.contains(biome)
                || JUNGLE_BIOMES.contains(biome)
                || biome == Biome.PLAINS
                || biome == Biome.SAVANNA;
    }

    /**
     * Checks if a biome is suitable for treasure spawning.
     */
    public static boolean isSuitableForTreasure(Biome biome) {
        // An exclusion test: any biome outside the coastal and cave sets that is not
        // MUSHROOM_FIELDS passes, including nether biomes, rivers and swamps. Unlike the other
        // checks, a null biome returns true here, since neither set contains null and null differs
        // from MUSHROOM_FIELDS.
        return !COASTAL_BIOMES.contains(biome) && !CAVE_BIOMES.contains(biome)
                && biome != Biome.MUSHROOM_FIELDS;
    }

    /**
     * Checks if a biome is suitable for graveyard spawning.
     */
    public static boolean isSuitableForGraveyard(Biome biome) {
        // Names DARK_FOREST, SWAMP and MANGROVE_SWAMP one by one instead of using the forest or
        // wet sets, so other forests and rivers fail, while every open biome, snowy ones included,
        // passes.
        return biome == Biome.DARK_FOREST
                || biome == Biome.SWAMP
                || biome == Biome.MANGROVE_SWAMP
                || OPEN_BIOMES.contains(biome);
    }

    /**
     * Checks if the biome is snowy/cold.
     */
    public static boolean isSnowy(Biome biome) {
        // GROVE and JAGGED_PEAKS are also in the mountain set, so they count as both snowy and
        // mountainous.
        return COLD_BIOMES.contains(biome);
    }

    /**
     * Checks if the biome is a mountain/hill biome.
     */
    public static boolean isMountainous(Biome biome) {
        // FROZEN_PEAKS and SNOWY_SLOPES are in both this set and the cold set.
        return MOUNTAIN_BIOMES.contains(biome);
    }

    /**
     * Checks if the biome is a nether biome.
     */
    public static boolean isNetherBiome(Biome biome) {
        // Nether biomes appear in no other set here, yet isSuitableForTreasure still accepts them
        // because it only excludes coastal, cave and mushroom biomes.
        return NETHER_BIOMES.contains(biome);
    }
}
