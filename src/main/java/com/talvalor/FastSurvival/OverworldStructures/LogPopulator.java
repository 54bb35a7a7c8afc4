/*
 * Decides for each chunk, from the world seed alone, whether it holds a fallen log and where, then
 * places it. candidate turns the seed, SALT and chunk coordinates into a seeded Random, so one
 * chunk always yields the same roll and footprint. reservationSource hands candidate to
 * GenerationReservations, and populate later asks the catalog whether that same reservation is
 * accepted. Only then does it pass build to DurablePopulation.capture, which runs it on a staged
 * region. build checks the ground and places every log or none.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.BiomeUtils;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * A fallen log: a run of 3 to 6 oak logs lying along x or z on level ground, in the biomes
 * BiomeUtils.isSuitableForLogs accepts. One owner chunk in 12 holds one, staged through
 * DurablePopulation.
 */
public final class LogPopulator extends BlockPopulator {
    /**
     * Passed, with the world seed and chunk coordinates, to GenerationRandom.featureSeed; every
     * draw in candidate follows from the seed that call returns.
     */
    private static final long SALT = 0x1F83D9ABFB41BD6BL;
    private final GenerationReservations.Catalog catalog;

    public LogPopulator(GenerationReservations.Catalog catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    /** The log starts 4 to 11 blocks into its owner chunk and runs at most 5 blocks further. */
    public static GenerationReservations.Source reservationSource() {
        // 4 + 7 = 11 is the largest start offset and 11 + 6 - 1 = 16 the largest end offset, which
        // gives the bounds 4 to 16 on both axes.
        return new GenerationReservations.Source(GenerationReservations.Feature.FALLEN_LOG,
                new GenerationReservations.Rectangle(4, 4, 16, 16), LogPopulator::candidate);
    }

    /**
     * The same seed and chunk always give the same result, because nothing here reads outside
     * state; populate relies on that when it calls candidate again. The draws run in a fixed order
     * (chance, x, z, length, axis), and reordering them would move every log.
     */
    private static Optional<GenerationReservations.Reservation> candidate(long seed, int chunkX, int chunkZ) {
        long instance = GenerationRandom.featureSeed(seed, SALT, chunkX, chunkZ);
        Random random = new Random(instance);
        // nextInt(12) is 0 for one value in twelve, so only that share of chunks yields a
        // reservation.
        if (random.nextInt(12) != 0) {
            return Optional.empty();
        }
        // These are absolute block coordinates: chunkX = -2 gives -32 + 4 + 0..7, that is -28 to
        // -21.
        int x = chunkX * 16 + 4 + random.nextInt(8), z = chunkZ * 16 + 4 + random.nextInt(8);
        // The footprint is inclusive, so it ends at start + length - 1; x = 10, length 4 and
        // alongX give x 10 to 13 on one fixed z.
        int length = 3 + random.nextInt(4);
        boolean alongX = random.nextBoolean();
        return Optional.of(new GenerationReservations.Reservation(
                new GenerationReservations.Instance(GenerationReservations.Feature.FALLEN_LOG, 1, chunkX, chunkZ, "log"),
                instance, List.of(new GenerationReservations.Rectangle(x, z,
                alongX ? x + length - 1 : x, alongX ? z : z + length - 1))));
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ,
                         @NotNull LimitedRegion limitedRegion) {
        // Bukkit's random is ignored; recomputing from the seed keeps this footprint identical to
        // the one the catalog was given.
        Optional<GenerationReservations.Reservation> candidate = candidate(worldInfo.getSeed(), chunkX, chunkZ);
        if (candidate.isEmpty() || !catalog.accepts(worldInfo.getSeed(), candidate.get())) {
            return;
        }
        // candidate builds exactly one rectangle, so the first footprint entry is the whole log.
        GenerationReservations.Rectangle log = candidate.get().footprint().getFirst();
        // build writes into the region that capture supplies, not into limitedRegion directly.
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion, reservationSource(),
                staged -> build(staged, log, worldInfo.getMaxHeight()));
    }

    /** Lies on solid ground of one height with air above; anywhere else it places nothing. */
    private static void build(LimitedRegion region, GenerationReservations.Rectangle log, int maxHeight) {
        // The height is sampled at the log's minimum corner, and every other block of the run must
        // match it.
        int y = region.getHighestBlockYAt(log.minX(), log.minZ());
        if (y >= maxHeight || !BiomeUtils.isSuitableForLogs(region.getBiome(log.minX(), y, log.minZ()))) return;
        for (int x = log.minX(); x <= log.maxX(); x++) {
            for (int z = log.minZ(); z <= log.maxZ(); z++) {
                // Every block is checked before any is set, so a single mismatch in height,
                // support or air leaves the run empty rather than partly built.
                if (region.getHighestBlockYAt(x, z) != y || !region.getType(x, y - 1, z).isSolid()
                        || !region.getType(x, y, z).isAir()) return;
            }
        }
        // The rectangle is one block wide and at least 3 long, so it always spans exactly one
        // axis; spanning x gives axis x, otherwise z.
        String axis = log.maxX() > log.minX() ? "x" : "z";
        for (int x = log.minX(); x <= log.maxX(); x++) {
            for (int z = log.minZ(); z <= log.maxZ(); z++) {
                region.setBlockData(x, y, z, Bukkit.createBlockData("minecraft:oak_log[axis=" + axis + "]"));
            }
        }
    }
}
