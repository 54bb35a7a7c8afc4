/*
 * Rolls a graveyard chest's contents from a single Random. draw rolls each possible entry in a
 * fixed order, using percentage chances out of 100, and adds extra entries for cold or dry biomes.
 * It then scatters the entries across 27 slots. The same Random state, biome and catalogue always
 * yield the same manifest, so changing the order of the rolls changes every result after them. The
 * records validate their fields when they are built.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.SpecialItems.SpecialItemSelection;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/** Tire le contenu d’un coffre de cimetière. */
public final class GraveyardLootPlan {

    /**
     * The leading § sequence is a Minecraft text formatting code.
     */
    public static final String GOLD_TOOTH_NAME = "§6Dent d'or";

    private GraveyardLootPlan() {
    }

    public sealed interface LootEntry permits MaterialStack, NamedMaterialStack,
            RandomPotion, SpecialItemChoice {
    }

    public record MaterialStack(String material, int amount) implements LootEntry {
        public MaterialStack {
            Objects.requireNonNull(material, "material");
            if (material.isBlank() || amount <= 0) {
                throw new IllegalArgumentException("Loot material must be named and amount positive");
            }
        }
    }

    public record NamedMaterialStack(String material, int amount, String displayName)
            implements LootEntry {
        public NamedMaterialStack {
            Objects.requireNonNull(material, "material");
            Objects.requireNonNull(displayName, "displayName");
            if (material.isBlank() || displayName.isBlank() || amount <= 0) {
                throw new IllegalArgumentException("Named loot fields must be non-empty and amount positive");
            }
        }
    }

    /**
     * Potion dont le type est un index parmi les {@code potionTypeCount} types du catalogue.
     */
    public record RandomPotion(int potionTypeIndex, boolean splash) implements LootEntry {
        public RandomPotion {
            // Only negative values are rejected here. The index is not checked against the
            // catalogue's potion count.
            if (potionTypeIndex < 0) throw new IllegalArgumentException("potionTypeIndex cannot be negative");
        }
    }

    /**
     * Neither field is validated.
     */
    public record SpecialItemChoice(int classId, int tier) implements LootEntry {
    }

    public record SlottedLoot(int slot, LootEntry entry) {
        public SlottedLoot {
            // The slot range 0 to 26 covers the 27 slots of a single chest.
            if (slot < 0 || slot > 26) throw new IllegalArgumentException("slot must be between 0 and 26");
            Objects.requireNonNull(entry, "entry");
        }
    }

    public record Manifest(List<SlottedLoot> slots) {
        public Manifest {
            // The slots are kept as an unmodifiable copy. List.copyOf also rejects null elements.
            slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
        }
    }

    public record Catalogue(int potionTypeCount, SpecialItemSelection.Catalogue specialItems) {
        public Catalogue {
            if (potionTypeCount <= 0) {
                throw new IllegalArgumentException("potionTypeCount must be positive");
            }
            Objects.requireNonNull(specialItems, "specialItems");
        }
    }

