/*
 * Draws the electric tower's chest and brewing-stand contents from a Random it is given. draw
 * rolls four common supplies and then the room type's own items, each as a percent chance followed
 * by an amount roll; slots then scatters the entries over a 27-slot chest. Every roll consumes the
 * stream in a fixed order, so the same Random state yields the same loot, and adding, removing or
 * reordering any roll changes every draw after it.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.NetherStructures.NetherHutLootPlan;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemSelection;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The electric tower's chest loot by room type, its brewing-stand potions, and the chest layout
 * over 27 slots, drawn from the tower's random stream in call order.
 */
final class ElectricTowerLootPlan {
    sealed interface Entry permits Stack, Potion, Special {
    }

    record Stack(String material, int amount) implements Entry {
    }

    record Potion(int potionTypeIndex) implements Entry {
    }

    record Special(int classId, int tier) implements Entry {
    }

    record Slot(int slot, Entry entry) {
    }

    private ElectricTowerLootPlan() {
    }

    /** True with (percent + 1) in 101, as every loot plan of the project rolls. */
    static boolean chance(Random random, int percent) {
        // For example, percent 60 succeeds in 61 of 101 cases, about 60.4 percent.
        return GenerationRandom.chanceInclusive(random, percent, 100);
    }

    static Entry potion(Random random, NetherHutLootPlan.Catalogue catalogue) {
        // The index spans every potion type the catalogue counts, from 0 to count - 1.
        return new Potion(GenerationRandom.betweenInclusive(random, 0, catalogue.potionTypeCount() - 1));
    }

    /** A few common supplies, then the room type's own loot. */
    static List<Entry> draw(ElectricBossPopulator.LevelType type, Random random, NetherHutLootPlan.Catalogue catalogue) {
        List<Entry> entries = new ArrayList<>();
        // The shared supplies come first for every room type, so their four chance rolls always
        // come before the room's own.
        add(entries, random, 60, "BREAD", 2, 6);
        add(entries, random, 50, "ARROW", 8, 24);
        add(entries, random, 30, "IRON_INGOT", 1, 6);
        add(entries, random, 20, "REDSTONE", 4, 16);
        switch (type) {
            case ABYSS -> {
                add(entries, random, 70, "BLAZE_ROD", 1, 4);
                add(entries, random, 50, "MAGMA_CREAM", 1, 4);
                add(entries, random, 40, "GOLD_INGOT", 2, 8);
            }
            case BONUS -> {
                add(entries, random, 80, "DIAMOND", 1, 4);
                add(entries, random, 60, "EMERALD", 2, 8);
                add(entries, random, 30, "GOLDEN_APPLE", 1, 2);
                // The chance roll comes first, and a special item is selected only on success.
                if (chance(random, 15)) {
                    SpecialItemSelection.RegisteredSpecialItem special = SpecialItemSelection.select(catalogue.specialItems(), 2, random);
                    entries.add(new Special(special.classId(), special.tier()));
                }
            }
            case ICY -> {
                add(entries, random, 70, "PACKED_ICE", 4, 16);
                add(entries, random, 60, "SNOWBALL", 4, 16);
                // The potion draws its index only after its chance roll succeeds.
                if (chance(random, 30)) entries.add(potion(random, catalogue));
            }
            case MAGIC -> {
                if (chance(random, 60)) entries.add(potion(random, catalogue));
                add(entries, random, 50, "EXPERIENCE_BOTTLE", 2, 8);
                add(entries, random, 40, "BOOK", 1, 3);
            }
            case SILVERFISH -> {
                add(entries, random, 60, "STONE_BRICKS", 8, 32);
                add(entries, random, 40, "IRON_INGOT", 2, 6);
            }
            case SKELETON -> {
                add(entries, random, 70, "BONE", 3, 12);
                add(entries, random, 60, "ARROW", 8, 32);
                add(entries, random, 15, "BOW", 1, 1);
            }
            case ZOMBIE -> {
                add(entries, random, 70, "ROTTEN_FLESH", 3, 12);
                add(entries, random, 30, "CARROT", 1, 4);
                add(entries, random, 20, "IRON_INGOT", 1, 4);
            }
            case SPIDER -> {
                add(entries, random, 70, "SPIDER_EYE", 1, 6);
                add(entries, random, 40, "COBWEB", 1, 4);
            }
        }
        return entries;
    }

    /**
     * A failed chance roll skips the amount draw, so later rolls read different values than they
     * would after a success.
     */
    private static void add(List<Entry> entries, Random random, int percent, String material, int minimum, int maximum) {
        if (chance(random, percent)) {
            entries.add(new Stack(material, GenerationRandom.betweenInclusive(random, minimum, maximum)));
        }
    }

    /** Each entry takes a random slot of 27; a later one replaces an earlier in the same slot. */
    static List<Slot> slots(List<Entry> entries, Random random) {
        // A TreeMap keeps the slots in ascending order, and a put on a taken slot replaces its
        // entry. If two entries both draw slot 5, only the later one stays, so a chest can hold
        // fewer stacks than there are entries.
        Map<Integer, Entry> slots = new TreeMap<>();
        for (Entry entry : entries) {
            // One nextInt(27) per entry, in entry order, gives a slot from 0 to 26.
            slots.put(random.nextInt(27), entry);
        }
        return slots.entrySet().stream().map(slot -> new Slot(slot.getKey(), slot.getValue())).toList();
    }
}
