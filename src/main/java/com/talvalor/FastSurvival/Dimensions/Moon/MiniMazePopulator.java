/*
 * Builds mini mazes, either during chunk population or on demand in a loaded world. Both paths
 * call MiniMazeMaterializer.populate with a reservation catalog, a terrain sampler, a region
 * adapter and an intent sink. Population runs inside DurablePopulation.capture and samples terrain
 * height from a MoonChunkGenerator. The manual path reads the live world's highest blocks and
 * passes true instead of false. Container intents become GeneratedBlockStateQueue entries whose
 * slots are filled from the plan's loot list.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.LiveWorldRegion;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedInventorySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/** Adapts complete MiniMaze material-intent plans to Bukkit population. */
public class MiniMazePopulator extends BlockPopulator {
    /**
     * The catalog is never null and is passed to the materializer, which decides acceptance.
     * Unlike the flag and spiral populators, populate does no check of its own.
     */
    private final GenerationReservations.Catalog reservations;
    /**
     * The terrain sampler is never null and supplies each column's first air height and whether
     * infrastructure reserves it.
     */
    private final TerrainSampler terrainSampler;

    /**
     * The sampler is pluggable so callers can replace the exact moon terrain computation, for
     * example with a cheaper or fixed source.
     */
    @FunctionalInterface
    public interface TerrainSampler {
        MiniMazeMaterializer.TerrainColumn sample(
                WorldInfo worldInfo,
                int worldX,
                int worldZ
        );
    }

    /**
     * The default constructor uses a catalog containing only the maze's own source and the exact
     * moon terrain sampler.
     */
    public MiniMazePopulator() {
        this(new GenerationReservations.Catalog(
                List.of(reservationSource()), List.of()), exactMoonTerrainSampler());
    }

    public MiniMazePopulator(
            GenerationReservations.Catalog reservations
    ) {
        this(reservations, exactMoonTerrainSampler());
    }

    public MiniMazePopulator(
            GenerationReservations.Catalog reservations,
            TerrainSampler terrainSampler
    ) {
        this.reservations = Objects.requireNonNull(reservations, "reservations");
        this.terrainSampler = Objects.requireNonNull(
                terrainSampler, "terrainSampler");
    }

    /**
     * Builds the forced maze of the block's chunk straight into the live world, on its surface;
     * false when the site is refused.
     */
    public static boolean generateManual(World world, int targetX, int targetZ) {
        // The block coordinates are turned into a chunk with an arithmetic shift. For example, x
        // 17 gives chunk 1 and x -1 gives chunk -1. Each column's first air is the highest block
        // plus one, so a surface at y 70 gives 71. No column is marked as infrastructure.
        return MiniMazeMaterializer.populate(world.getSeed(), world.getUID(), world.getName(), world.getMinHeight(),
                world.getMaxHeight(), targetX >> 4, targetZ >> 4, true,
                new GenerationReservations.Catalog(List.of(reservationSource()), List.of()),
                (x, z) -> new MiniMazeMaterializer.TerrainColumn(world.getHighestBlockYAt(x, z) + 1, false),
                new LimitedRegionAccess(LiveWorldRegion.of(world)), new GeneratedQueueIntentSink());
    }

