package com.talvalor.FastSurvival.SpecialItems;

import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/** Random generation engine for registered special items. */
public final class SpecialItemSelection {
    /** A concrete registered item and its authoritative tier. */
    public record RegisteredSpecialItem(int classId, int tier) {
        public RegisteredSpecialItem {
            // The tier range 1..3 matches the identity tier check in SpecialItemFields.
            if (classId <= 0) {
                throw new IllegalArgumentException("classId must be positive");
            }
            if (tier < 1 || tier > 3) {
                throw new IllegalArgumentException("tier must be between 1 and 3");
            }
        }
    }

    /** Registered, non-empty catalogue for the random engine. */
    public record Catalogue(List<RegisteredSpecialItem> items) {
        public Catalogue {
            Objects.requireNonNull(items, "items");
            if (items.isEmpty()) {
                throw new IllegalArgumentException("Catalogue cannot be empty");
            }
            // Catalogue is a permanent snapshot. `List.copyOf` rejects null elements and returning
            // the same immutable list prevents caller mutation from changing reused records.
            items = List.copyOf(items);
        }

        public List<RegisteredSpecialItem> itemsForTier(int tier) {
            // Builds a new list on every call, in catalogue order. It is empty when no item has
            // that tier.
            List<RegisteredSpecialItem> result = new ArrayList<>();
            for (RegisteredSpecialItem item : items) {
                if (item.tier() == tier) {
                    result.add(item);
                }
            }

            return result;
        }
    }

    private SpecialItemSelection() {}

    /** Picks a random item from a tier near maxtier, clamped to 1..3. */
    public static RegisteredSpecialItem select(Catalogue catalogue, int maxtier, Random random) {
        Objects.requireNonNull(catalogue, "catalogue");
        Objects.requireNonNull(random, "random");
        int tier = maxtier;
        if (GenerationRandom.chanceInclusive(random, 3, 100)) tier++;
        if (GenerationRandom.chanceInclusive(random, 1, 100)) tier++;
        if (GenerationRandom.chanceInclusive(random, 20, 100)) tier--;
        if (GenerationRandom.chanceInclusive(random, 20, 100)) tier--;

        if (tier < 1) tier = 1;
        if (tier > 3) tier = 3;

        List<RegisteredSpecialItem> tierItems = catalogue.itemsForTier(tier);
        if (tierItems.isEmpty()) {
            throw new IllegalStateException("No registered special items for tier " + tier);
        }

        // Draws an index in 0..size-1, so every item in the tier is equally likely.
        int index = GenerationRandom.betweenInclusive(random, 0, tierItems.size() - 1);
        return tierItems.get(index);
    }
}
