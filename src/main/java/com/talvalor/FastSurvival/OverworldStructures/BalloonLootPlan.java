/*
 * Builds the random contents of a balloon chest as plain data: first a list of loot entries, then
 * a manifest that places each kept entry in a chest slot. draw runs drawItems and then assignSlots
 * on the same Random, so for a given seed the whole manifest follows from the order of the rolls
 * in this class. drawItems rolls a fixed ladder of independent chances and adds the theme's extra
 * rolls in the middle. It ends with a nested tier that yields treasure, coins, combat gear or
 * experience bottles. The Catalogue supplies the potion count, bow names and special items the
 * ladder picks from; entries carry names and indices rather than game objects.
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

/**
 * Holds only static methods and nested types; the private constructor below prevents instances.
 */
public final class BalloonLootPlan {
    /**
     * Display name given to every gold nugget stack in the coin branch of drawItems;
     * NamedMaterialStack rejects a blank name, so this must stay non-empty.
     */
    public static final String GOLD_COIN_NAME = "§6" + "Moneda d'or";

    private BalloonLootPlan() {
    }

    /**
     * Selects which extra rolls addThemeSpecificItems makes; NORMAL falls to the default branch
     * and adds nothing.
     */
    public enum Theme {
        NORMAL,
        ARCTIC,
        DESERT,
        JUNGLE,
        MOUNTAIN,
        CHERRY,
        MUSHROOM
    }

    /**
     * Sealed, so code that reads a manifest can switch over exactly these seven entry kinds; a new
     * kind must be added to the permits list.
     */
    public sealed interface LootEntry
            permits MaterialStack,
                    NamedMaterialStack,
                    RecallItem,
                    MoonPortalGuide,
                    RandomBow,
                    SpecialItemChoice,
                    RandomPotion {
    }

