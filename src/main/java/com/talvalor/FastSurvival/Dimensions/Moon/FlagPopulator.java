/*
 * Generates the moon flag structure during chunk population, with FlagMaterializer doing the
 * building. reservationSource turns a FlagPlan candidate into a reservation whose footprint lists
 * the flag's horizontal columns. When a catalog is supplied, populate first checks that the
 * chunk's candidate is accepted against other features. It then runs the build through
 * DurablePopulation.capture. LimitedRegionAccess maps between Bukkit materials and the
 * materializer's categories. GeneratedQueueIntentSink forwards spawner intents to
 * GeneratedBlockStateQueue, which configures them as zombie spawners.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class FlagPopulator extends BlockPopulator {

    /**
     * This field is null when only the boolean is given to the constructor, which disables the
     * acceptance check.
     */
    private final GenerationReservations.Catalog reservations;
    /**
     * This flag is handed unchanged to FlagMaterializer on every chunk and is not used anywhere
     * else in this class.
     */
    private final boolean arbitrateWithClaySpiral;

    /**
     * Builds a fresh Source for each call. Its factory returns empty when FlagPlan has no
     * candidate for the owner chunk.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(
                GenerationReservations.Feature.MOON_FLAG,
                new GenerationReservations.Rectangle(-1, -1, 16, 16),
                (worldSeed, ownerChunkX, ownerChunkZ) -> FlagPlan
                        .candidate(worldSeed, ownerChunkX, ownerChunkZ)
                        .map(candidate -> {
                            // Unlike the clay spiral, only the horizontal footprint is reserved.
                            // Each column becomes a 1x1 rectangle with identical corners.
                            var footprint = FlagPlan
                                    .horizontalFootprint(candidate)
                                    .stream()
                                    .map(column -> new GenerationReservations.Rectangle(
                                            column.x(), column.z(), column.x(), column.z()))
                                    .toList();
                            // The reservation pairs the feature with a fixed 1, the owner chunk
                            // and "structure", and takes its priority from the candidate.
                            return new GenerationReservations.Reservation(
                                    new GenerationReservations.Instance(
                                            GenerationReservations.Feature.MOON_FLAG, 1,
                                            ownerChunkX, ownerChunkZ, "structure"),
                                    candidate.priority(), footprint);
                        }));
    }

    public FlagPopulator(boolean arbitrateWithClaySpiral) {
        this(arbitrateWithClaySpiral, null);
    }

    public FlagPopulator(boolean arbitrateWithClaySpiral,
                         GenerationReservations.Catalog reservations) {
        this.reservations = reservations;
        this.arbitrateWithClaySpiral = arbitrateWithClaySpiral;
    }

    @Override
    public void populate(
            @NotNull WorldInfo worldInfo,
            @NotNull Random random,
            int chunkX,
            int chunkZ,
            @NotNull LimitedRegion limitedRegion
    ) {
        // With a catalog, chunks without a candidate, or whose candidate the catalog rejects, end
        // here before any block is read or written.
        if (reservations != null) {
            var candidate = reservationSource().factory()
                    .candidate(worldInfo.getSeed(), chunkX, chunkZ);
            if (candidate.isEmpty()
                    || !reservations.acceptsOtherFeatures(
                    worldInfo.getSeed(), candidate.get())) {
                return;
            }
        }
        // The capture callback receives a staged region, and the whole flag build runs against
        // that region rather than the original one.
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion,
                reservationSource(), stagedRegion -> populateStaged(
                        worldInfo, random, chunkX, chunkZ, stagedRegion));
    }

    private void populateStaged(
            @NotNull WorldInfo worldInfo,
            @NotNull Random random,
            int chunkX,
            int chunkZ,
            @NotNull LimitedRegion limitedRegion
    ) {
        // Seed, UID, world name, height bounds and the spiral-arbitration flag are all forwarded.
        // The Random from Bukkit is not used.
        FlagMaterializer.populate(
                worldInfo.getSeed(),
                worldInfo.getUID(),
                worldInfo.getName(),
                worldInfo.getMinHeight(),
                worldInfo.getMaxHeight(),
                chunkX,
                chunkZ,
                arbitrateWithClaySpiral,
                new LimitedRegionAccess(limitedRegion),
                new GeneratedQueueIntentSink()
        );
    }

    private record GeneratedQueueIntentSink()
            implements FlagMaterializer.StateIntentSink {
        @Override
        public boolean isAcceptingIntents() {
            // Intents are accepted only while GeneratedBlockStateQueue reports that it is
            // accepting.
            return GeneratedBlockStateQueue.isAccepting();
        }

        @Override
        public void queueSpawner(FlagMaterializer.SpawnerIntent intent) {
            // Each spawner intent is queued with its operation id and target, and the entity type
            // is always ZOMBIE.
            GeneratedBlockStateQueue.queueSpawner(
                    intent.operationId(), intent.target(), EntityType.ZOMBIE);
        }
    }

    private record LimitedRegionAccess(LimitedRegion region)
            implements FlagMaterializer.RegionAccess {

        @Override
        public boolean isInRegion(int x, int y, int z) {
            return region.isInRegion(x, y, z);
        }

        @Override
        public int getHighestBlockYAt(int x, int z) {
            return region.getHighestBlockYAt(x, z);
        }

        @Override
        public FlagMaterializer.ExistingBlock getBlock(int x, int y, int z) {
            // Each material is sorted into a category in a fixed order. Plain AIR comes first,
            // then any other air, then the flag's own materials (birch fence, lime glass, redstone
            // lamp, spawner). Everything else falls to OTHER.
            var material = region.getType(x, y, z);
            if (material == Material.AIR) {
                return FlagMaterializer.ExistingBlock.AIR;
            }
            if (material.isAir()) {
                return FlagMaterializer.ExistingBlock.OTHER_AIR;
            }
            if (material == Material.BIRCH_FENCE) {
                return FlagMaterializer.ExistingBlock.BIRCH_FENCE;
            }
            if (material == Material.LIME_STAINED_GLASS) {
                return FlagMaterializer.ExistingBlock.LIME_STAINED_GLASS;
            }
            if (material == Material.REDSTONE_LAMP) {
                return FlagMaterializer.ExistingBlock.REDSTONE_LAMP;
            }
            if (material == Material.SPAWNER) {
                return FlagMaterializer.ExistingBlock.SPAWNER;
            }
            return FlagMaterializer.ExistingBlock.OTHER;
        }

        @Override
        public void setBlock(
                int x,
                int y,
                int z,
                FlagPlan.BlockMaterial material
        ) {
            // The switch is exhaustive over FlagPlan.BlockMaterial, so a new plan material without
            // a mapping here will not compile.
            region.setType(x, y, z, switch (material) {
                case BIRCH_FENCE -> Material.BIRCH_FENCE;
                case REDSTONE_LAMP -> Material.REDSTONE_LAMP;
                case SPAWNER -> Material.SPAWNER;
            });
        }
    }
}
