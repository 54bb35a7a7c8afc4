/*
 * Generates Nether huts either during chunk population or on demand in a loaded world, feeding
 * NetherHutMaterializer through region-access adapters and a sink that queues chest contents.
 * During population with a reservation catalog, the hut's candidate reservation must exist and be
 * accepted by that catalog before DurablePopulation.capture runs the materializer on the staged
 * region. generateManual instead forces a candidate near a target block and lets the materializer
 * read and write the live world across the chunks the hut can span. Both paths share one lazily
 * built loot catalogue, and both pack loot manifests into inventory slots the same way.
 */
package com.talvalor.FastSurvival.NetherStructures;

import com.talvalor.FastSurvival.Bows.BowRecipeGenerator;
import com.talvalor.FastSurvival.Bows.BowUtils;
import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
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
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.jetbrains.annotations.NotNull;

public class NetherHutPopulator extends BlockPopulator {
    private final GenerationReservations.Catalog reservations;

    /**
     * The claimed area is a single rectangle taken from the candidate's readBounds and keeps the
     * candidate's own priority. The instance is tagged with 1 and "structure". The outer rectangle
     * and the factory together form the source that DurablePopulation.capture receives.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(GenerationReservations.Feature.NETHER_HUT,
                new GenerationReservations.Rectangle(-8, -12, 23, 27),
                (seed, chunkX, chunkZ) -> NetherHutPlan.candidate(seed, chunkX, chunkZ).map(candidate -> {
                    NetherHutPlan.HorizontalBounds bounds = candidate.readBounds();
                    return new GenerationReservations.Reservation(new GenerationReservations.Instance(
                            GenerationReservations.Feature.NETHER_HUT, 1, chunkX, chunkZ, "structure"),
                            candidate.priority(), List.of(new GenerationReservations.Rectangle(
                                    bounds.minimumX(), bounds.minimumZ(), bounds.maximumX(), bounds.maximumZ())));
                }));
    }

    /**
     * With no catalog, populate skips the acceptance check and every chunk goes straight to
     * capture.
     */
    public NetherHutPopulator() { this(null); }

