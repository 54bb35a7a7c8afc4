/*
 * Generates the earth variant of the magic tree. World seed, UID, height bounds, a reservation
 * catalog and a region adapter are passed to MagicTreeMaterializer. reservationSource delegates to
 * MagicTreePlan with the EARTH variant, so the same source can also be registered in a catalog
 * shared with other features.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.GenerationReservations;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/** Populates the Earth Magic Tree variant and provides its reservation source. */
public final class EarthMagicTreePopulator extends BlockPopulator {
    private final GenerationReservations.Catalog catalog;

    /**
     * The default catalog holds only this tree's source and an empty second list.
     */
    public EarthMagicTreePopulator() {
        this(new GenerationReservations.Catalog(List.of(reservationSource()), List.of()));
    }

    public EarthMagicTreePopulator(GenerationReservations.Catalog catalog) {
        // A null catalog fails at construction rather than during population.
        this.catalog = Objects.requireNonNull(catalog);
    }

    public static GenerationReservations.Source reservationSource() {
        return MagicTreePlan.reservationSource(MagicTreePlan.Variant.EARTH);
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random,
                         int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        // The Random supplied by Bukkit is not passed on. Placement depends only on the world seed
        // and chunk coordinates given here.
        MagicTreeMaterializer.populate(
                MagicTreePlan.Variant.EARTH,
                worldInfo.getSeed(),
                worldInfo.getUID(),
                worldInfo.getMinHeight(),
                worldInfo.getMaxHeight(),
                chunkX,
                chunkZ,
                catalog,
                new MagicTreeMaterializer.RegionAccess() {
                    @Override
                    public boolean isInRegion(int x, int y, int z) {
                        return limitedRegion.isInRegion(x, y, z);
                    }

                    @Override
                    public String blockData(int x, int y, int z) {
                        // Existing blocks are read as full block-data strings, so block states are
                        // visible to the materializer, not just the material.
                        return limitedRegion.getBlockData(x, y, z).getAsString();
                    }
                },
                MagicTreeSiteQueue.captureSink());
    }
}