    public static Manifest draw(Random random,
                                GraveyardPlan.BiomeProfile biome,
                                Catalogue catalogue) {
        Objects.requireNonNull(random, "random");
        Objects.requireNonNull(biome, "biome");
        Objects.requireNonNull(catalogue, "catalogue");
        List<LootEntry> list = new ArrayList<>();
        // There is a 3% chance of a special item, selected from the catalogue with tier argument 1
        // using the same Random.
        if (chance(random, 3)) {
            SpecialItemSelection.RegisteredSpecialItem selected = SpecialItemSelection.select(
                    catalogue.specialItems(), 1, random
            );
            list.add(new SpecialItemChoice(selected.classId(), selected.tier()));
        }

        // These two rotten flesh rolls are independent, so a chest can hold two separate stacks.
        addStack(list, random, 10, "ROTTEN_FLESH", 1, 25);
        addStack(list, random, 10, "ROTTEN_FLESH", 1, 25);
        addStack(list, random, 85, "BONE", 1, 8);
        addStack(list, random, 15, "BONE", 1, 6);
        addFixed(list, random, 1, "DIAMOND_HELMET", 1);
        addFixed(list, random, 1, "IRON_SWORD", 1);
        addFixed(list, random, 1, "IRON_SHOVEL", 1);
        addStack(list, random, 1, "DIAMOND", 1, 2);
        addStack(list, random, 1, "GOLD_INGOT", 1, 4);
        addStack(list, random, 1, "EMERALD", 1, 3);
        addStack(list, random, 1, "CARROT", 1, 3);
        addStack(list, random, 1, "WHEAT", 1, 20);
        addStack(list, random, 1, "REDSTONE", 1, 2);
        addStack(list, random, 3, "ENDER_PEARL", 1, 4);
        addStack(list, random, 2, "COBWEB", 1, 3);
        addStack(list, random, 15, "EXPERIENCE_BOTTLE", 1, 6);

        // Le type de potion n’est tiré qu’après le succès du tirage de chance.
        if (chance(random, 15)) {
            boolean splash = chance(random, 55);
            // The bounds run from 0 to potionTypeCount - 1. Catalogue guarantees at least one
            // type, so the range is never empty.
            int potionType = GenerationRandom.betweenInclusive(random, 0, catalogue.potionTypeCount() - 1);
            list.add(new RandomPotion(potionType, splash));
        }
        if (chance(random, 15)) {
            list.add(new NamedMaterialStack(
                    "GOLD_NUGGET", GenerationRandom.betweenInclusive(random, 1, 2), GOLD_TOOTH_NAME
            ));
        }

        addStack(list, random, 38, "POISONOUS_POTATO", 1, 30);
        addStack(list, random, 5, "COPPER_INGOT", 1, 8);
        addStack(list, random, 3, "AMETHYST_SHARD", 1, 4);
        addStack(list, random, 2, "GLOW_BERRIES", 1, 10);
        addFixed(list, random, 1, "ECHO_SHARD", 1);
        addFixed(list, random, 1, "NAME_TAG", 1);
        addStack(list, random, 2, "CANDLE", 1, 4);
        // The cold and dry extras are rolled independently, so a biome that is both gets all four
        // rolls.
        if (biome.cold()) {
            addStack(list, random, 10, "SNOWBALL", 1, 16);
            addFixed(list, random, 5, "POWDER_SNOW_BUCKET", 1);
        }
        if (biome.dry()) {
            addStack(list, random, 10, "SAND", 1, 32);
            addStack(list, random, 5, "CACTUS", 1, 8);
        }
        // Chaque objet reçoit un emplacement aléatoire ; en cas de collision, le dernier remplace le précédent.
        Map<Integer, LootEntry> slots = new HashMap<>();
        for (LootEntry item : list) {
            // Entries are placed in list order, so a later entry that draws a taken slot replaces
            // the earlier one. For example, entries drawing 5 and then 5 leave only the second.
            slots.put(random.nextInt(27), item);
        }
        // Sorting by key gives the slots in ascending order no matter how the HashMap iterates.
        return new Manifest(slots.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new SlottedLoot(entry.getKey(), entry.getValue()))
                .toList());
    }

    /**
     * The amount is only drawn when the chance succeeds. The number of values taken from the
     * Random therefore depends on earlier outcomes.
     */
    private static void addStack(List<LootEntry> items, Random random,
                                 int chance, String material, int minimum, int maximum) {
        if (chance(random, chance)) {
            items.add(new MaterialStack(material, GenerationRandom.betweenInclusive(random, minimum, maximum)));
        }
    }

    private static void addFixed(List<LootEntry> items, Random random,
                                 int chance, String material, int amount) {
        if (chance(random, chance)) {
            items.add(new MaterialStack(material, amount));
        }
    }

    /**
     * The threshold is tested against 100 by GenerationRandom.chanceInclusive, so for example 85
     * is the bone stack's chance out of 100.
     */
    private static boolean chance(Random random, int threshold) {
        return GenerationRandom.chanceInclusive(random, threshold, 100);
    }
}
