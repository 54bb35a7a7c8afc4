/*
 * Builds the loot manifest for the chest at the centre of the nether chest core. draw rolls a
 * fixed sequence of independent chances against the caller's Random and collects each winner as a
 * loot entry. It then gives every entry a random slot and returns the result sorted by slot in an
 * immutable Manifest. ChestCorePlan.resolve calls draw last on its shared stream, so the number
 * and order of draws here decide which loot a given seed yields.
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

/** Loot manifest for the chest-core chest, drawn from the structure's random stream. */
public final class ChestCoreLootPlan {
	private ChestCoreLootPlan() {
	}

	/**
	 * Closed set of loot kinds, so code that consumes a manifest can switch over exactly these
	 * three records.
	 */
	public sealed interface LootEntry permits MaterialStack, RandomPotion, SpecialItemChoice {
	}

	public record MaterialStack(String material, int amount) implements LootEntry {
		public MaterialStack {
			Objects.requireNonNull(material, "material");
			// Rejects a blank material name and any amount of zero or less, so every stack in a
			// manifest holds at least one item.
			if (material.isBlank() || amount <= 0)
				throw new IllegalArgumentException("Invalid stack");
		}
	}

	/**
	 * potionTypeIndex is a position among the catalogue's potionTypeCount types, and drawPotion
	 * keeps it within 0 to potionTypeCount - 1.
	 */
	public record RandomPotion(int potionTypeIndex, boolean splash) implements LootEntry {
	}

	public record SpecialItemChoice(int classId, int tier) implements LootEntry {
	}

	public record SlottedLoot(int slot, LootEntry entry) {
		public SlottedLoot {
			// Slots 0 to 26 match the random.nextInt(27) range that draw uses when placing
			// entries.
			if (slot < 0 || slot > 26)
				throw new IllegalArgumentException("Invalid slot");
			Objects.requireNonNull(entry, "entry");
		}
	}

	public record Manifest(List<SlottedLoot> slots) {
		public Manifest {
			// Copies the list, so a manifest cannot change after construction.
			slots = List.copyOf(slots);
		}
	}

	public record Catalogue(int potionTypeCount, SpecialItemSelection.Catalogue specialItems) {
		public Catalogue {
			// At least one potion type is required, otherwise drawPotion would ask for an index
			// between 0 and -1.
			if (potionTypeCount <= 0)
				throw new IllegalArgumentException("No potion types");
			Objects.requireNonNull(specialItems, "specialItems");
		}
	}

	/**
	 * Each roll consumes draws from random even when it fails, and a successful roll consumes
	 * more. Inserting, removing or reordering any line therefore changes every later outcome for
	 * the same seed.
	 */
	public static Manifest draw(Random random, Catalogue catalogue) {
		List<LootEntry> items = new ArrayList<>();
		addStack(items, random, 80, "DIAMOND", 1, 4);
		addStack(items, random, 10, "NETHER_WART", 1, 3);
		// Three separate nugget rolls, each able to add its own stack.
		for (int i = 0; i < 3; i++)
			addStack(items, random, 80, "GOLD_NUGGET", 1, 5);
		addStack(items, random, 70, "GOLD_INGOT", 1, 5);
		addStack(items, random, 70, "ROTTEN_FLESH", 1, 8);
		addStack(items, random, 60, "QUARTZ", 1, 8);
		addFixed(items, random, 10, 100, "GOLDEN_SWORD", 1);
		addFixed(items, random, 10, 100, "GOLDEN_SHOVEL", 1);
		addFixed(items, random, 10, 100, "BLAZE_POWDER", 1);
		addFixed(items, random, 5, 100, "GHAST_TEAR", 1);
		addFixed(items, random, 3, 100, "DIAMOND_PICKAXE", 1);
		addFixed(items, random, 5, 100, "MAGMA_CREAM", 1);
		addFixed(items, random, 5, 100, "BEETROOT_SOUP", 1);
		addFixed(items, random, 2, 100, "BAKED_POTATO", 1);
		addFixed(items, random, 2, 100, "GOLDEN_CARROT", 1);
		addFixed(items, random, 2, 100, "REDSTONE", 3);
		addFixed(items, random, 2, 100, "EXPERIENCE_BOTTLE", 3);
		addFixed(items, random, 2, 100, "REDSTONE", 2);
		addFixed(items, random, 1, 100, "COCOA_BEANS", 2);
		addFixed(items, random, 1, 100, "FLINT", 2);
		addFixed(items, random, 1, 100, "QUARTZ_BLOCK", 2);
		addFixed(items, random, 1, 100, "GUNPOWDER", 10);
		// Repeated materials such as REDSTONE and GUNPOWDER are independent rolls that add
		// separate entries.
		addFixed(items, random, 1, 100, "GUNPOWDER", 20);
		addFixed(items, random, 1, 100, "GUNPOWDER", 20);
		drawPotion(items, random, catalogue);
		drawPotion(items, random, catalogue);
		// On a 1 in 100 roll, a special item is chosen from the catalogue using the same random
		// stream.
		if (chance(random, 1, 100)) {
			SpecialItemSelection.RegisteredSpecialItem selected = SpecialItemSelection.select(
					catalogue.specialItems(), 1, random);
			items.add(new SpecialItemChoice(selected.classId(), selected.tier()));
		}
		addFixed(items, random, 4, 100, "WITHER_SKELETON_SKULL", 1);
		// The elytra roll uses 1 out of 500, the rarest chance in the table.
		addFixed(items, random, 1, 500, "ELYTRA", 1);

		// Slots are drawn with replacement, so a later entry overwrites an earlier one in the same
		// slot and the manifest can hold fewer entries than were rolled. For example, DIAMOND and
		// then QUARTZ both drawing slot 5 leaves only QUARTZ there.
		Map<Integer, LootEntry> slots = new HashMap<>();
		for (LootEntry item : items)
			slots.put(random.nextInt(27), item);
		// Sorting by key makes the slot order independent of HashMap iteration order.
		return new Manifest(slots.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.map(entry -> new SlottedLoot(entry.getKey(), entry.getValue())).toList());
	}

	private static void drawPotion(List<LootEntry> items, Random random, Catalogue catalogue) {
		// Splash and type are drawn only after the 2 in 100 check passes, so a failed potion roll
		// skips both of those draws.
		if (chance(random, 2, 100)) {
			boolean splash = chance(random, 55, 100);
			int type = GenerationRandom.betweenInclusive(random, 0, catalogue.potionTypeCount() - 1);
			items.add(new RandomPotion(type, splash));
		}
	}

	private static void addStack(List<LootEntry> items, Random random, int threshold, String material,
			int minimum, int maximum) {
		if (chance(random, threshold, 100)) {
			items.add(new MaterialStack(material, GenerationRandom.betweenInclusive(random, minimum, maximum)));
		}
	}

	private static void addFixed(List<LootEntry> items, Random random, int threshold, int outOf, String material,
			int amount) {
		if (chance(random, threshold, outOf)) {
			items.add(new MaterialStack(material, amount));
		}
	}

	/**
	 * Package-visible wrapper that passes threshold and outOf straight to
	 * GenerationRandom.chanceInclusive.
	 */
	static boolean chance(Random random, int threshold, int outOf) {
		return GenerationRandom.chanceInclusive(random, threshold, outOf);
	}
}
