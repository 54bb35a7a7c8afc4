/*
 * Places a rare rocket on the Moon surface. Each chunk's candidate is drawn from a Random seeded
 * by a feature seed built from the world seed, SALT and the chunk coordinates, so
 * reservationSource() and populate() derive the same centre and footprint. populate builds only
 * once the catalog accepts that reservation, and it does so inside DurablePopulation's staged
 * region. The build first checks the ground and returns without placing anything if the site is
 * uneven, soft, glass-topped or too high.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * A rocket standing on the surface: a white 3x3 body 14 high with a window, four red fins at its
 * base and a red nose, 5 x 5 x 17 in all. One owner chunk in 400 holds one, staged through
 * DurablePopulation.
 */
public final class RocketPopulator extends BlockPopulator {
    /**
     * Salt for the feature seed; changing it moves every rocket in every world.
     */
    private static final long SALT = 0x7F4A7C159E3779B9L;
    /**
     * Fin offsets, two blocks out from the centre on each axis; halved, they also give the red
     * ring under the nose.
     */
    private static final int[][] FINS = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
    private final GenerationReservations.Catalog catalog;

    public RocketPopulator(GenerationReservations.Catalog catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    /** The centre lies 4 to 11 blocks into its owner chunk; the footprint spans 3 blocks each way. */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(GenerationReservations.Feature.ROCKET,
                new GenerationReservations.Rectangle(1, 1, 14, 14), RocketPopulator::candidate);
    }

    /**
     * Deterministic per chunk: the same seed and chunk always give the same result. With chunkX =
     * 2 and a draw of 5, x = 32 + 4 + 5 = 41, and the footprint runs 38 to 44, which is 6 to 12
     * inside the chunk and within the source's 1..14.
     */
    private static Optional<GenerationReservations.Reservation> candidate(long seed, int chunkX, int chunkZ) {
        long instance = GenerationRandom.featureSeed(seed, SALT, chunkX, chunkZ);
        Random random = new Random(instance);
        // Only one draw in 400 passes.
        if (random.nextInt(400) != 0) {
            return Optional.empty();
        }
        // Both draws come from the same Random after the 1-in-400 check, x first, so swapping them
        // would move every rocket.
        int x = chunkX * 16 + 4 + random.nextInt(8), z = chunkZ * 16 + 4 + random.nextInt(8);
        return Optional.of(new GenerationReservations.Reservation(
                new GenerationReservations.Instance(GenerationReservations.Feature.ROCKET, 1, chunkX, chunkZ, "structure"),
                instance, List.of(new GenerationReservations.Rectangle(x - 3, z - 3, x + 3, z + 3))));
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ,
                         @NotNull LimitedRegion limitedRegion) {
        Optional<GenerationReservations.Reservation> candidate = candidate(worldInfo.getSeed(), chunkX, chunkZ);
        if (candidate.isEmpty() || !catalog.accepts(worldInfo.getSeed(), candidate.get())) {
            return;
        }
        // The footprint is centred on the rocket, so minX + 3 and minZ + 3 give the centre back.
        GenerationReservations.Rectangle footprint = candidate.get().footprint().getFirst();
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion, reservationSource(),
                staged -> build(staged, footprint.minX() + 3, footprint.minZ() + 3, worldInfo.getMaxHeight()));
    }

    /** Builds on level, solid ground that is not acid; anywhere else it builds nothing. */
    private static void build(LimitedRegion region, int x, int z, int maxHeight) {
        // base is the highest block Y the region reports at the centre. Each fin column must lie
        // within 1 of it; otherwise nothing is placed.
        int base = region.getHighestBlockYAt(x, z);
        for (int[] fin : FINS) {
            if (Math.abs(region.getHighestBlockYAt(x + fin[0], z + fin[1]) - base) > 1) return;
        }
        // The block just under base must be solid, must not be lime or green stained glass, and
        // base + 17 must stay below maxHeight so the 17 layers from base up fit.
        Material ground = region.getType(x, base - 1, z);
        if (!ground.isSolid() || ground == Material.LIME_STAINED_GLASS || ground == Material.GREEN_STAINED_GLASS
                || base + 17 >= maxHeight) {
            return;
        }
        // The body is a 3x3 white shaft from base to base + 13, with one light blue window in the
        // middle of its negative-z face at base + 9.
        for (int dy = 0; dy < 14; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean window = dy == 9 && dx == 0 && dz == -1;
                    region.setType(x + dx, base + dy, z + dz, window ? Material.LIGHT_BLUE_STAINED_GLASS : Material.WHITE_CONCRETE);
                }
            }
        }
        // Each fin is 3 high, two blocks out. Halving the offset puts a red block one block out at
        // base + 14, ringing the nose column that rises from base + 14 to base + 16.
        for (int[] fin : FINS) {
            for (int dy = 0; dy < 3; dy++) region.setType(x + fin[0], base + dy, z + fin[1], Material.RED_CONCRETE);
            region.setType(x + fin[0] / 2, base + 14, z + fin[1] / 2, Material.RED_CONCRETE);
        }
        for (int dy = 14; dy < 17; dy++) region.setType(x, base + dy, z, Material.RED_CONCRETE);
    }
}
