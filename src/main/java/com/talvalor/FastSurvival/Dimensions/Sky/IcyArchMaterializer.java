/*
 * Writes accepted icy arches into one chunk, one slice per arch. populate rebuilds the icy arch
 * reservations that overlap the chunk and keeps those the supplied catalog accepts. For each one
 * it re-derives the candidate from its owner chunk and resolves it through IcyArchPlan. It then
 * pairs each planned block with the block currently at that spot. Every slice goes to the caller's
 * recorder together with a note on any block that is neither open air nor sky terrain.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSlice;
import com.talvalor.FastSurvival.Generation.GenerationReservations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Turns accepted icy arch reservations into per-chunk slices.
 */
public final class IcyArchMaterializer {
    private IcyArchMaterializer() {}

    /**
     * Resolves every accepted arch that reaches this chunk and passes its
     * slice to {@code writeRecorder}, together with the last foreign-block
     * reason found in it (or {@code null}). Returns the number of slices
     * passed on.
     */
    public static int populate(
            long worldSeed,
            java.util.UUID worldId,
            int minHeight,
            int maxHeight,
            int chunkX,
            int chunkZ,
            GenerationReservations.Catalog reservations,
            SkyChunkGenerator generator,
            RegionAccess region,
            java.util.function.BiConsumer<GeneratedChunkSlice, String> writeRecorder
    ) {
        // Block bounds of the chunk, inclusive on both ends: chunk (2, -1) covers x 32..47 and z
        // -16..-1. multiplyExact and addExact throw ArithmeticException instead of wrapping for
        // extreme chunk coordinates.
        GenerationReservations.Rectangle chunk = new GenerationReservations.Rectangle(
                Math.multiplyExact(chunkX, 16),
                Math.multiplyExact(chunkZ, 16),
                Math.addExact(Math.multiplyExact(chunkX, 16), 15),
                Math.addExact(Math.multiplyExact(chunkZ, 16), 15));
        // A catalog holding only the icy arch source, so the intersection query yields arch
        // reservations alone; the supplied catalog only decides which of them are accepted.
        GenerationReservations.Catalog regenerated = new GenerationReservations.Catalog(
                java.util.List.of(IcyArchPlan.reservationSource()), java.util.List.of());
        int recorded = 0;
        for (GenerationReservations.Reservation reservation
                : regenerated.intersecting(worldSeed, chunk)) {
            if (!reservations.accepts(worldSeed, reservation)) continue;
            // Each reservation came from this same candidate function for its owner chunk, so
            // re-deriving it with the same seed is expected to produce a value, and orElseThrow
            // relies on that.
            IcyArchPlan.Candidate value = IcyArchPlan.candidate(
                    worldSeed,
                    reservation.instance().ownerChunkX(),
                    reservation.instance().ownerChunkZ())
                    .orElseThrow();
            ChunkBlueprint blueprint;
            try {
                blueprint = IcyArchPlan.resolve(
                        worldSeed, value, minHeight, maxHeight, generator);
            } catch (IllegalArgumentException ignored) {
                // The arch does not fit this world; skip only this arch.
                continue;
            }
            // A null slice means the arch places no block in this chunk.
            List<ChunkBlueprint.Placement> slice = blueprint.slices(IcyArchPlan.MAX_SLICE_BLOCKS)
                    .get(new ChunkBlueprint.ChunkCoordinate(chunkX, chunkZ));
            if (slice == null) continue;
            List<GeneratedChunkSlice.Change> changes = new ArrayList<>();
            boolean consistent = true;
            String rejectionReason = null;
            for (ChunkBlueprint.Placement placement : slice) {
                ChunkBlueprint.Position position = placement.position();
                if (!region.isInRegion(
                        position.x(), position.y(), position.z())) {
                    // Skip the slice rather than write it partially.
                    consistent = false;
                    break;
                }
                String before = region.blockData(
                        position.x(), position.y(), position.z());
                // Drops the block state so only the material is compared:
                // "minecraft:pale_oak_log[axis=y]" becomes "minecraft:pale_oak_log".
                String material = before.split("\\[", 2)[0];
                // True when the generator's terrain column holds this height, meaning native
                // island material is expected there rather than air.
                boolean naturalFiller = generator
                        .sampleTerrainColumn(
                                worldSeed,
                                position.x(),
                                position.z(),
                                minHeight,
                                maxHeight)
                        .contains(position.y());
                // Inside native terrain the block must be one of SKY_TERRAIN, outside it must be
                // air. A mismatch only sets the reason, and the change is still recorded; when
                // several blocks mismatch, the last one's reason is the one passed on.
                if (naturalFiller ? !SKY_TERRAIN.contains(material)
                        : !material.equals("minecraft:air")) {
                    rejectionReason = "Foreign block during population at "
                            + position;
                }
                changes.add(new GeneratedChunkSlice.Change(
                        position, before, placement.blockData()));
            }
            if (!consistent) continue;
            // Derived from the world, arch instance and chunk, so the same arch in the same chunk
            // always gets the same operation id.
            java.util.UUID operation = GeneratedChunkSlice.operationId(
                    worldId, blueprint.instanceId(), chunkX, chunkZ);
            writeRecorder.accept(new GeneratedChunkSlice(
                    operation, worldId, blueprint.instanceId(),
                    blueprint.feature(), blueprint.version(), chunkX, chunkZ,
                    changes), rejectionReason);
            recorded++;
        }
        return recorded;
    }

    public interface RegionAccess {
        boolean isInRegion(int x, int y, int z);

        String blockData(int x, int y, int z);
    }

    /**
     * Materials counted as native sky terrain when a planned block lands inside the generator's
     * terrain column.
     */
    private static final Set<String> SKY_TERRAIN = Set.of(
            "minecraft:snow_block", "minecraft:pale_oak_log",
            "minecraft:pale_moss_block", "minecraft:copper_grate",
            "minecraft:white_stained_glass", "minecraft:pale_oak_planks",
            "minecraft:sea_lantern"
    );

}
