/*
 * Holds two fixed sets of vanilla material names and answers whether the material in a block data
 * string is in the set for the given tree variant. The MOON set is a single literal list. The
 * EARTH set is a literal list extended in a static initialiser with generated wood, terracotta
 * colour and coral names, then frozen as an unmodifiable set.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.HashSet;
import java.util.Set;

/**
 * Fixed tables of the block materials a magic tree may replace, per variant.
 */
public final class MagicTreeReplacementPolicy {
    private MagicTreeReplacementPolicy() {
    }

    /**
     * Splits on runs of whitespace after trimming; Set.of throws IllegalArgumentException on a
     * repeated name, so each literal list must stay free of duplicates.
     */
    private static Set<String> names(String whitespaceSeparated) {
        return Set.of(whitespaceSeparated.trim().split("\\s+"));
    }

    private static final Set<String> MOON = names("""
        air cave_air void_air white_concrete_powder white_concrete stone cobblestone tuff tuff_bricks
        oxidized_copper copper_block diamond_ore iron_ore gold_ore copper_ore
        deepslate_copper_ore raw_copper_block
        """);

    // Natural terrain, ore and vegetation materials.
    private static final Set<String> EARTH;

    static {
        // Built in a HashSet so the generated names below may repeat literal ones without failing.
        Set<String> blocks = new HashSet<>(names("""
            air cave_air void_air water lava stone granite diorite andesite deepslate tuff calcite basalt
            smooth_basalt
            dirt grass_block coarse_dirt rooted_dirt podzol mycelium mud clay gravel sand red_sand
            sandstone red_sandstone
            obsidian magma_block dripstone_block pointed_dripstone amethyst_block budding_amethyst
            amethyst_cluster small_amethyst_bud medium_amethyst_bud large_amethyst_bud
            moss_block moss_carpet pale_moss_block pale_moss_carpet
            snow snow_block powder_snow ice packed_ice blue_ice
            coal_ore iron_ore copper_ore gold_ore redstone_ore lapis_ore diamond_ore emerald_ore
            deepslate_coal_ore deepslate_iron_ore deepslate_copper_ore deepslate_gold_ore
            deepslate_redstone_ore deepslate_lapis_ore deepslate_diamond_ore deepslate_emerald_ore
            raw_copper_block raw_iron_block
            short_grass tall_grass fern large_fern dead_bush bush firefly_bush dry_short_grass
            dry_tall_grass leaf_litter
            dandelion poppy blue_orchid allium azure_bluet red_tulip orange_tulip white_tulip pink_tulip
            oxeye_daisy cornflower lily_of_the_valley sunflower lilac rose_bush peony pink_petals
            wildflowers cactus cactus_flower sugar_cane bamboo bamboo_sapling vine glow_lichen
            hanging_roots cave_vines cave_vines_plant spore_blossom small_dripleaf big_dripleaf
            big_dripleaf_stem azalea flowering_azalea sweet_berry_bush brown_mushroom red_mushroom
            brown_mushroom_block red_mushroom_block mushroom_stem pumpkin melon kelp kelp_plant
            seagrass tall_seagrass sea_pickle lily_pad mangrove_roots muddy_mangrove_roots
            pale_hanging_moss terracotta
            """));
        // Adds log, wood, leaves and sapling for each listed wood, e.g. birch gives birch_log,
        // birch_wood, birch_leaves and birch_sapling.
        for (String wood : names("oak spruce birch jungle acacia dark_oak mangrove cherry pale_oak")) {
            blocks.add(wood + "_log");
            blocks.add(wood + "_wood");
            blocks.add(wood + "_leaves");
            blocks.add(wood + "_sapling");
        }
        blocks.addAll(names("azalea_leaves flowering_azalea_leaves mangrove_propagule"));
        for (String color : names("white orange magenta light_blue yellow lime pink gray light_gray cyan purple"
            + " blue brown green red black")) {
            blocks.add(color + "_terracotta");
        }
        // Each coral colour yields four forms plus their dead_ counterparts, 40 names in all.
        for (String color : names("tube brain bubble fire horn")) {
            for (String form : names("coral coral_block coral_fan coral_wall_fan")) {
                blocks.add(color + "_" + form);
                blocks.add("dead_" + color + "_" + form);
            }
        }
        // Copies into an unmodifiable set once every name has been added.
        EARTH = Set.copyOf(blocks);
    }

    /** Whether the block data names a vanilla material that the variant may replace. */
    public static boolean permits(MagicTreePlan.Variant variant, String blockData) {
        // Null, or any string not starting with the minecraft: namespace, is refused.
        if (blockData == null || !blockData.startsWith("minecraft:")) {
            return false;
        }
        // Strips the namespace and any [state] suffix: minecraft:oak_leaves[distance=7] becomes
        // oak_leaves, which EARTH permits and MOON does not.
        int state = blockData.indexOf('[');
        String material = blockData.substring("minecraft:".length(),
            state < 0 ? blockData.length() : state);
        // Any variant other than MOON is checked against the EARTH table.
        return (variant == MagicTreePlan.Variant.MOON ? MOON : EARTH).contains(material);
    }
}