    /**
     * The candidate factory maps a MiniMazePlan candidate straight through
     * MiniMazePlan::reservation, so the footprint is defined by the plan.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(
                GenerationReservations.Feature.MINI_MAZE,
                new GenerationReservations.Rectangle(0, 0, 31, 31),
                (worldSeed, ownerChunkX, ownerChunkZ) ->
                        MiniMazePlan.candidate(worldSeed, ownerChunkX, ownerChunkZ)
                                .map(MiniMazePlan::reservation));
    }

    @Override
    public void populate(
            @NotNull WorldInfo worldInfo,
            @NotNull Random random,
            int chunkX,
            int chunkZ,
            @NotNull LimitedRegion limitedRegion
    ) {
        // The live world is never touched directly here. The maze is built only inside the staged
        // region that capture supplies.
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
        // False is the counterpart of the true passed by generateManual. This catalog and the
        // configured sampler are used in place of the manual path's fresh catalog and live height
        // lookup.
        MiniMazeMaterializer.populate(
                worldInfo.getSeed(),
                worldInfo.getUID(),
                worldInfo.getName(),
                worldInfo.getMinHeight(),
                worldInfo.getMaxHeight(),
                chunkX,
                chunkZ,
                false,
                reservations,
                (worldX, worldZ) -> terrainSampler.sample(
                        worldInfo, worldX, worldZ),
                new LimitedRegionAccess(limitedRegion),
                new GeneratedQueueIntentSink());
    }

    private static TerrainSampler exactMoonTerrainSampler() {
        // One generator instance is created per sampler and reused for every sampled column.
        var terrainGenerator = new MoonChunkGenerator();
        return (worldInfo, worldX, worldZ) -> {
            var sampled = terrainGenerator.sampleTerrainColumn(
                    worldInfo.getSeed(), worldX, worldZ,
                    worldInfo.getMinHeight(), worldInfo.getMaxHeight());
            // Only the first air Y and the infrastructure flag are kept from the sampled column.
            return new MiniMazeMaterializer.TerrainColumn(
                    sampled.firstAirY(), sampled.infrastructureReserved());
        };
    }

    private static final class GeneratedQueueIntentSink
            implements MiniMazeMaterializer.StateIntentSink {
        @Override
        public boolean isAcceptingIntents() {
            return GeneratedBlockStateQueue.isAccepting();
        }

        @Override
        public void queueContainer(MiniMazeMaterializer.ContainerIntent intent) {
            // Slot numbers follow loot-list order starting at 0, so the third loot entry goes into
            // slot 2.
            List<GeneratedInventorySlot> slots = new ArrayList<>();
            for (int slot = 0; slot < intent.loot().size(); slot++) {
                // The cast throws ClassCastException if a loot entry is not a LootStack.
                // Material.valueOf throws IllegalArgumentException for a name that is not a Bukkit
                // material.
                MiniMazePlan.LootStack stack = (MiniMazePlan.LootStack) intent.loot().get(slot);
                slots.add(new GeneratedInventorySlot.DirectItem(slot,
                        new ItemStack(Material.valueOf(stack.materialName()),
                                stack.amount())));
            }
            GeneratedBlockStateQueue.queueContainer(
                    intent.operationId(), intent.target(), slots);
        }
    }

    private record LimitedRegionAccess(LimitedRegion region)
            implements MiniMazeMaterializer.RegionAccess {
        @Override
        public boolean isInRegion(int x, int y, int z) {
            return region.isInRegion(x, y, z);
        }

        @Override
        public MiniMazeMaterializer.ExistingBlock getBlock(int x, int y, int z) {
            // The checks run in order, so the first match decides the category: plain AIR, other
            // air, water or lava, natural moon terrain, maze materials, and finally foreign. Every
            // non-AIR category carries the material name.
            Material material = region.getType(x, y, z);
            if (material == Material.AIR) {
                return MiniMazeMaterializer.ExistingBlock.air();
            }
            if (material.isAir()) {
                return MiniMazeMaterializer.ExistingBlock.otherAir(
                        material.name());
            }
            if (material == Material.WATER || material == Material.LAVA) {
                return MiniMazeMaterializer.ExistingBlock.liquid(
                        material.name());
            }
            if (isNaturalMoonTerrain(material)) {
                return MiniMazeMaterializer.ExistingBlock.natural(
                        material.name());
            }
            if (isMazeMaterial(material)) {
                return MiniMazeMaterializer.ExistingBlock.feature(
                        material.name());
            }
            return MiniMazeMaterializer.ExistingBlock.foreign(
                    material.name());
        }

        @Override
        public void setBlock(
                int x, int y, int z, MiniMazePlan.BlockMaterial material) {
            // Plan materials are matched to Bukkit by constant name, so each plan name must also
            // exist as a Bukkit Material, or valueOf throws.
            region.setType(x, y, z, Material.valueOf(material.name()));
        }

        /**
         * Lime stained glass counts as natural terrain here, so a maze treats it like stone rather
         * than as a foreign block.
         */
        private static boolean isNaturalMoonTerrain(Material material) {
            return switch (material) {
                case BEDROCK, STONE, COBBLESTONE, TUFF, WHITE_CONCRETE,
                        WHITE_CONCRETE_POWDER, TUFF_BRICKS, COPPER_BLOCK,
                        OXIDIZED_COPPER, DIAMOND_ORE, IRON_ORE,
                        GOLD_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE,
                        RAW_COPPER_BLOCK, LIME_STAINED_GLASS,
                        GREEN_STAINED_GLASS, GLOWSTONE -> true;
                default -> false;
            };
        }

        /**
         * These are the materials classed as the maze's own feature blocks, including chests.
         */
        private static boolean isMazeMaterial(Material material) {
            return switch (material) {
                case LIGHT_GRAY_CONCRETE, YELLOW_CONCRETE,
                        GREEN_CONCRETE, CHEST -> true;
                default -> false;
            };
        }
    }
}
