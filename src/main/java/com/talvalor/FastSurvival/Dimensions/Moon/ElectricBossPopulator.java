/*
 * Places the electric boss tower in every chunk its footprint touches. populate asks
 * ElectricTowerPlan for a candidate owned by this chunk or any of its eight neighbours. submit
 * keeps a candidate only if the reservation catalog accepts it, measures the floor at the tower's
 * centre with the Moon terrain sampler, resolves the full plan and hands this chunk's slice to
 * TargetChunkMaterializer. The plan's chests, spawners and brewing stands travel with the slice as
 * serialized tile intents holding their packed inventories.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster.MegaThrusterMaterializer;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.GeneratedTileIntentCodec;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.SerializedTileIntent;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;
import com.talvalor.FastSurvival.NetherStructures.NetherHutPopulator;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;
import com.talvalor.FastSurvival.Utils.GeneratedInventoryPacking;
import com.talvalor.FastSurvival.Utils.GeneratedInventorySlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.jetbrains.annotations.NotNull;

/**
 * The electric tower: resolves ElectricTowerPlan for each owner whose tower reaches this chunk,
 * and submits this chunk's slice with its chests, spawners and brewing stands as tile intents.
 */
public final class ElectricBossPopulator extends BlockPopulator {
    /** A room's kind; the order decides every room draw. */
    public enum LevelType { ABYSS, BONUS, ICY, MAGIC, SILVERFISH, SKELETON, ZOMBIE, SPIDER }

    /**
     * Settles between features whose reservations overlap; a candidate it rejects places nothing.
     */
    private final GenerationReservations.Catalog catalog;
    /**
     * Used only to sample terrain columns from the seed, which needs no live world.
     */
    private final MoonChunkGenerator terrain = new MoonChunkGenerator();

