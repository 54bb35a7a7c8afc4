/*
 * Places hot air balloons through the engine-neutral BalloonMaterializer. During chunk generation,
 * populate first asks the balloon reservation factory for this chunk's candidate. When a catalog
 * is set, it stops if there is no candidate or the catalog rejects it; otherwise it goes through
 * DurablePopulation.capture into the materializer. generateManualResult forces a balloon near a
 * block position in a live world. It first asks BalloonPlan for a conflicting winner, then
 * materializes through a world access bounded to the chunks the structure spans. The intent sink
 * packs loot into 27 slots before queueing, and the loot catalogue is built once on first use.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.Bows.BowRecipeGenerator;
import com.talvalor.FastSurvival.Bows.BowUtils;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonUtils;
import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Recall.RecallUtils;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemsUtils;
import com.talvalor.FastSurvival.Utils.BiomeUtils;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedInventoryPacking;
import com.talvalor.FastSurvival.Utils.GeneratedInventorySlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.jetbrains.annotations.NotNull;

public class HotAirBalloonPopulator extends BlockPopulator {

    private final GenerationReservations.Catalog reservations;

    /**
     * The factory maps each BalloonPlan candidate to a reservation. Each horizontal footprint
     * point becomes a rectangle with equal min and max, so point (100, 40) becomes Rectangle(100,
     * 40, 100, 40). The priority comes from the candidate.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(GenerationReservations.Feature.HOT_AIR_BALLOON, new GenerationReservations.Rectangle(-6, -6, 21, 21), (seed, chunkX, chunkZ) -> BalloonPlan.candidate(seed, chunkX, chunkZ).map(candidate -> {
            List<GenerationReservations.Rectangle> footprint = BalloonPlan.horizontalFootprint(candidate).stream().map(point -> new GenerationReservations.Rectangle(point.x(), point.z(), point.x(), point.z())).toList();
            return new GenerationReservations.Reservation(new GenerationReservations.Instance(GenerationReservations.Feature.HOT_AIR_BALLOON, 1, chunkX, chunkZ, "structure"), candidate.priority(), footprint);
        }));
    }

    /**
     * A null catalog makes populate skip the reservation check.
     */
    public HotAirBalloonPopulator() {
        this(null);
    }

    public HotAirBalloonPopulator(GenerationReservations.Catalog reservations) {
        this.reservations = reservations;
    }

    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random suppliedRandom,
                         int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        if (reservations != null) {
            // Recomputes the candidate from the seed and chunk with the same factory that the
            // source handed to capture, then lets the catalog decide whether this balloon may
            // coexist with other features.
            Optional<GenerationReservations.Reservation> candidate = reservationSource()
                    .factory()
                    .candidate(worldInfo.getSeed(), chunkX, chunkZ);
            if (candidate.isEmpty() || !reservations.acceptsOtherFeatures(
                    worldInfo.getSeed(), candidate.get())) {
                return;
            }
        }

        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion,
                reservationSource(),
                staged -> populateStaged(worldInfo, suppliedRandom, chunkX, chunkZ,
                        staged));
    }

    private void populateStaged(@NotNull WorldInfo worldInfo,
                                @NotNull Random suppliedRandom,
                                int chunkX,
                                int chunkZ,
                                @NotNull LimitedRegion limitedRegion) {
        BalloonMaterializer.populate(worldInfo.getSeed(), worldInfo.getUID(),
                worldInfo.getName(), worldInfo.getMinHeight(), worldInfo.getMaxHeight(),
                chunkX, chunkZ, false, new LimitedRegionAccess(limitedRegion),
                new GeneratedQueueIntentSink(),
                createLiveCatalogue());
    }

    /**
     * Outcome of a manual placement; SuppressedByArbitration carries the chunk of the candidate
     * that won.
     */
    public sealed interface ManualGenerationResult permits
            ManualGenerationResult.Success,
            ManualGenerationResult.SuppressedByArbitration,
            ManualGenerationResult.Failed {
        record Success() implements ManualGenerationResult {}
        record SuppressedByArbitration(int winningChunkX, int winningChunkZ)
                implements ManualGenerationResult {}
        record Failed() implements ManualGenerationResult {}
    }

    public static ManualGenerationResult generateManualResult(
            World world, int targetX, int targetZ) {
        Objects.requireNonNull(world, "world");
        // An arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x =
        // 31 to chunk 1.
        int chunkX = targetX >> 4;
        int chunkZ = targetZ >> 4;
        BalloonPlan.Candidate candidate = BalloonPlan.forcedCandidate(
                world.getSeed(), chunkX, chunkZ);
        // If another candidate wins the overlap, nothing is placed and the winner's owner chunk is
        // reported.
        Optional<BalloonPlan.Candidate> winner = BalloonPlan.conflictingWinner(
                world.getSeed(), candidate);
        if (winner.isPresent()) {
            return new ManualGenerationResult.SuppressedByArbitration(
                    winner.get().ownerChunkX(), winner.get().ownerChunkZ());
        }

        // The bounds cover the centre ±6 blocks; a centre x of 20 gives (14 >> 4) = 0 and (26 >>
        // 4) = 1, so chunks 0 to 1.
        int minChunkX = (candidate.centerX() - 6) >> 4;
        int maxChunkX = (candidate.centerX() + 6) >> 4;
        int minChunkZ = (candidate.centerZ() - 6) >> 4;
        int maxChunkZ = (candidate.centerZ() + 6) >> 4;
        boolean generated = BalloonMaterializer.populate(
                world.getSeed(), world.getUID(), world.getName(),
                world.getMinHeight(), world.getMaxHeight(), chunkX, chunkZ, true,
                new BalloonWorldRegionAccess(world, minChunkX, maxChunkX,
                        minChunkZ, maxChunkZ),
                new GeneratedQueueIntentSink(), createLiveCatalogue());
        // The materializer's own boolean decides between Success and Failed.
        return generated ? new ManualGenerationResult.Success()
                : new ManualGenerationResult.Failed();
    }

    /**
     * Returns true only for Success; both suppression and failure yield false.
     */
    public static boolean generateManual(World world, int targetX, int targetZ) {
        return generateManualResult(world, targetX, targetZ)
                instanceof ManualGenerationResult.Success;
    }



    /**
     * Folds a biome into nine membership flags drawn from the BiomeUtils sets and single-biome
     * comparisons.
     */
    public static BalloonPlan.BiomeMembership biomeMembership(Biome biome) {
        return new BalloonPlan.BiomeMembership(BiomeUtils.OPEN_BIOMES.contains(biome),
                BiomeUtils.MOUNTAIN_BIOMES.contains(biome), biome == Biome.BEACH,
                biome == Biome.STONY_SHORE, BiomeUtils.COLD_BIOMES.contains(biome),
                BiomeUtils.DRY_BIOMES.contains(biome),
                BiomeUtils.JUNGLE_BIOMES.contains(biome), biome == Biome.CHERRY_GROVE,
                biome == Biome.MUSHROOM_FIELDS);
    }

    /**
     * Holder class, so the catalogue is built on the first createLiveCatalogue call and then
     * shared.
     */
    private static final class LiveCatalogue {
        private static final BalloonLootPlan.Catalogue INSTANCE =
                buildLiveCatalogue();
    }

    public static BalloonLootPlan.Catalogue createLiveCatalogue() {
        return LiveCatalogue.INSTANCE;
    }

    /**
     * Bow type names are listed in enum declaration order; a RandomBow entry's name is turned back
     * into the enum by valueOf in toItemStack.
     */
    private static BalloonLootPlan.Catalogue buildLiveCatalogue() {
        List<String> bowTypes = Arrays.stream(BowUtils.BowType.values())
                .map(Enum::name).toList();
        return new BalloonLootPlan.Catalogue(PotionType.values().length, bowTypes,
                SpecialItemsUtils.getCatalogue());
    }

    public static class GeneratedQueueIntentSink implements BalloonMaterializer.StateIntentSink {
        @Override public boolean isAcceptingIntents() {
            return GeneratedBlockStateQueue.isAccepting();
        }

        @Override public void queueContainer(BalloonMaterializer.ContainerIntent intent) {
            GeneratedBlockStateQueue.queueContainer(intent.operationId(),
                    intent.target(), packedSlots(intent.manifest()));
        }

        /**
         * Runs the same conversion and packing as queueContainer but discards the result, so any
         * exception they throw is raised before anything is queued.
         */
        @Override public void preflightContainer(BalloonLootPlan.Manifest manifest) {
            packedSlots(manifest);
        }

        private static List<GeneratedInventorySlot> packedSlots(
                BalloonLootPlan.Manifest manifest) {
            List<GeneratedInventorySlot> slots = new ArrayList<>();
            for (BalloonLootPlan.SlottedLoot slotted : manifest.slots()) {
                BalloonLootPlan.LootEntry entry = slotted.entry();
                // Special items stay deferred as class id and tier; all other entries are
                // converted to ItemStacks here.
                if (entry instanceof BalloonLootPlan.SpecialItemChoice special) {
                    slots.add(new GeneratedInventorySlot.DeferredSpecialItem(
                            slotted.slot(), special.classId(), special.tier()));
                    continue;
                }
                ItemStack stack = toItemStack(entry);
                slots.add(new GeneratedInventorySlot.DirectItem(slotted.slot(), stack));
            }
            // Unlike the graveyard sink, the slots are passed through GeneratedInventoryPacking
            // with a capacity of 27.
            return GeneratedInventoryPacking.pack(slots, 27);
        }

        @Override public void queueSpawner(BalloonMaterializer.SpawnerIntent intent) {
            EntityType entityType = EntityType.valueOf(intent.entityTypeName());
            GeneratedBlockStateQueue.queueSpawner(intent.operationId(),
                    intent.target(), entityType);
        }

        /**
         * Handles six entry kinds. Material, bow and potion lookups throw if the stored name or
         * index matches nothing, and any other kind ends in the exception. SpecialItemChoice never
         * reaches this method because packedSlots handles it first.
         */
        private static ItemStack toItemStack(BalloonLootPlan.LootEntry entry) {
            if (entry instanceof BalloonLootPlan.MaterialStack ms) {
                return new ItemStack(Material.valueOf(ms.material()), ms.amount());
            }
            if (entry instanceof BalloonLootPlan.NamedMaterialStack nms) {
                ItemStack stack = new ItemStack(Material.valueOf(nms.material()), nms.amount());
                ItemMeta meta = stack.getItemMeta();
                meta.setDisplayName(nms.displayName());
                stack.setItemMeta(meta);
                return stack;
            }
            if (entry instanceof BalloonLootPlan.RecallItem) {
                return RecallUtils.getRecallItem(null);
            }
            if (entry instanceof BalloonLootPlan.MoonPortalGuide) {
                return MoonUtils.getMoonPortalGuide();
            }
            if (entry instanceof BalloonLootPlan.RandomBow rb) {
                return BowRecipeGenerator.getBow(BowUtils.BowType.valueOf(rb.bowType()));
            }
            if (entry instanceof BalloonLootPlan.RandomPotion rp) {
                ItemStack stack = new ItemStack(rp.splash() ? Material.SPLASH_POTION : Material.POTION);
                PotionMeta meta = (PotionMeta) stack.getItemMeta();
                // The index selects from PotionType.values() in declaration order, whose length
                // the catalogue recorded.
                meta.setBasePotionType(PotionType.values()[rp.potionTypeIndex()]);
                stack.setItemMeta(meta);
                return stack;
            }
            throw new IllegalArgumentException("Unsupported loot entry: " + entry);
        }
    }

    /**
     * Forwards to the LimitedRegion and classifies blocks into the materializer's ExistingBlock
     * kinds.
     */
    private record LimitedRegionAccess(LimitedRegion region) implements BalloonMaterializer.RegionAccess {
        @Override public boolean isInRegion(int x, int y, int z) {
            return region.isInRegion(x, y, z);
        }

        @Override public int getHighestBlockYAt(int x, int z) {
            return region.getHighestBlockYAt(x, z);
        }

        @Override public BalloonPlan.BiomeMembership getBiomeMembership(int x, int y, int z) {
            return biomeMembership(region.getBiome(x, y, z));
        }

        @Override public BalloonMaterializer.ExistingBlock getBlock(int x, int y, int z) {
            Material material = region.getType(x, y, z);
            // Order matters: plain AIR is tested before isAir, so other air variants fall to
            // otherAir, and water and lava are tested before isSolid.
            if (material == Material.AIR) {
                return BalloonMaterializer.ExistingBlock.air();
            }
            if (material.isAir()) {
                return BalloonMaterializer.ExistingBlock.otherAir(material.name());
            }
            if (material == Material.WATER || material == Material.LAVA) {
                return BalloonMaterializer.ExistingBlock.liquid(material.name());
            }
            if (material.isSolid()) {
                return BalloonMaterializer.ExistingBlock.solid(material.name());
            }
            // Anything that is not air, liquid or solid, such as a plant, is reported by name
            // only.
            return BalloonMaterializer.ExistingBlock.other(material.name());
        }

        @Override public void setBlock(int x, int y, int z,
                                        BalloonPlan.Placement placement) {
            region.setType(x, y, z, Material.valueOf(placement.materialName()));
        }
    }


}
