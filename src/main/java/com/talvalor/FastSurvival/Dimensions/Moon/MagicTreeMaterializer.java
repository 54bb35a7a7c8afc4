/*
 * Scans the reservations of one magic tree variant that overlap a 16 by 16 chunk and hands a block
 * snapshot of each eligible tree site to a sink. A site is captured only if the caller's catalog
 * accepts its reservation, the site can be built, it has columns in this chunk, the sink still
 * wants it, and every one of those columns is readable from minY up to maxY. The returned count is
 * the number of snapshots given to the sink.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.PopulationSite;
import com.talvalor.FastSurvival.Generation.PopulationSnapshot;

import java.util.List;
import java.util.UUID;

/**
 * Captures snapshots of the magic tree sites that overlap the current chunk.
 */
public final class MagicTreeMaterializer {
    private MagicTreeMaterializer() {
    }

    /** Block reader that also reports whether a position lies inside the accessible region. */
    public interface RegionAccess extends PopulationSnapshot.BlockReader {
        boolean isInRegion(int x, int y, int z);
    }

    /** Receives snapshots for sites that still need to be captured. */
    public interface CaptureSink {
        boolean needsCapture(PopulationSite site, ChunkBlueprint.ChunkCoordinate current);

        void capture(PopulationSite site, PopulationSnapshot snapshot);
    }

    public static int populate(MagicTreePlan.Variant variant, long seed, UUID world, int minY, int maxY,
                               int chunkX, int chunkZ, GenerationReservations.Catalog catalog, RegionAccess region,
                               CaptureSink sink) {
        ChunkBlueprint.ChunkCoordinate current = new ChunkBlueprint.ChunkCoordinate(chunkX, chunkZ);
        // Block bounds of the chunk, e.g. chunk (2, -1) spans x 32..47 and z -16..-1;
        // multiplyExact and addExact throw on int overflow instead of wrapping.
        GenerationReservations.Rectangle footprint = new GenerationReservations.Rectangle(
            Math.multiplyExact(chunkX, 16), Math.multiplyExact(chunkZ, 16),
            Math.addExact(Math.multiplyExact(chunkX, 16), 15), Math.addExact(Math.multiplyExact(chunkZ, 16), 15));
        // A catalog holding only this variant's source, so the loop sees just this kind of tree;
        // whether each reservation counts is still decided by the caller's catalog.
        GenerationReservations.Catalog owners = new GenerationReservations.Catalog(
            List.of(MagicTreePlan.reservationSource(variant)), List.of());
        int captured = 0;
        for (GenerationReservations.Reservation owned : owners.intersecting(seed, footprint)) {
            if (!catalog.accepts(seed, owned)) {
                continue;
            }
            // Recomputes the candidate from the owner chunk with the same seed; orElseThrow relies
            // on the reservation having come from that same candidate check.
            MagicTreePlan.Candidate candidate = MagicTreePlan.candidate(variant, seed,
                owned.instance().ownerChunkX(), owned.instance().ownerChunkZ()).orElseThrow();
            PopulationSite site;
            // A site whose construction is rejected with IllegalArgumentException is skipped and
            // not counted.
            try {
                site = MagicTreePlan.site(candidate, world, seed, minY, maxY);
            } catch (IllegalArgumentException tooManyInputBlocks) {
                continue;
            }
            List<PopulationSite.Column> columns = site.columnsIn(current);
            if (columns.isEmpty() || !sink.needsCapture(site, current)) {
                continue;
            }
            // One cell outside the region, at any y in [minY, maxY) of any column, skips the site,
            // so a snapshot is taken only when all of its cells in this chunk can be read.
            boolean loaded = true;
            for (PopulationSite.Column column : columns) {
                for (int y = minY; y < maxY; y++) {
                    if (!region.isInRegion(column.x(), y, column.z())) {
                        loaded = false;
                        break;
                    }
                }
            }
            if (!loaded) {
                continue;
            }
            sink.capture(site, PopulationSnapshot.capture(site, current, region));
            captured++;
        }
        return captured;
    }
}