    public NetherHutPopulator(GenerationReservations.Catalog reservations) {
        this.reservations = reservations;
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random suppliedRandom, int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        if (reservations != null) {
            // The factory is called directly so the same candidate can be checked against the
            // catalog before any staging happens.
            Optional<GenerationReservations.Reservation> candidate =
                    reservationSource().factory().candidate(worldInfo.getSeed(), chunkX, chunkZ);
            // Returns without generating when this chunk has no hut candidate or another feature's
            // reservation wins.
            if (candidate.isEmpty() || !reservations.acceptsOtherFeatures(worldInfo.getSeed(), candidate.get()))
                return;
        }
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion, reservationSource(),
                staged -> populateStaged(worldInfo, suppliedRandom, chunkX, chunkZ, staged));
    }

    private void populateStaged(@NotNull WorldInfo worldInfo, @NotNull Random suppliedRandom,
                                int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        NetherHutMaterializer.populate(worldInfo.getSeed(), worldInfo.getUID(), worldInfo.getName(),
                worldInfo.getMinHeight(), worldInfo.getMaxHeight(), chunkX, chunkZ, false,
                new LimitedRegionAccess(limitedRegion), new GeneratedQueueIntentSink(), liveCatalogue());
    }

    public static boolean generateManual(World world, int targetX, int targetZ) {
        Objects.requireNonNull(world, "world");
        // An arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1, not
        // 0.
        int chunkX = targetX >> 4, chunkZ = targetZ >> 4;
        var candidateResult = NetherHutPlan.forcedCandidate(world.getSeed(), chunkX, chunkZ);
        if (candidateResult.isEmpty()) return false;
        NetherHutPlan.Candidate candidate = candidateResult.get();
        // The region covers every chunk within 12 blocks of the hut centre. Example: centre X 100
        // gives (88 >> 4) = 5 to (112 >> 4) = 7, so chunks 5 through 7.
        int sourceMinX = (candidate.centerX() - 12) >> 4;
        int sourceMaxX = (candidate.centerX() + 12) >> 4;
        int sourceMinZ = (candidate.centerZ() - 12) >> 4;
        int sourceMaxZ = (candidate.centerZ() + 12) >> 4;
        return NetherHutMaterializer.populate(world.getSeed(), world.getUID(), world.getName(),
                world.getMinHeight(), world.getMaxHeight(), chunkX, chunkZ, true,
                new LiveWorldAccess(world, sourceMinX, sourceMaxX, sourceMinZ, sourceMaxZ),
                new GeneratedQueueIntentSink(), liveCatalogue());
    }

    /**
     * Built once, on first use, from the potion count, the names of all bow types and the
     * special-item catalogue.
     */
    private static final class LiveCatalogue {
        private static final NetherHutLootPlan.Catalogue INSTANCE =
                new NetherHutLootPlan.Catalogue(PotionType.values().length, Arrays.stream(BowUtils.BowType.values()).map(Enum::name).toList(),
                        SpecialItemsUtils.getCatalogue());
    }

    public static NetherHutLootPlan.Catalogue liveCatalogue() { return LiveCatalogue.INSTANCE; }

    public static final class GeneratedQueueIntentSink implements NetherHutMaterializer.StateIntentSink {
        @Override public boolean isAcceptingIntents() { return GeneratedBlockStateQueue.isAccepting(); }
        @Override public void queueContainer(NetherHutMaterializer.ContainerIntent intent) {
            GeneratedBlockStateQueue.queueContainer(intent.operationId(), intent.target(), packedSlots(intent.manifest()));
        }
        /**
         * Runs the same conversion and packing and discards the result, so an unsupported entry or
         * a packing failure throws before anything is queued.
         */
        @Override public void preflightContainer(NetherHutLootPlan.Manifest manifest) {
            packedSlots(manifest);
        }

        private static List<GeneratedInventorySlot> packedSlots(NetherHutLootPlan.Manifest manifest) {
            List<GeneratedInventorySlot> slots = new ArrayList<>();
            for (NetherHutLootPlan.SlottedLoot slotted : manifest.slots()) {
                NetherHutLootPlan.LootEntry entry = slotted.entry();
                if (entry instanceof NetherHutLootPlan.SpecialItemChoice special) slots.add(new GeneratedInventorySlot.DeferredSpecialItem(slotted.slot(), special.classId(), special.tier()));
                else slots.add(new GeneratedInventorySlot.DirectItem(slotted.slot(), toItemStack(entry)));
            }
            // Packs the converted slots into a 27-slot layout.
            return GeneratedInventoryPacking.pack(slots, 27);
        }
        private static ItemStack toItemStack(NetherHutLootPlan.LootEntry entry) {
            if (entry instanceof NetherHutLootPlan.MaterialStack material)
                return new ItemStack(Material.valueOf(material.material()), material.amount());
            if (entry instanceof NetherHutLootPlan.RandomBow bow)
                return BowRecipeGenerator.getBow(BowUtils.BowType.valueOf(bow.bowType()));
            if (entry instanceof NetherHutLootPlan.RandomPotion potion) {
                ItemStack stack = new ItemStack(potion.splash() ? Material.SPLASH_POTION : Material.POTION);
                PotionMeta meta = (PotionMeta) stack.getItemMeta();
                // potionTypeIndex indexes PotionType.values(), whose length is the potion count
                // the catalogue was built with.
                meta.setBasePotionType(PotionType.values()[potion.potionTypeIndex()]);
                stack.setItemMeta(meta);
                return stack;
            }
            throw new IllegalArgumentException("Unsupported Nether Hut loot entry: " + entry);
        }
    }

    private record LimitedRegionAccess(LimitedRegion region) implements NetherHutMaterializer.RegionAccess {
        @Override public boolean isInRegion(int x, int y, int z) { return region.isInRegion(x, y, z); }
        @Override public boolean isNetherBiome(int x, int y, int z) { return BiomeUtils.isNetherBiome(region.getBiome(x, y, z)); }
        @Override public NetherHutMaterializer.ExistingBlock getBlock(int x, int y, int z) {
            return existingBlock(region.getType(x, y, z));
        }
        @Override public void setBlock(int x, int y, int z, String materialName) {
            region.setType(x, y, z, Material.valueOf(materialName));
        }
    }

    private record LiveWorldAccess(World world, int minimumChunkX, int maximumChunkX, int minimumChunkZ, int maximumChunkZ)
            implements NetherHutMaterializer.RegionAccess {
        @Override public boolean isInRegion(int x, int y, int z) {
            // Chunk bounds are inclusive on both ends, while Y follows the world's range: the
            // minimum is included and the maximum is excluded.
            int chunkX = x >> 4, chunkZ = z >> 4;
            return chunkX >= minimumChunkX && chunkX <= maximumChunkX && chunkZ >= minimumChunkZ
                    && chunkZ <= maximumChunkZ && y >= world.getMinHeight() && y < world.getMaxHeight();
        }
        @Override public boolean isNetherBiome(int x, int y, int z) {
            return BiomeUtils.isNetherBiome(world.getBiome(x, y, z));
        }
        @Override public NetherHutMaterializer.ExistingBlock getBlock(int x, int y, int z) {
            return existingBlock(world.getBlockAt(x, y, z).getType());
        }
        @Override public void setBlock(int x, int y, int z, String materialName) {
            world.getBlockAt(x, y, z).setType(Material.valueOf(materialName));
        }
    }

    /**
     * The order of checks decides the class. Plain AIR is air. Other air variants, such as cave
     * air, count as other, not air. Water and lava are tested before isSolid, so they are always
     * reported as liquid. Example: CAVE_AIR passes the isAir check and comes back as other with
     * its name.
     */
    private static NetherHutMaterializer.ExistingBlock existingBlock(Material material) {
        if (material == Material.AIR) return NetherHutMaterializer.ExistingBlock.air();
        if (material.isAir()) return NetherHutMaterializer.ExistingBlock.other(material.name());
        if (material == Material.WATER || material == Material.LAVA)
            return NetherHutMaterializer.ExistingBlock.liquid(material.name());
        if (material.isSolid()) return NetherHutMaterializer.ExistingBlock.solid(material.name());
        return NetherHutMaterializer.ExistingBlock.other(material.name());
    }
}
