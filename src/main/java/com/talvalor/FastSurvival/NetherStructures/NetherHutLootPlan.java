/*
 * Rolls the random contents of a nether hut chest and pins each rolled entry to one of 27 chest
 * slots. draw walks a fixed list of material rolls, then optional potion, special item, bow and
 * skull rolls, and collects LootEntry values. It then scatters them into slots and returns an
 * immutable Manifest sorted by slot. Catalogue supplies what the non-material rolls pick from, and
 * its constructor enforces the preconditions draw relies on. Every roll reads from the caller's
 * Random in a fixed order, so the same Random state yields the same Manifest.
 */
package com.talvalor.FastSurvival.NetherStructures;

import com.talvalor.FastSurvival.SpecialItems.SpecialItemSelection;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public final class NetherHutLootPlan {

    private NetherHutLootPlan() {
    }

    /**
     * Closed set of entry kinds, so consumers can switch over the four records exhaustively.
     */
    public sealed interface LootEntry permits MaterialStack, RandomPotion, RandomBow, SpecialItemChoice {
    }

    public record MaterialStack(
            String material,
            int amount
    ) implements LootEntry {
        public MaterialStack {
            Objects.requireNonNull(material, "material");
            if (material.isBlank() || amount <= 0) {
                throw new IllegalArgumentException("Loot material must be named and its amount positive");
            }
        }
    }

    /**
     * Only the lower bound is checked here; draw keeps the index below the catalogue's
     * potionTypeCount.
     */
    public record RandomPotion(int potionTypeIndex, boolean splash) implements LootEntry {
        public RandomPotion {
            if (potionTypeIndex < 0) {
                throw new IllegalArgumentException("potionTypeIndex cannot be negative");
            }
        }
    }

    public record RandomBow(String bowType) implements LootEntry {
        public RandomBow {
            Objects.requireNonNull(bowType, "bowType");
        }
    }

    /**
     * No validation here; draw fills both fields from the record that SpecialItemSelection.select
     * returns.
     */
    public record SpecialItemChoice(int classId, int tier) implements LootEntry {
    }

    public record SlottedLoot(
            int slot,
            LootEntry entry
    ) {
        public SlottedLoot {
            // The range 0 to 26 matches the 27 values random.nextInt(27) can produce in draw.
            if (slot < 0 || slot > 26) {
                throw new IllegalArgumentException("slot must be between 0 and 26");
            }
            Objects.requireNonNull(entry, "entry");
        }
    }

    public record Manifest(List<SlottedLoot> slots) {
        public Manifest {
            // Copying makes the manifest unmodifiable and rejects null elements.
            slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
        }
    }

    public record Catalogue(
            int potionTypeCount,
            List<String> bowTypeNames,
            SpecialItemSelection.Catalogue specialItems
    ) {
        public Catalogue {
            if (potionTypeCount <= 0) {
                throw new IllegalArgumentException("potionTypeCount must be positive");
            }
            bowTypeNames = List.copyOf(Objects.requireNonNull(bowTypeNames, "bowTypeNames"));
            // A list made only of ELECTRIC names is rejected so that the bow reroll loop in draw
            // always has a name it can stop on; a list with ELECTRIC plus any other name passes,
            // while ELECTRIC alone fails.
            if (bowTypeNames.isEmpty() || bowTypeNames.stream().allMatch("ELECTRIC"::equals)) {
                throw new IllegalArgumentException("At least one non-electric bow is required");
            }
            Objects.requireNonNull(specialItems, "specialItems");
        }
    }

    public static Manifest draw(Random random, Catalogue catalogue) {
        Objects.requireNonNull(random, "random");
        Objects.requireNonNull(catalogue, "catalogue");
        List<LootEntry> items = new ArrayList<>();
        // Rolls happen strictly in this order, and inserting, removing or reordering one shifts
        // every later draw from the same Random, changing all loot that follows for a seed. The
        // six nugget rolls are independent, so up to six separate stacks can come from them.
        for (int i = 0; i < 6; i++) addStack(items, random, 80, "GOLD_NUGGET", 1, 5);
        addStack(items, random, 70, "GOLD_INGOT", 1, 5);
        addStack(items, random, 70, "COAL", 1, 12);
        addStack(items, random, 70, "COAL", 1, 5);
        addStack(items, random, 10, "IRON_INGOT", 1, 5);
        addFixed(items, random, 15, "LAVA_BUCKET", 1);
        addFixed(items, random, 5, "BEETROOT_SEEDS", 1);
        addStack(items, random, 5, "LADDER", 1, 60);
        addStack(items, random, 70, "ROTTEN_FLESH", 1, 8);
        addStack(items, random, 70, "ROTTEN_FLESH", 1, 8);
        addStack(items, random, 70, "BONE", 1, 8);
        addStack(items, random, 60, "QUARTZ", 1, 8);
        addFixed(items, random, 10, "GOLDEN_SWORD", 1);
        addStack(items, random, 70, "ARROW", 20, 30);
        addStack(items, random, 30, "ARROW", 20, 30);
        addFixed(items, random, 10, "GOLDEN_SHOVEL", 1);
        addFixed(items, random, 10, "BOOK", 1);
        addFixed(items, random, 10, "FLINT_AND_STEEL", 1);
        addFixed(items, random, 6, "GOLDEN_PICKAXE", 1);
        addFixed(items, random, 3, "IRON_PICKAXE", 1);
        addFixed(items, random, 5, "BEETROOT_SOUP", 1);
        // This is a second, independent roll for the same material, so both a one-soup and a
        // two-soup stack may appear.
        addFixed(items, random, 1, "BEETROOT_SOUP", 2);
        addFixed(items, random, 2, "BAKED_POTATO", 1);
        addFixed(items, random, 2, "GOLDEN_CARROT", 1);
        addFixed(items, random, 2, "REDSTONE", 3);
        addFixed(items, random, 2, "EXPERIENCE_BOTTLE", 3);
        addFixed(items, random, 1, "FLINT", 2);
        addFixed(items, random, 1, "QUARTZ_BLOCK", 2);
        if (chance(random, 2, 100)) {
            // The splash and type rolls happen only when the outer roll passes, so a passing outer
            // roll consumes more random values before the later rolls.
            boolean splash = chance(random, 55, 100);
            // Bounds run from 0 to potionTypeCount - 1, and the Catalogue constructor's positive
            // count keeps the upper bound at 0 or more.
            int potionType = GenerationRandom.betweenInclusive(random, 0, catalogue.potionTypeCount() - 1);
            items.add(new RandomPotion(potionType, splash));
        }
        if (chance(random, 1, 300)) {
            SpecialItemSelection.RegisteredSpecialItem selected = SpecialItemSelection.select(
                    catalogue.specialItems(), 1, random);
            items.add(new SpecialItemChoice(selected.classId(), selected.tier()));
        }
        if (chance(random, 1, 150)) {
            String bowType;
            // Rerolls until a non-ELECTRIC name comes up; each attempt draws from the same Random,
            // so the attempt count shifts every later roll.
            do {
                int bowIndex = GenerationRandom.betweenInclusive(random, 0, catalogue.bowTypeNames().size() - 1);
                bowType = catalogue.bowTypeNames().get(bowIndex);
            } while ("ELECTRIC".equals(bowType));
            items.add(new RandomBow(bowType));
        }
        // Uses the six-argument addFixed because this roll is out of 200 rather than 100.
        addFixed(items, random, 1, 200, "WITHER_SKELETON_SKULL", 1);

        // Each item picks a slot from 0 to 26, and put overwrites on a repeat. When two items land
        // on the same slot only the later one survives, so the manifest can hold fewer entries
        // than were rolled.
        Map<Integer, LootEntry> slots = new HashMap<>();
        for (LootEntry item : items) {
            slots.put(random.nextInt(27), item);
        }
        // Sorting by key gives ascending slot order regardless of HashMap iteration order.
        return new Manifest(slots.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new SlottedLoot(entry.getKey(), entry.getValue()))
                .toList());
    }

    private static void addStack(List<LootEntry> items, Random random, int threshold, String material,
            int minimum, int maximum) {
        // The amount is drawn only when the chance passes, so a failed roll makes no amount draw.
        if (chance(random, threshold, 100)) {
            items.add(new MaterialStack(material, GenerationRandom.betweenInclusive(random, minimum, maximum)));
        }
    }

    private static void addFixed(List<LootEntry> items, Random random, int threshold, String material, int amount) {
        // Defaults the denominator to 100.
        addFixed(items, random, threshold, 100, material, amount);
    }

    private static void addFixed(List<LootEntry> items, Random random, int threshold, int outOf,
            String material, int amount) {
        if (chance(random, threshold, outOf)) {
            items.add(new MaterialStack(material, amount));
        }
    }

    private static boolean chance(Random random, int threshold, int outOf) {
        // Every roll in draw goes through here, so changing this call changes the odds model for
        // every threshold at once.
        return GenerationRandom.chanceInclusive(random, threshold, outOf);
    }
}