    /**
     * A plain stack named by a material string; the constructor rejects a null or blank name and
     * any amount of zero or below, so every between call used for an amount in drawItems must
     * start at 1 or more.
     */
    public record MaterialStack(String material, int amount) implements LootEntry {
        public MaterialStack {
            Objects.requireNonNull(material, "material");
            if (material.isBlank()) {
                throw new IllegalArgumentException("material cannot be blank");
            }
            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive: " + amount);
            }
        }
    }

    /**
     * Applies the same checks as MaterialStack and also requires a non-blank display name; it is
     * used for the renamed gold nuggets.
     */
    public record NamedMaterialStack(String material, int amount, String displayName) implements LootEntry {
        public NamedMaterialStack {
            Objects.requireNonNull(material, "material");
            if (material.isBlank()) {
                throw new IllegalArgumentException("material cannot be blank");
            }
            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive: " + amount);
            }
            Objects.requireNonNull(displayName, "displayName");
            if (displayName.isBlank()) {
                throw new IllegalArgumentException("displayName cannot be blank");
            }
        }
    }

    /**
     * RecallItem and MoonPortalGuide carry no data; the entry's type alone says what to create.
     */
    public record RecallItem() implements LootEntry {
    }

    public record MoonPortalGuide() implements LootEntry {
    }

    /**
     * Holds one name from Catalogue.bowTypeNames; drawBow never builds one with ELECTRIC, but this
     * constructor itself only rejects a null or blank name.
     */
    public record RandomBow(String bowType) implements LootEntry {
        public RandomBow {
            Objects.requireNonNull(bowType, "bowType");
            if (bowType.isBlank()) {
                throw new IllegalArgumentException("bowType cannot be blank");
            }
        }
    }

    /**
     * Wraps an entry chosen by SpecialItemSelection.select; the second constructor builds the
     * wrapped item from a class id and a tier.
     */
    public record SpecialItemChoice(SpecialItemSelection.RegisteredSpecialItem item) implements LootEntry {
        public SpecialItemChoice {
            Objects.requireNonNull(item, "item");
        }

        public SpecialItemChoice(int classId, int tier) {
            this(new SpecialItemSelection.RegisteredSpecialItem(classId, tier));
        }

        /**
         * classId, tier and registeredSpecialItem are package-private views that read through to
         * the wrapped item.
         */
        int classId() {
            return item.classId();
        }

        int tier() {
            return item.tier();
        }

        SpecialItemSelection.RegisteredSpecialItem registeredSpecialItem() {
            return item;
        }
    }

    /**
     * The index is checked only against zero here; drawPotion keeps it below
     * Catalogue.potionTypeCount, which is the upper bound it must respect.
     */
    public record RandomPotion(int potionTypeIndex, boolean splash) implements LootEntry {
        public RandomPotion {
            if (potionTypeIndex < 0) {
                throw new IllegalArgumentException("potionTypeIndex cannot be negative: " + potionTypeIndex);
            }
        }
    }

    /**
     * Slots 0 to 26 give 27 positions, the same range assignSlots draws from, so any slot it
     * produces passes this check.
     */
    public record SlottedLoot(int slot, LootEntry entry) {
        public SlottedLoot {
            if (slot < 0 || slot > 26) {
                throw new IllegalArgumentException("slot must be between 0 and 26: " + slot);
            }
            Objects.requireNonNull(entry, "entry");
        }
    }

    public record Manifest(List<SlottedLoot> slots) {
        public Manifest {
            Objects.requireNonNull(slots, "slots");
            // List.copyOf makes the manifest's list immutable and throws on null elements, so
            // later changes to the caller's list do not reach it.
            slots = List.copyOf(slots);
        }
    }

    /**
     * Holds the inputs drawItems needs beyond the Random; the constructor's checks are what keep
     * drawBow and drawPotion from failing or looping.
     */
    public record Catalogue(
            int potionTypeCount,
            List<String> bowTypeNames,
            SpecialItemSelection.Catalogue specialItems
    ) {
        public Catalogue {
            // drawPotion draws an index from 0 to potionTypeCount - 1; a count of 0 would make
            // that range 0 to -1.
            if (potionTypeCount <= 0) {
                throw new IllegalArgumentException("potionTypeCount must be positive: " + potionTypeCount);
            }
            Objects.requireNonNull(bowTypeNames, "bowTypeNames");
            if (bowTypeNames.isEmpty()) {
                throw new IllegalArgumentException("bowTypeNames cannot be empty");
            }
            bowTypeNames = List.copyOf(bowTypeNames);
            // drawBow rerolls until it gets a name other than ELECTRIC, so a list holding only
            // ELECTRIC would keep it looping forever; for example, ["ELECTRIC", "ELECTRIC"] is
            // rejected here.
            if (bowTypeNames.stream().allMatch("ELECTRIC"::equals)) {
                throw new IllegalArgumentException("bowTypeNames must contain at least one non-ELECTRIC type");
            }
            Objects.requireNonNull(specialItems, "specialItems");
            // An empty special item catalogue is refused here so that the special item rolls in
            // drawItems never receive one.
            if (specialItems.items().isEmpty()) {
                throw new IllegalArgumentException("specialItems catalogue cannot be empty");
            }
        }

        /**
         * Convenience form that wraps a plain list in a SpecialItemSelection.Catalogue before the
         * same validation runs.
         */
        public Catalogue(
                int potionTypeCount,
                List<String> bowTypeNames,
                List<SpecialItemSelection.RegisteredSpecialItem> specialItems
        ) {
            this(potionTypeCount, bowTypeNames, new SpecialItemSelection.Catalogue(specialItems));
        }

        List<SpecialItemSelection.RegisteredSpecialItem> registeredSpecialItems() {
            return specialItems.items();
        }
    }

    /**
     * Draw a complete balloon loot manifest: items first, then chest slots, from the same random source.
     */
    public static Manifest draw(Random random, Theme theme, Catalogue catalogue) {
        // Items are drawn before slots, so the slot rolls use the Random after every item roll;
        // changing the number of item rolls shifts which slots a given seed yields.
        List<LootEntry> items = drawItems(random, theme, catalogue);
        return assignSlots(items, random);
    }

    /**
     * Draw the grouped probability ladder without assigning chest slots.
     */
    public static List<LootEntry> drawItems(Random random, Theme theme, Catalogue catalogue) {
        Objects.requireNonNull(random, "random");
        Objects.requireNonNull(theme, "theme");
        Objects.requireNonNull(catalogue, "catalogue");

        // Entries are appended in roll order. Every chance and between call takes a further value
        // from the shared Random, so reordering, adding or removing any roll changes everything
        // drawn after it for the same seed.
        List<LootEntry> items = new ArrayList<>();
        if (chance(random, 60)) {
            items.add(new MaterialStack("MAP", 1));
        }
        if (chance(random, 50)) {
            items.add(new MaterialStack("COMPASS", 1));
        }
        if (chance(random, 40)) {
            items.add(new MaterialStack("SPYGLASS", 1));
        }
        if (chance(random, 30)) {
            items.add(new MaterialStack("CLOCK", 1));
        }
        if (chance(random, 8)) {
            items.add(new RecallItem());
        }
        if (chance(random, 12)) {
            items.add(new MoonPortalGuide());
        }
        if (chance(random, 80)) {
            items.add(new MaterialStack("BREAD", between(random, 1, 25)));
        }
        if (chance(random, 80)) {
            items.add(new MaterialStack("BEEF", between(random, 1, 25)));
        }
        if (chance(random, 10)) {
            items.add(new MaterialStack("BAKED_POTATO", between(random, 1, 18)));
        }
        if (chance(random, 1)) {
            items.add(new MaterialStack("CARROT", between(random, 1, 3)));
        }
        if (chance(random, 80)) {
            items.add(new MaterialStack("REDSTONE_BLOCK", between(random, 1, 5)));
        }
        if (chance(random, 80)) {
            items.add(new MaterialStack("REDSTONE_LAMP", between(random, 1, 5)));
        }
        if (chance(random, 10)) {
            items.add(new MaterialStack("PAPER", between(random, 1, 2)));
        }
        // Passes 1 as the second argument to SpecialItemSelection.select, where the combat branch
        // below passes 3; the chosen item is wrapped as a SpecialItemChoice.
        if (chance(random, 9)) {
            SpecialItemSelection.RegisteredSpecialItem special =
                    SpecialItemSelection.select(catalogue.specialItems(), 1, random);
            items.add(new SpecialItemChoice(special));
        }

        // Theme items sit between the common rolls and the tier ladder, so the theme changes the
        // Random state for the ladder but not for the rolls above.
        addThemeSpecificItems(items, theme, random);

        // This is the tier ladder. A 60 roll gates it, then a 50 roll picks the treasure side over
        // the combat side, and an 85 roll on each side picks its full list over its fallback of
        // coins or bottles. At most one of these four outcomes is produced per draw.
        if (chance(random, 60)) {
            if (chance(random, 50)) {
                // Materials list; each line is its own roll, so DIAMOND and BONE can each appear
                // as two separate stacks.
                if (chance(random, 85)) {
                    if (chance(random, 75)) {
                        items.add(new MaterialStack("DIAMOND", between(random, 1, 2)));
                    }
                    if (chance(random, 45)) {
                        items.add(new MaterialStack("DIAMOND", between(random, 1, 5)));
                    }
                    if (chance(random, 65)) {
                        items.add(new MaterialStack("QUARTZ", between(random, 1, 23)));
                    }
                    if (chance(random, 65)) {
                        items.add(new MaterialStack("QUARTZ_BLOCK", between(random, 1, 5)));
                    }
                    if (chance(random, 54)) {
                        items.add(new MaterialStack("DIAMOND_BLOCK", between(random, 1, 2)));
                    }
                    if (chance(random, 75)) {
                        items.add(new MaterialStack("GOLDEN_APPLE", between(random, 1, 8)));
                    }
                    if (chance(random, 65)) {
                        items.add(new MaterialStack("GOLD_BLOCK", between(random, 1, 8)));
                    }
                    if (chance(random, 45)) {
                        items.add(new MaterialStack("REDSTONE", between(random, 1, 40)));
                    }
                    if (chance(random, 40)) {
                        items.add(new MaterialStack("WHEAT", between(random, 1, 64)));
                    }
                    if (chance(random, 8)) {
                        items.add(new MaterialStack("ENDER_PEARL", between(random, 1, 4)));
                    }
                    if (chance(random, 8)) {
                        items.add(new MaterialStack("ENDER_EYE", between(random, 1, 2)));
                    }
                    if (chance(random, 8)) {
                        items.add(new MaterialStack("OBSIDIAN", between(random, 1, 4)));
                    }
                    if (chance(random, 95)) {
                        items.add(new MaterialStack("GOLD_INGOT", between(random, 1, 20)));
                    }
                    if (chance(random, 70)) {
                        items.add(new MaterialStack("IRON_INGOT", between(random, 1, 20)));
                    }
                    if (chance(random, 85)) {
                        items.add(new MaterialStack("BONE", between(random, 1, 8)));
                    }
                    if (chance(random, 15)) {
                        items.add(new MaterialStack("BONE", between(random, 1, 6)));
                    }
                    if (chance(random, 35)) {
                        items.add(new MaterialStack("EXPERIENCE_BOTTLE", between(random, 1, 6)));
                    }
                    if (chance(random, 20)) {
                        items.add(new MaterialStack("NETHERITE_SCRAP", 1));
                    }
                    if (chance(random, 30)) {
                        items.add(new MaterialStack("COPPER_INGOT", between(random, 1, 10)));
                    }
                    if (chance(random, 25)) {
                        items.add(new MaterialStack("AMETHYST_SHARD", between(random, 1, 8)));
                    }
                } else {
                    // The loop counts down to 0 inclusive, so it adds count + 1 stacks: a drawn 10
                    // gives 11 coin stacks and 23 gives 24, each holding 1 to 64 nuggets with the
                    // gold coin name.
                    for (int count = between(random, 10, 23); count >= 0; count--) {
                        items.add(new NamedMaterialStack("GOLD_NUGGET", between(random, 1, 64), GOLD_COIN_NAME));
                    }
                }
            } else if (chance(random, 85)) {
                // Reached only when the 50 roll above failed and this side's 85 roll passed; three
                // separate bow rolls allow up to three bows, each named by drawBow.
                if (chance(random, 68)) {
                    items.add(drawBow(random, catalogue));
                }
                if (chance(random, 8)) {
                    items.add(drawBow(random, catalogue));
                }
                if (chance(random, 4)) {
                    items.add(drawBow(random, catalogue));
                }
                if (chance(random, 50)) {
                    items.add(new MaterialStack("DIAMOND_HELMET", 1));
                }
                if (chance(random, 60)) {
                    items.add(new MaterialStack("DIAMOND_SWORD", 1));
                }
                if (chance(random, 30)) {
                    items.add(new MaterialStack("WOODEN_SWORD", 1));
                }
                // A second DIAMOND_HELMET roll, independent of the first, so two helmets can be
                // drawn; the SNOWBALL and TNT rolls below repeat in the same way.
                if (chance(random, 60)) {
                    items.add(new MaterialStack("DIAMOND_HELMET", 1));
                }
                if (chance(random, 60)) {
                    items.add(new MaterialStack("IRON_HELMET", 1));
                }
                if (chance(random, 30)) {
                    items.add(new MaterialStack("IRON_SWORD", 1));
                }
                if (chance(random, 30)) {
                    items.add(new MaterialStack("IRON_SHOVEL", 1));
                }
                if (chance(random, 40)) {
                    items.add(new MaterialStack("ARROW", between(random, 16, 48)));
                }
                if (chance(random, 40)) {
                    items.add(new MaterialStack("FLINT_AND_STEEL", 1));
                }
                if (chance(random, 30)) {
                    items.add(new MaterialStack("IRON_DOOR", 1));
                }
                if (chance(random, 20)) {
                    items.add(new MaterialStack("IRON_CHESTPLATE", 1));
                }
                if (chance(random, 30)) {
                    items.add(new MaterialStack("SNOWBALL", 16));
                }
                if (chance(random, 40)) {
                    items.add(new MaterialStack("SNOWBALL", 16));
                }
                if (chance(random, 40)) {
                    items.add(new MaterialStack("TORCH", 18));
                }
                if (chance(random, 50)) {
                    items.add(new MaterialStack("TNT", between(random, 1, 6)));
                }
                if (chance(random, 25)) {
                    items.add(new MaterialStack("TNT", between(random, 1, 6)));
                }
                if (chance(random, 14)) {
                    items.add(new MaterialStack("TNT", between(random, 1, 6)));
                }
                // Up to three potions, each with its own splash and type rolls inside drawPotion.
                if (chance(random, 65)) {
                    items.add(drawPotion(random, catalogue));
                }
                if (chance(random, 38)) {
                    items.add(drawPotion(random, catalogue));
                }
                if (chance(random, 35)) {
                    items.add(drawPotion(random, catalogue));
                }
                // Passes 3 to SpecialItemSelection.select, unlike the 1 used by the common special
                // item roll above.
                if (chance(random, 1)) {
                    SpecialItemSelection.RegisteredSpecialItem special =
                            SpecialItemSelection.select(catalogue.specialItems(), 3, random);
                    items.add(new SpecialItemChoice(special));
                }
                if (chance(random, 15)) {
                    items.add(new MaterialStack("CROSSBOW", 1));
                }
                if (chance(random, 10)) {
                    items.add(new MaterialStack("SHIELD", 1));
                }
                if (chance(random, 5)) {
                    items.add(new MaterialStack("TOTEM_OF_UNDYING", 1));
                }
            } else {
                // Uses the same count + 1 pattern as the coin loop: a drawn 10 adds 11 bottle
                // stacks and 20 adds 21, each holding 1 to 8.
                for (int count = between(random, 10, 20); count >= 0; count--) {
                    items.add(new MaterialStack("EXPERIENCE_BOTTLE", between(random, 1, 8)));
                }
            }
        }

        // The returned list is an immutable copy, so callers cannot append to it; assignSlots only
        // reads it.
        return List.copyOf(items);
    }

    /**
     * Assign drawn loot entries to random slots (0-26); an entry drawn for an already taken slot
     * replaces the earlier one.
     */
    public static Manifest assignSlots(List<LootEntry> items, Random random) {
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(random, "random");
        
        // Keyed by slot, so the manifest can hold fewer entries than items and never more than 27.
        // With 30 items at most 27 survive, and two items that land on slot 5 leave only the
        // second.
        Map<Integer, LootEntry> slotAssignments = new HashMap<>();
        
        for (LootEntry entry : items) {
            // One slot roll per entry, in list order, drawn from 0 to 26 to match the range
            // SlottedLoot accepts.
            int slot = between(random, 0, 26);
            slotAssignments.put(slot, entry);
        }
        
        // Reached only when items is empty, since otherwise each entry fills some slot.
        if (slotAssignments.isEmpty()) {
            return new Manifest(List.of());
        }
        // Sorting by key puts the manifest in ascending slot order, whatever order the HashMap
        // iterates in.
        List<SlottedLoot> slottedList = slotAssignments.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> new SlottedLoot(e.getKey(), e.getValue()))
                .toList();
        
        return new Manifest(slottedList);
    }

    /**
     * Each theme other than NORMAL makes exactly three rolls and adds up to three stacks. NORMAL
     * makes none, so the Random state reaching the tier ladder differs by theme. Only MUSHROOM
     * uses two 30 rolls, and CHERRY's dye roll is the only one at 50.
     */
    private static void addThemeSpecificItems(List<LootEntry> items, Theme theme, Random random) {
        switch (theme) {
            case ARCTIC -> {
                if (chance(random, 30)) {
                    items.add(new MaterialStack("PACKED_ICE", between(random, 8, 32)));
                }
                if (chance(random, 20)) {
                    items.add(new MaterialStack("BLUE_ICE", between(random, 4, 16)));
                }
                if (chance(random, 15)) {
                    items.add(new MaterialStack("POWDER_SNOW_BUCKET", 1));
                }
            }
            case DESERT -> {
                if (chance(random, 30)) {
                    items.add(new MaterialStack("SAND", between(random, 16, 48)));
                }
                if (chance(random, 20)) {
                    items.add(new MaterialStack("CACTUS", between(random, 4, 16)));
                }
                if (chance(random, 15)) {
                    items.add(new MaterialStack("DEAD_BUSH", between(random, 1, 4)));
                }
            }
            case JUNGLE -> {
                if (chance(random, 30)) {
                    items.add(new MaterialStack("BAMBOO", between(random, 8, 32)));
                }
                if (chance(random, 20)) {
                    items.add(new MaterialStack("COCOA_BEANS", between(random, 4, 16)));
                }
                if (chance(random, 15)) {
                    items.add(new MaterialStack("JUNGLE_SAPLING", between(random, 1, 4)));
                }
            }
            case MOUNTAIN -> {
                if (chance(random, 30)) {
                    items.add(new MaterialStack("EMERALD", between(random, 1, 4)));
                }
                if (chance(random, 20)) {
                    items.add(new MaterialStack("GOAT_HORN", 1));
                }
                if (chance(random, 15)) {
                    items.add(new MaterialStack("POWDER_SNOW_BUCKET", 1));
                }
            }
            case CHERRY -> {
                if (chance(random, 30)) {
                    items.add(new MaterialStack("CHERRY_LOG", between(random, 8, 32)));
                }
                if (chance(random, 20)) {
                    items.add(new MaterialStack("CHERRY_SAPLING", between(random, 1, 4)));
                }
                if (chance(random, 50)) {
                    items.add(new MaterialStack("PINK_DYE", between(random, 4, 16)));
                }
            }
            case MUSHROOM -> {
                if (chance(random, 30)) {
                    items.add(new MaterialStack("RED_MUSHROOM", between(random, 4, 16)));
                }
                if (chance(random, 30)) {
                    items.add(new MaterialStack("BROWN_MUSHROOM", between(random, 4, 16)));
                }
                if (chance(random, 20)) {
                    items.add(new MaterialStack("MUSHROOM_STEW", between(random, 1, 4)));
                }
            }
            default -> {
                // NORMAL theme has no additional items
            }
        }
    }

    /**
     * Picks an index across the whole name list and rerolls whenever the name is ELECTRIC; with
     * ["FIRE", "ELECTRIC"], a drawn index of 1 is discarded and drawn again, so only FIRE comes
     * out. The Catalogue check ensures a non-ELECTRIC name exists for the loop to reach.
     */
    private static RandomBow drawBow(Random random, Catalogue catalogue) {
        String type;
        do {
            int id = GenerationRandom.betweenInclusive(random, 0, catalogue.bowTypeNames().size() - 1);
            type = catalogue.bowTypeNames().get(id);
        } while ("ELECTRIC".equals(type));
        return new RandomBow(type);
    }

    /**
     * The splash roll, at 55 out of 100, comes before the type roll; swapping them would change
     * which potions a given seed produces.
     */
    private static RandomPotion drawPotion(Random random, Catalogue catalogue) {
        boolean splash = GenerationRandom.chanceInclusive(random, 55, 100);
        int potionTypeIndex = GenerationRandom.betweenInclusive(random, 0, catalogue.potionTypeCount() - 1);
        return new RandomPotion(potionTypeIndex, splash);
    }

    /**
     * Forwards the percentage to GenerationRandom.chanceInclusive with 100 as the total; the
     * ladder's rolls all go through here, while drawPotion calls chanceInclusive directly.
     */
    private static boolean chance(Random random, int percent) {
        return GenerationRandom.chanceInclusive(random, percent, 100);
    }

    /**
     * Thin wrapper over GenerationRandom.betweenInclusive that drawItems and assignSlots use for
     * amounts, slots and loop counts. Wherever the result becomes a stack amount, min must be at
     * least 1, since the stack records reject anything below 1.
     */
    private static int between(Random random, int min, int max) {
        return GenerationRandom.betweenInclusive(random, min, max);
    }
}
