/*
 * Gathers the acid lakes that can affect a chunk from the Moon generator's Voronoi layers. Each
 * layer contributes the first neighbour point of the chunk's super-chunk, and a lake is recorded
 * only when that crater qualifies.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Utils.Noise.InfiniteVoronoiNoise;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.util.Vector;

/** Shared acid lake layout adapter. */
public final class SharedVoronoiLayout {

    private SharedVoronoiLayout() {
    }

    public static List<SharedVoronoiPlan.Lake> lakes(long seed, int chunkX, int chunkZ) {
        List<SharedVoronoiPlan.Lake> result = new ArrayList<>();
        for (InfiniteVoronoiNoise layer : MoonChunkGenerator.createVoronoiLayout(seed).allIvns()) {
            Vector superChunk = layer.getSuperChunkFromChunk(chunkX, chunkZ);
            InfiniteVoronoiNoise.VoronoiPoint point = layer.getNeighbourPointsWithId(
                    superChunk.getBlockX(), superChunk.getBlockZ(), 0).getFirst();
            MoonChunkGenerator.CraterInfo info = MoonChunkGenerator.CraterInfo.fromId(point.id, point.vector, layer);
            // Only generated craters of kind ACID_LAKE count, so each layer adds at most one lake.
            if (info.generated && info.craterKind == MoonChunkGenerator.CraterInfo.CraterKind.ACID_LAKE) {
                result.add(new SharedVoronoiPlan.Lake(point.vector.getX(), point.vector.getZ(), info.r, info.isXL,
                        info.boilAmount));
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }
}
