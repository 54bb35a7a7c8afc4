/*
 * Works out the barrels a silo gets, at most two, from the candidate's flags. Each barrel sits at
 * a fixed offset from the center, one block above the base, and carries no entries.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MissileSiloLootPlan {
    private MissileSiloLootPlan() {
    }

    public record Barrel(ChunkBlueprint.Position position, String role, List<String> entries) {
        /**
         * The entries are copied, then required to be empty, so any non-empty list is rejected
         * with IllegalArgumentException.
         */
        public Barrel {
            Objects.requireNonNull(position);
            Objects.requireNonNull(role);
            entries = List.copyOf(entries);
            if (!entries.isEmpty()) {
                throw new IllegalArgumentException("Missile silo barrels are intentionally empty");
            }
        }
    }

    public static List<Barrel> barrels(MissileSiloPlan.Candidate candidate, int baseY) {
        List<Barrel> barrels = new ArrayList<>();
        if (candidate.firstBarrel()) {
            // With center (100, 200) and baseY 60, this barrel goes at (93, 61, 207).
            barrels.add(new Barrel(new ChunkBlueprint.Position(
                    candidate.centerX() - 7, baseY + 1, candidate.centerZ() + 7),
                    "fuel-west", List.of()));
        }
        if (candidate.secondBarrel()) {
            barrels.add(new Barrel(new ChunkBlueprint.Position(
                    candidate.centerX() - 8, baseY + 1, candidate.centerZ() + 6),
                    "fuel-southwest", List.of()));
        }
        return List.copyOf(barrels);
    }
}