    public ElectricBossPopulator(GenerationReservations.Catalog catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    /** The centre lies 1 to 14 blocks into its owner chunk and the walls reach 17 beyond it. */
    public static GenerationReservations.Source reservationSource() {
        // The bounds are relative to the owner chunk. A centre at offset 1 reaches 1 - 17 = -16,
        // and one at 14 reaches 14 + 17 = 31, exactly one chunk on each side, which is why
        // populate checks a 3 by 3 block of owners. It passes the same false flag as populate, so
        // both see the same candidates.
        return new GenerationReservations.Source(GenerationReservations.Feature.ELECTRIC_BOSS,
                new GenerationReservations.Rectangle(-16, -16, 31, 31),
                (seed, chunkX, chunkZ) -> ElectricTowerPlan.candidate(seed, chunkX, chunkZ, false)
                        .map(ElectricTowerPlan.Candidate::reservation));
    }

    @Override
    public void populate(@NotNull WorldInfo world, @NotNull Random random, int chunkX, int chunkZ,
                         @NotNull LimitedRegion region) {
        // Candidates come from the seed and the owner's coordinates passed as arguments, so every
        // chunk the tower reaches asks about the same owner.
        for (int ownerX = chunkX - 1; ownerX <= chunkX + 1; ownerX++) {
            for (int ownerZ = chunkZ - 1; ownerZ <= chunkZ + 1; ownerZ++) {
                ElectricTowerPlan.candidate(world.getSeed(), ownerX, ownerZ, false)
                        .ifPresent(candidate -> submit(world, chunkX, chunkZ, region, candidate));
            }
        }
    }

    private void submit(WorldInfo world, int chunkX, int chunkZ, LimitedRegion region, ElectricTowerPlan.Candidate candidate) {
        long seed = world.getSeed();
        if (!catalog.accepts(seed, candidate.reservation())) {
            return;
        }
        // The floor is the first air y at the tower's centre column with the energy grid included,
        // so the tower stands on top of any grid there.
        int floorY = terrain.sampleTerrainColumn(seed, candidate.x(), candidate.z(), world.getMinHeight(), world.getMaxHeight())
                .firstAirY();
        ElectricTowerPlan.Plan plan;
        try {
            // When resolve rejects the plan with IllegalArgumentException, the tower is skipped
            // for this chunk without an error.
            plan = ElectricTowerPlan.resolve(candidate, floorY, NetherHutPopulator.liveCatalogue());
        } catch (IllegalArgumentException rejected) {
            return;
        }
        TargetChunkMaterializer.submit(plan.blueprint(), world.getUID(), chunkX, chunkZ, world.getMinHeight(),
                world.getMaxHeight(), ElectricTowerPlan.MAX_SLICE, TargetChunkMaterializer.Region.of(region),
                (position, data) -> MegaThrusterMaterializer.natural(position, data, terrain, seed),
                tileIntents(plan, candidate, world.getUID(), world.getName()), GeneratedChunkSliceQueue::submit);
    }

    /** Each chest, spawner and brewing stand of the plan as a tile intent of the tower. */
    static List<SerializedTileIntent> tileIntents(ElectricTowerPlan.Plan plan, ElectricTowerPlan.Candidate candidate,
                                                  UUID world, String worldName) {
        List<SerializedTileIntent> intents = new ArrayList<>();
        for (ElectricTowerPlan.Tile tile : plan.tiles()) {
            GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(world, worldName, tile.position().x(),
                    tile.position().y(), tile.position().z(), tile.material());
            // The operation id is built from the world, the feature name, the plan version, the
            // owner chunk, the target and the tile's role.
            UUID operation = GeneratedBlockStateOperationId.forFeature(world, "electric-boss", ElectricTowerPlan.VERSION,
                    candidate.chunkX(), candidate.chunkZ(), target, tile.role());
            // Type SPAWNER gets a spawner payload, and BREWING packs into a brewing stand's 5
            // slots; any other type is treated as a 27-slot container.
            GeneratedBlockStateQueue.Payload payload = tile.type().equals("SPAWNER")
                    ? new GeneratedBlockStateQueue.SpawnerPayload(tile.spawnedType())
                    : new GeneratedBlockStateQueue.InventoryPayload(tile.type().equals("BREWING")
                    ? GeneratedBlockStateQueue.PayloadType.BREWING : GeneratedBlockStateQueue.PayloadType.CONTAINER,
                    GeneratedInventoryPacking.pack(slots(tile.slots()), tile.type().equals("BREWING") ? 5 : 27));
            intents.add(GeneratedTileIntentCodec.prepare(operation, target, payload));
        }
        return intents;
    }

    /**
     * The switch covers all three entry types the sealed interface permits, so it needs no
     * default.
     */
    private static List<GeneratedInventorySlot> slots(List<ElectricTowerLootPlan.Slot> slots) {
        List<GeneratedInventorySlot> result = new ArrayList<>();
        for (ElectricTowerLootPlan.Slot slot : slots) {
            switch (slot.entry()) {
                case ElectricTowerLootPlan.Special special ->
                        result.add(new GeneratedInventorySlot.DeferredSpecialItem(slot.slot(), special.classId(), special.tier()));
                case ElectricTowerLootPlan.Stack stack ->
                        result.add(new GeneratedInventorySlot.DirectItem(slot.slot(), new ItemStack(Material.valueOf(stack.material()), stack.amount())));
                case ElectricTowerLootPlan.Potion potion -> {
                    ItemStack item = new ItemStack(Material.POTION);
                    PotionMeta meta = (PotionMeta) item.getItemMeta();
                    // The index was drawn against the catalogue's potion type count and is used
                    // here as a PotionType ordinal, so both must follow the same order.
                    meta.setBasePotionType(PotionType.values()[potion.potionTypeIndex()]);
                    item.setItemMeta(meta);
                    result.add(new GeneratedInventorySlot.DirectItem(slot.slot(), item));
                }
            }
        }
        return result;
    }
}
