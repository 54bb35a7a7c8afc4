/*
 * Plans the lime and green glass panes that acid lakes place in one chunk, and builds the
 * reservation describing the area such a plan claims. plan seeds a Random from the world seed,
 * FEATURE_SALT and the chunk coordinates, so a chunk always gets the same result. Surface height
 * arrives through HeightQuery.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Random;

/**
 * Bukkit-free planner for the acid-lake Voronoi detail.
 */
public final class SharedVoronoiPlan {

    public static final long FEATURE_SALT = 6219280110991657265L;
    public static final int PLAN_VERSION = 1;
    /**
     * Only columns within this fraction of the lake radius receive panes; for radius 20, that is
     * up to 11.85 blocks from the lake center.
     */
    private static final double INNER_FRACTION = 0.5925;

    private SharedVoronoiPlan() {
    }

    public record Lake(double x, double z, double radius, boolean xl, double boilAmount) {
    }

    public record Position(int x, int y, int z) {
    }

    public record Placement(Position position, String material) {
    }

    public record Blueprint(int ownerChunkX, int ownerChunkZ, List<Placement> placements) {
        /**
         * Copying makes the placement list unmodifiable.
         */
        public Blueprint {
            placements = List.copyOf(placements);
        }
    }

    @FunctionalInterface
    public interface HeightQuery {
        int highestOccupiedY(int x, int z);
    }

    public static Blueprint plan(long worldSeed, int chunkX, int chunkZ,
            List<Lake> lakes, HeightQuery height, int minHeight, int maxHeight) {
        return resolve(chunkX, chunkZ, lakes,
                new Random(GenerationRandom.featureSeed(worldSeed, FEATURE_SALT, chunkX, chunkZ)),
                height, minHeight, maxHeight);
    }

    /**
     * Resolves the glass pane placements of one chunk using the given random stream.
     */
    public static Blueprint resolve(int chunkX, int chunkZ, List<Lake> lakes,
            Random random, HeightQuery height, int minHeight, int maxHeight) {
        // On a repeated position, put replaces the material but keeps the position's first
        // insertion order.
        LinkedHashMap<Position, String> writes = new LinkedHashMap<>();
        int centerX = chunkX * 16 + 8;
        int centerZ = chunkZ * 16 + 8;
        for (Lake lake : lakes) {
            // A lake applies only if the chunk's center block lies within its radius.
            if (distance(centerX, centerZ, lake.x, lake.z) > lake.radius) continue;
            if (!lake.xl && lake.boilAmount < 0.5) continue;
            // The XL roll consumes random values only for XL lakes, so the order of lakes shifts
            // every later roll.
            boolean draw = !lake.xl || GenerationRandom.chanceInclusive(random, 34, 100);
            if (!draw) continue;

            int surfaceY = height.highestOccupiedY((int) Math.floor(lake.x), (int) Math.floor(lake.z));
            // Layers start 5 below the surface at the lake center. An XL lake spans 9 layers and
            // any other lake spans 16.
            int topExclusive = surfaceY + (lake.xl ? 4 : 11);
            // A lake whose span would leave the world bounds is skipped whole.
            if (surfaceY - 5 < minHeight || topExclusive > maxHeight) continue;
            for (int localX = 0; localX < 16; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    int x = chunkX * 16 + localX;
                    int z = chunkZ * 16 + localZ;
                    // XL lakes are limited to a disc of radius 8 around the chunk center.
                    if (lake.xl && distance(x, z, centerX, centerZ) > 8) continue;
                    if (distance(x, z, lake.x, lake.z) / lake.radius > INNER_FRACTION) continue;
                    for (int y = surfaceY - 5; y < topExclusive; y++) {
                        // The chance falls with height and rises with boiling. At y = 60 with
                        // boilAmount 1, it is 0.19 − 0.06 + 0.0025 = 0.1325.
                        if (random.nextDouble() < 0.19 - y / 1000.0 + lake.boilAmount / 400.0) {
                            // A second roll picks the pane colour.
                            writes.put(new Position(x, y, z), GenerationRandom.chanceInclusive(random, 0, 100)
                                    ? "LIME_STAINED_GLASS_PANE" : "GREEN_STAINED_GLASS_PANE");
                        }
                    }
                }
            }
        }
        return new Blueprint(chunkX, chunkZ,
                writes.entrySet().stream().map(e -> new Placement(e.getKey(), e.getValue())).toList());
    }

    public static Optional<GenerationReservations.Reservation> reservation(long seed, int chunkX, int chunkZ,
            List<Lake> lakes) {
        int x = chunkX * 16, z = chunkZ * 16;
        // This repeats the radius and boil checks but not the XL roll or the height limits, so a
        // reserved chunk may still plan nothing.
        boolean eligible = lakes.stream().anyMatch(lake -> (lake.xl || lake.boilAmount >= 0.5)
                && distance(x + 8, z + 8, lake.x, lake.z) <= lake.radius);
        if (!eligible) return Optional.empty();
        // The reservation uses the same seed as plan and covers the chunk's 16×16 columns, with
        // inclusive corners.
        return Optional.of(new GenerationReservations.Reservation(
                new GenerationReservations.Instance(GenerationReservations.Feature.SHARED_VORONOI, PLAN_VERSION,
                        chunkX, chunkZ, "acid-detail"),
                GenerationRandom.featureSeed(seed, FEATURE_SALT, chunkX, chunkZ),
                List.of(new GenerationReservations.Rectangle(x, z, x + 15, z + 15))));
    }

    private static double distance(double x, double z, double otherX, double otherZ) {
        double dx = x - otherX, dz = z - otherZ;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
