/*
 * Connects Bukkit world generation to the engine-neutral GraveyardMaterializer. During chunk
 * generation, populate hands the region to DurablePopulation.capture along with the graveyard
 * reservation source. The region that capture supplies is wrapped in LimitedRegionAccess and
 * passed to the materializer with the reservation catalog, an intent sink and the shared loot
 * catalogue. The World/Chunk overload calls the same materializer directly against the live world,
 * passing true where the generation path passes false. Both region adapters turn Materials into
 * ObservedBlock records, turn placement names back into Materials, and get biome data through
 * biomeProfile.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemsUtils;
import com.talvalor.FastSurvival.Utils.BiomeUtils;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedInventorySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Chunk;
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

public class GraveyardPopulator extends BlockPopulator {

    /**
     * Catalog handed to every materializer call; the constructor guarantees it is non-null.
     */
    private final GenerationReservations.Catalog reservations;

    /**
     * Falls back to the catalog that GraveyardPlan.standaloneCatalog builds.
     */
    public GraveyardPopulator() {
        this(GraveyardPlan.standaloneCatalog());
    }

    public GraveyardPopulator(GenerationReservations.Catalog reservations) {
        this.reservations = Objects.requireNonNull(reservations, "reservations");
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random suppliedRandom,
            int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        // The lambda sends whatever region capture supplies into populateStaged, so writes go to
        // that staged region rather than to the caller's limitedRegion directly.
        DurablePopulation.capture(
                worldInfo, chunkX, chunkZ, limitedRegion,
                GraveyardPlan.reservationSource(),
                staged -> populateStaged(
                        worldInfo, suppliedRandom, chunkX, chunkZ, staged));
    }

    private void populateStaged(@NotNull WorldInfo worldInfo,
                                @NotNull Random suppliedRandom,
                                int chunkX,
                                int chunkZ,
                                @NotNull LimitedRegion limitedRegion) {
        // A fresh sink is built per call; it holds no state and only forwards to the static
        // GeneratedBlockStateQueue.
        GraveyardMaterializer.populate(worldInfo.getSeed(), worldInfo.getUID(), worldInfo.getName(),
                worldInfo.getMinHeight(), worldInfo.getMaxHeight(), chunkX, chunkZ, false,
                reservations, new LimitedRegionAccess(limitedRegion), new GeneratedQueueIntentSink(), liveCatalogue());
    }

    /**
     * Skips DurablePopulation and adapts the World itself, using the chunk's coordinates as the
     * chunk position.
     */
    public void populate(@NotNull World world, @NotNull Random suppliedRandom,
                         @NotNull Chunk source) {
        GraveyardMaterializer.populate(world.getSeed(), world.getUID(), world.getName(),
                world.getMinHeight(), world.getMaxHeight(), source.getX(), source.getZ(), true,
                reservations, new WorldRegionAccess(world), new GeneratedQueueIntentSink(), liveCatalogue());
    }

    /**
     * Folds a biome into its key string plus seven flags; for example Biome.SWAMP gives key
     * "swamp" with the swamp flag true and the mangrove flag false.
     */
    public static GraveyardPlan.BiomeProfile biomeProfile(Biome biome) {
        return new GraveyardPlan.BiomeProfile(biome.getKey().getKey(),
                BiomeUtils.isSuitableForGraveyard(biome), biome == Biome.DARK_FOREST,
                biome == Biome.SOUL_SAND_VALLEY, BiomeUtils.COLD_BIOMES.contains(biome),
                BiomeUtils.DRY_BIOMES.contains(biome), biome == Biome.SWAMP,
                biome == Biome.MANGROVE_SWAMP);
    }

    /**
     * Holder class, so INSTANCE is built on the first liveCatalogue call rather than when
     * GraveyardPopulator loads; it records PotionType.values().length, which bounds the indexes
     * toItemStack later uses.
     */
    private static final class LiveCatalogue {
        private static final GraveyardLootPlan.Catalogue INSTANCE =
                new GraveyardLootPlan.Catalogue(PotionType.values().length,
                        SpecialItemsUtils.getCatalogue());
    }

    public static GraveyardLootPlan.Catalogue liveCatalogue() {
        return LiveCatalogue.INSTANCE;
    }

    /**
     * Turns materializer intents into queued block-state work; containers keep the manifest's slot
     * numbers unchanged, with no packing.
     */
    public static final class GeneratedQueueIntentSink implements GraveyardMaterializer.StateIntentSink {
        @Override
        public boolean isAcceptingIntents() {
            return GeneratedBlockStateQueue.isAccepting();
        }

        @Override
        public void queueContainer(GraveyardMaterializer.ContainerIntent intent) {
            List<GeneratedInventorySlot> slots = new ArrayList<>();
            for (GraveyardLootPlan.SlottedLoot slotted : intent.manifest().slots()) {
                GraveyardLootPlan.LootEntry entry = slotted.entry();
                // Special items are queued as class id and tier only, while every other entry
                // becomes a concrete ItemStack now.
                if (entry instanceof GraveyardLootPlan.SpecialItemChoice special) {
                    slots.add(new GeneratedInventorySlot.DeferredSpecialItem(
                            slotted.slot(), special.classId(), special.tier()));
                    continue;
                }
                slots.add(new GeneratedInventorySlot.DirectItem(
                        slotted.slot(), toItemStack(entry)));
            }
            GeneratedBlockStateQueue.queueContainer(intent.operationId(),
                    intent.target(), slots);
        }

        @Override
        public void queueSpawner(GraveyardMaterializer.SpawnerIntent intent) {
            // EntityType.valueOf throws IllegalArgumentException if the name matches no constant.
            GeneratedBlockStateQueue.queueSpawner(intent.operationId(), intent.target(),
                    EntityType.valueOf(intent.entityTypeName()));
        }
    }

    /**
     * Handles three entry kinds. Material.valueOf throws on an unknown name, and the potion index
     * selects from PotionType.values() in declaration order, so index 0 is the first declared
     * type. Any other entry kind, including SpecialItemChoice, ends in the exception.
     */
    static ItemStack toItemStack(GraveyardLootPlan.LootEntry entry) {
        if (entry instanceof GraveyardLootPlan.MaterialStack material) {
            return new ItemStack(Material.valueOf(material.material()),
                    material.amount());
        }
        if (entry instanceof GraveyardLootPlan.NamedMaterialStack named) {
            ItemStack stack = new ItemStack(Material.valueOf(named.material()),
                    named.amount());
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(named.displayName());
            stack.setItemMeta(meta);
            return stack;
        }
        if (entry instanceof GraveyardLootPlan.RandomPotion potion) {
            ItemStack stack = new ItemStack(potion.splash()
                    ? Material.SPLASH_POTION : Material.POTION);
            PotionMeta meta = (PotionMeta) stack.getItemMeta();
            meta.setBasePotionType(PotionType.values()[potion.potionTypeIndex()]);
            stack.setItemMeta(meta);
            return stack;
        }
        throw new IllegalArgumentException("Unsupported direct Graveyard loot: " + entry);
    }

    /**
     * Forwards every query and write straight to the LimitedRegion.
     */
    private record LimitedRegionAccess(LimitedRegion region)
            implements GraveyardMaterializer.RegionAccess {
        @Override public boolean isInRegion(int x, int y, int z) {
            return region.isInRegion(x, y, z);
        }

        @Override public int getHighestBlockYAt(int x, int z) {
            return region.getHighestBlockYAt(x, z);
        }

        @Override public GraveyardPlan.BiomeProfile getBiome(int x, int y, int z) {
            return biomeProfile(region.getBiome(x, y, z));
        }

        @Override public GraveyardPlan.ObservedBlock getBlock(int x, int y, int z) {
            return observed(region.getType(x, y, z));
        }

        @Override public void setBlock(int x, int y, int z,
                                        GraveyardPlan.Placement placement) {
            region.setType(x, y, z, Material.valueOf(placement.materialName()));
        }
    }

    /**
     * Adapter over the live world; isInRegion checks only y against the world's height range, so
     * every x and z is accepted.
     */
    private record WorldRegionAccess(World world)
            implements GraveyardMaterializer.RegionAccess {
        @Override public boolean isInRegion(int x, int y, int z) {
            // With min height -64 and max height 320, y = -64 is inside and y = 320 is outside.
            return y >= world.getMinHeight() && y < world.getMaxHeight();
        }

        /**
         * For a topmost block at y = 70 this returns 71.
         */
        @Override public int getHighestBlockYAt(int x, int z) {
            // The plan wants the first free y, as BalloonWorldRegionAccess gives it.
            return world.getHighestBlockYAt(x, z) + 1;
        }

        @Override public GraveyardPlan.BiomeProfile getBiome(int x, int y, int z) {
            return biomeProfile(world.getBiome(x, y, z));
        }

        @Override public GraveyardPlan.ObservedBlock getBlock(int x, int y, int z) {
            return observed(world.getBlockAt(x, y, z).getType());
        }

        @Override public void setBlock(int x, int y, int z,
                                        GraveyardPlan.Placement placement) {
            world.getBlockAt(x, y, z).setType(
                    Material.valueOf(placement.materialName()));
        }
    }

    /**
     * The air check runs first, so any air variant reports as air with the other two flags false.
     * Otherwise the solid flag comes from isSolid, and only water and lava count as liquid.
     */
    private static GraveyardPlan.ObservedBlock observed(Material material) {
        if (material.isAir()) {
            return new GraveyardPlan.ObservedBlock(material.name(), true, false, false);
        }
        return new GraveyardPlan.ObservedBlock(material.name(), false,
                material.isSolid(), material == Material.WATER || material == Material.LAVA);
    }


}
