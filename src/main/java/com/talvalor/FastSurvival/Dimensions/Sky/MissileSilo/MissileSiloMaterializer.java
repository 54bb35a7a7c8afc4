/*
 * Turns silo candidates into block writes for one target chunk. populate finds the silo
 * reservations that overlap the chunk's 16 by 16 block area and rebuilds each candidate. For each
 * one, submit checks the caller's catalog, derives a base height from the terrain, resolves the
 * plan and hands its blueprint to TargetChunkMaterializer, with natural deciding which existing
 * blocks count as untouched. One activation is built for each submit and passed to activationSink
 * just before every slice that reaches sliceSink.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.Dimensions.Sky.SkyChunkGenerator;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedActivation;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSlice;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class MissileSiloMaterializer {
    /**
     * Block ids that count as natural where the terrain column is solid at that height.
     */
    private static final Set<String> SKY_TERRAIN = Set.of(
            "minecraft:snow_block", "minecraft:pale_oak_log", "minecraft:pale_moss_block",
            "minecraft:copper_grate", "minecraft:white_stained_glass",
            "minecraft:pale_oak_planks", "minecraft:sea_lantern");

    private MissileSiloMaterializer() {
    }

    public static GenerationReservations.Source reservationSource() {
        return MissileSiloPlan.reservationSource();
    }

    public static int populate(
            long worldSeed, UUID worldId, int minHeight, int maxHeight,
            int chunkX, int chunkZ, GenerationReservations.Catalog catalog, Terrain terrain,
            TargetChunkMaterializer.Region region,
            Consumer<GeneratedActivation> activationSink,
            BiConsumer<GeneratedChunkSlice, String> sliceSink) {
        // The rectangle is inclusive, so chunk 2 covers x 32..47. The exact arithmetic throws
        // ArithmeticException on overflow instead of wrapping.
        GenerationReservations.Rectangle target = new GenerationReservations.Rectangle(
                Math.multiplyExact(chunkX, 16), Math.multiplyExact(chunkZ, 16),
                Math.addExact(Math.multiplyExact(chunkX, 16), 15),
                Math.addExact(Math.multiplyExact(chunkZ, 16), 15));
        // This catalog holds only the silo source, so only silo reservations are found here; the
        // caller's catalog still decides acceptance in submit.
        GenerationReservations.Catalog owners = new GenerationReservations.Catalog(
                List.of(reservationSource()), List.of());
        int submitted = 0;
        for (GenerationReservations.Reservation reservation : owners.intersecting(
                worldSeed, target)) {
            MissileSiloPlan.Candidate candidate = MissileSiloPlan.candidate(worldSeed,
                    reservation.instance().ownerChunkX(),
                    reservation.instance().ownerChunkZ()).orElseThrow();
            if (submit(candidate, worldSeed, worldId, chunkX, chunkZ, minHeight, maxHeight,
                    catalog, terrain, region, activationSink, sliceSink)) {
                // Only successful submits are counted.
                submitted++;
            }
        }
        return submitted;
    }

    public static boolean submit(
            MissileSiloPlan.Candidate candidate, long worldSeed, UUID worldId,
            int chunkX, int chunkZ, int minHeight, int maxHeight,
            GenerationReservations.Catalog catalog, Terrain terrain,
            TargetChunkMaterializer.Region region,
            Consumer<GeneratedActivation> activationSink,
            BiConsumer<GeneratedChunkSlice, String> sliceSink) {
        // A candidate the catalog rejects returns false before any terrain is sampled.
        if (!catalog.accepts(worldSeed, candidate.reservation())) return false;
        Optional<MissileSiloPlan.Plan> resolved = plan(worldSeed, candidate,
                minHeight, maxHeight, terrain);
        if (resolved.isEmpty()) return false;
        MissileSiloPlan.Plan plan = resolved.get();
        GeneratedActivation activation = activation(worldId, plan);
        // The same 4096 appears in activation's slices call, and the proofs are built from that
        // slicing.
        return TargetChunkMaterializer.submit(plan.blueprint(), worldId,
                chunkX, chunkZ, minHeight, maxHeight, 4096, region,
                (position, data) -> natural(position, data, terrain),
                (slice, rejection) -> {
                    // The activation is pushed before the slice every time this callback fires.
                    activationSink.accept(activation);
                    sliceSink.accept(slice, rejection);
                });
    }

    public static Optional<MissileSiloPlan.Plan> plan(
            long worldSeed, MissileSiloPlan.Candidate candidate,
            int minHeight, int maxHeight, Terrain terrain) {
        // The base sits one block below the first air block at the center column: firstAirY 66
        // gives baseY 65. It must lie within 50..80 and leave 10 blocks below and 8 above inside
        // the world, so firstAirY 90 gives 89 and the method returns empty.
        int baseY = terrain.sample(candidate.centerX(), candidate.centerZ()).firstAirY() - 1;
        if (baseY < 50 || baseY > 80 || baseY - 10 < minHeight || baseY + 8 >= maxHeight) {
            return Optional.empty();
        }
        return Optional.of(MissileSiloPlan.resolve(worldSeed, candidate, baseY));
    }

    public static GeneratedActivation activation(UUID worldId, MissileSiloPlan.Plan plan) {
        // One geometry proof per chunk the blueprint is sliced into, each with an id derived from
        // the world, the instance and the chunk coordinates; the guard pairs the core position
        // with a redstone block.
        List<GeneratedActivation.GeometryProof> proofs = plan.blueprint()
                .slices(4096).keySet().stream()
                .map(chunk -> new GeneratedActivation.GeometryProof(
                        GeneratedChunkSlice.operationId(worldId, plan.blueprint().instanceId(),
                                chunk.x(), chunk.z()),
                        chunk.x(), chunk.z()))
                .toList();
        return GeneratedActivation.create(worldId, plan.blueprint().instanceId(), "silo-core",
                GeneratedActivation.Kind.MISSILE_SILO,
                plan.core(), proofs,
                List.of(new GeneratedActivation.Guard(plan.core(),
                        "minecraft:redstone_block")));
    }

    public static boolean natural(ChunkBlueprint.Position position, String blockData, Terrain terrain) {
        // Drops any block-state suffix: "minecraft:snow_block[x=1]" becomes
        // "minecraft:snow_block".
        String material = blockData.split("\\[", 2)[0];
        boolean occupied = terrain.sample(position.x(), position.z()).contains(position.y());
        // Where the terrain column is solid at this y, the block must be a sky terrain material;
        // otherwise it must be one of the three air kinds.
        return occupied
                ? SKY_TERRAIN.contains(material)
                : Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air").contains(material);
    }

    @FunctionalInterface
    public interface Terrain {
        SkyChunkGenerator.TerrainColumn sample(int x, int z);
    }
}
