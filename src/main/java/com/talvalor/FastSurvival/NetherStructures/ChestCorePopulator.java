/*
 * Generates the Nether chest-core feature during world population by wrapping the Bukkit
 * LimitedRegion and the generated block-state queue behind the interfaces that
 * ChestCoreMaterializer consumes. populate hands the chunk to DurablePopulation.capture with the
 * same reservation source that reservationSource exposes. The staged region that capture passes
 * back goes to the materializer along with the reservation catalog and a shared loot catalogue.
 * Chest contents are never written here: QueueSink turns each loot manifest into inventory slots
 * and queues them, leaving special items deferred by class id and tier.
 */
package com.talvalor.FastSurvival.NetherStructures;

import com.talvalor.FastSurvival.Generation.DurablePopulation;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemsUtils;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedInventorySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.jetbrains.annotations.NotNull;

public class ChestCorePopulator extends BlockPopulator {
    private final GenerationReservations.Catalog reservations;

    public ChestCorePopulator() {
        // The default catalog holds only this feature's own reservation source and an empty second
        // list.
        this(new GenerationReservations.Catalog(java.util.List.of(reservationSource()), java.util.List.of()));
    }

    public ChestCorePopulator(GenerationReservations.Catalog reservations) {
        this.reservations = Objects.requireNonNull(reservations, "reservations");
    }

    /**
     * The factory asks ChestCorePlan for a candidate at the given seed and chunk and maps it to
     * its reservation, so it yields empty wherever ChestCorePlan has none.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(
                GenerationReservations.Feature.NETHER_CHEST_CORE,
                new GenerationReservations.Rectangle(-16, -24, 31, 39),
                (seed, chunkX, chunkZ) -> ChestCorePlan.candidate(seed, chunkX, chunkZ)
                        .map(ChestCorePlan::reservation));
    }

    /**
     * Works on a copy and reads live blocks, so the caller's location is unchanged and the world
     * must be loaded. It climbs in 40-block steps while Y is below 127 until it hits air, then
     * walks down at most 40 blocks looking for netherrack. Example: start at Y 30 in stone, step
     * to 70 (air), descend and find netherrack at 50, check 51 is air and return it. It returns
     * null when no air is found, no netherrack lies within 40 blocks below, or the block above the
     * netherrack is not air.
     */
    public static Location getFreeLocationAt(Location location) {
        Location currentLocation = location.clone();
        int loops = 0;

        while (currentLocation.getY() < 127) {
            if (currentLocation.getBlock().getType() == Material.AIR) {
                for (int i = 0; i < 40; i++) {
                    currentLocation.setY(currentLocation.getY() - 1);
                    if (currentLocation.getBlock().getType() == Material.NETHERRACK) {
                        currentLocation.setY(currentLocation.getY() + 1);
                        // The blocks passed on the way down were only checked for not being
                        // netherrack, so the block above may still be non-air.
                        if (currentLocation.getBlock().getType() != Material.AIR) return null;
                        else return currentLocation;
                    }
                }
                return null;
            }

            currentLocation.setY(currentLocation.getY() + 40);
        }
        return null;
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random suppliedRandom, int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        DurablePopulation.capture(worldInfo, chunkX, chunkZ, limitedRegion, reservationSource(),
                staged -> populateStaged(worldInfo, suppliedRandom, chunkX, chunkZ, staged));
    }

    private void populateStaged(@NotNull WorldInfo worldInfo, @NotNull Random suppliedRandom,
                                int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        // Passes false for the flag, whereas NetherHutPopulator's manual generation passes true.
        ChestCoreMaterializer.populate(worldInfo.getSeed(), worldInfo.getUID(), worldInfo.getName(),
                worldInfo.getMinHeight(), worldInfo.getMaxHeight(), chunkX, chunkZ, false,
                reservations, new LimitedRegionAccess(limitedRegion), new QueueSink(), liveCatalogue());
    }

    public static ChestCoreLootPlan.Catalogue liveCatalogue() {
        return LiveCatalogue.INSTANCE;
    }

    /**
     * The holder builds the catalogue once, on the first liveCatalogue call, and JVM class
     * initialisation makes that single build thread-safe. The potion count it records matches the
     * PotionType.values() indexing in toItemStack.
     */
    private static final class LiveCatalogue {
        private static final ChestCoreLootPlan.Catalogue INSTANCE =
                new ChestCoreLootPlan.Catalogue(PotionType.values().length, SpecialItemsUtils.getCatalogue());
    }

    private static final class QueueSink implements ChestCoreMaterializer.StateIntentSink {
        @Override
        public boolean isAcceptingIntents() {
            return GeneratedBlockStateQueue.isAccepting();
        }

        @Override
        public void queueContainer(ChestCoreMaterializer.ContainerIntent intent) {
            List<GeneratedInventorySlot> slots = new ArrayList<>();
            for (ChestCoreLootPlan.SlottedLoot slotted : intent.manifest().slots()) {
                ChestCoreLootPlan.LootEntry entry = slotted.entry();
                // Special items are not built at generation time; the queue receives only their
                // class id and tier.
                if (entry instanceof ChestCoreLootPlan.SpecialItemChoice special) {
                    slots.add(new GeneratedInventorySlot.DeferredSpecialItem(
                            slotted.slot(), special.classId(), special.tier()));
                } else {
                    slots.add(new GeneratedInventorySlot.DirectItem(slotted.slot(), toItemStack(entry)));
                }
            }
            GeneratedBlockStateQueue.queueContainer(intent.operationId(), intent.target(), slots);
        }

        private static ItemStack toItemStack(ChestCoreLootPlan.LootEntry entry) {
            if (entry instanceof ChestCoreLootPlan.MaterialStack stack) {
                // Material.valueOf throws IllegalArgumentException for a name that is not a
                // Material constant.
                return new ItemStack(Material.valueOf(stack.material()), stack.amount());
            }
            if (entry instanceof ChestCoreLootPlan.RandomPotion potion) {
                ItemStack itemStack = new ItemStack(potion.splash() ? Material.SPLASH_POTION : Material.POTION);
                PotionMeta meta = (PotionMeta) itemStack.getItemMeta();
                meta.setBasePotionType(PotionType.values()[potion.potionTypeIndex()]);
                itemStack.setItemMeta(meta);
                return itemStack;
            }
            // Any other entry kind aborts queueing of the whole container.
            throw new IllegalArgumentException("Unsupported Chest Core loot " + entry);
        }
    }

    private record LimitedRegionAccess(LimitedRegion region) implements ChestCoreMaterializer.RegionAccess {
        @Override
        public boolean isInRegion(int x, int y, int z) {
            return region.isInRegion(x, y, z);
        }

        @Override
        public ChestCoreMaterializer.ExistingBlock getBlock(int x, int y, int z) {
            Material material = region.getType(x, y, z);
            // Only plain AIR is reported as air; other air-like materials such as cave air are
            // passed on by name.
            return material == Material.AIR
                    ? ChestCoreMaterializer.ExistingBlock.air()
                    : ChestCoreMaterializer.ExistingBlock.material(material.name());
        }

        @Override
        public void setBlock(int x, int y, int z, String materialName) {
            region.setType(x, y, z, Material.valueOf(materialName));
        }
    }
}
