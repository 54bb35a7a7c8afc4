/*
 * Immutable snapshot of a surveyed portal: counts of key parts, total energy and a per-source
 * energy list. It turns these into player-facing text. meetsMinimumParts is the gate that every
 * summary checks first. Below the minimum, missingParts drives the output; at or above it, energy
 * relative to the required amount selects a ready or charging message. bestNextAddition and
 * shortNextAddition follow the same priority order, one in long form and one short enough for a
 * sign.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.ArrayList;
import java.util.List;

public record MoonPortalReading(
        int ironBlocks,
        int ironBars,
        int woodenButtons,
        int diamondBlocks,
        int goldBlocks,
        int redstoneLamps,
        double energy,
        List<Contribution> contributions
) {
    public record StatusLines(String title, String state, String detail, String nextStep) {
    }

    /**
     * Minimum counts; meeting all three is required before any energy figures are reported.
     */
    public static final int REQUIRED_IRON_BLOCKS = 8;
    public static final int REQUIRED_IRON_BARS = 4;
    public static final int REQUIRED_WOODEN_BUTTONS = 2;

    public record Contribution(String label, int count, double energy) {
    }

    /**
     * Sorts a copy, so the record's own list keeps its order. The order is descending by energy,
     * and List.sort is stable, so equal energies keep their original relative order.
     */
    public List<Contribution> largestContributionsFirst() {
        List<Contribution> sorted = new ArrayList<>(contributions);
        sorted.sort((left, right) -> Double.compare(right.energy(), left.energy()));
        return sorted;
    }

    public boolean meetsMinimumParts() {
        return ironBlocks >= REQUIRED_IRON_BLOCKS
                && ironBars >= REQUIRED_IRON_BARS
                && woodenButtons >= REQUIRED_WOODEN_BUTTONS;
    }

    /**
     * Shortfalls are listed in a fixed order: iron blocks, then bars, then buttons. For example, 6
     * iron blocks gives "2 more iron blocks", and 3 bars gives "1 more iron bar".
     */
    public List<String> missingParts() {
        List<String> missing = new ArrayList<>();
        addShortfall(missing, REQUIRED_IRON_BLOCKS - ironBlocks, "iron block");
        addShortfall(missing, REQUIRED_IRON_BARS - ironBars, "iron bar");
        addShortfall(missing, REQUIRED_WOODEN_BUTTONS - woodenButtons, "wooden button");
        return missing;
    }

    /**
     * Checks run in a fixed priority: first diamond, gold, lamp, second diamond, then iron. The
     * first missing item wins, so with no diamonds the answer is always the diamond block.
     */
    public String bestNextAddition() {
        if (diamondBlocks == 0) {
            return "a diamond block (+225 for the first)";
        }
        if (goldBlocks == 0) {
            return "a gold block (+100)";
        }
        if (redstoneLamps == 0) {
            return "a redstone lamp (+50 for the first)";
        }
        if (diamondBlocks == 1) {
            return "a second diamond block (+168)";
        }
        return "more iron blocks (+38 each)";
    }

    public StatusLines statusLines(double requiredEnergy) {
        if (!meetsMinimumParts()) {
            List<String> missing = missingParts();
            // missing cannot be empty here, because failing meetsMinimumParts means at least one
            // shortfall is positive. For example, missing bars and buttons gives otherNeeds 1,
            // which shows "+ 1 other need".
            int otherNeeds = missing.size() - 1;
            String remaining = switch (otherNeeds) {
                case 0 -> "Last requirement";
                case 1 -> "+ 1 other need";
                default -> "+ " + otherNeeds + " other needs";
            };
            return new StatusLines(
                    "Moon Portal",
                    "Frame incomplete",
                    missing.getFirst(),
                    remaining
            );
        }
        // A reading exactly at the required energy counts as ready; 900 of 900 shows "Ready
        // (100%)".
        long percent = Math.round(energy / requiredEnergy * 100);
        if (energy >= requiredEnergy) {
            return new StatusLines(
                    "Moon Portal",
                    "Ready (" + percent + "%)",
                    Math.round(energy) + " / " + Math.round(requiredEnergy),
                    "Press stone button"
            );
        }
        return new StatusLines(
                "Moon Portal",
                "Charge " + percent + "%",
                Math.round(energy) + " / " + Math.round(requiredEnergy),
                shortNextAddition()
        );
    }

    private String shortNextAddition() {
        if (diamondBlocks == 0) {
            return "Add diamond block";
        }
        if (goldBlocks == 0) {
            return "Add gold block";
        }
        if (redstoneLamps == 0) {
            return "Add redstone lamp";
        }
        if (diamondBlocks == 1) {
            return "Add 2nd diamond";
        }
        return "Add iron blocks";
    }

    /**
     * A zero or negative shortfall adds nothing. Only a shortfall of exactly 1 drops the plural
     * "s".
     */
    private static void addShortfall(List<String> missing, int shortfall, String singular) {
        if (shortfall > 0) {
            missing.add(shortfall + " more " + singular + (shortfall == 1 ? "" : "s"));
        }
    }
}
