package com.talvalor.FastSurvival.Utils.Noise;

import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.util.Vector;

/**
 * Worley-style points over an endless grid of super-chunks: one point per super-chunk of
 * chunksInSuperChunk x chunksInSuperChunk chunks, its id and position derived from the layer seed
 * and the super-chunk alone.
 */
public final class InfiniteVoronoiNoise {
    public static final class VoronoiPoint {
        public final long id;
        public final Vector vector;

        VoronoiPoint(long id, Vector vector) {
            this.id = id;
            this.vector = vector;
        }
    }

    private static final long POINT_SALT = 0x2545F4914F6CDD1DL;
    private final long seed;
    private final int chunksInSuperChunk;
    private final boolean xl;

    public InfiniteVoronoiNoise(long seed, int chunksInSuperChunk, boolean xl) {
        if (chunksInSuperChunk < 1) {
            throw new IllegalArgumentException("A super-chunk holds at least one chunk");
        }
        this.seed = seed;
        this.chunksInSuperChunk = chunksInSuperChunk;
        this.xl = xl;
    }

    /** Whether this layer holds the extra-large craters. */
    public boolean isXL() {
        return xl;
    }

    public Vector getSuperChunkFromChunk(int chunkX, int chunkZ) {
        return new Vector(Math.floorDiv(chunkX, chunksInSuperChunk), 0, Math.floorDiv(chunkZ, chunksInSuperChunk));
    }

    /** The points of the super-chunks within radius of this one, its own first. */
    public List<VoronoiPoint> getNeighbourPointsWithId(int superX, int superZ, int radius) {
        List<VoronoiPoint> points = new ArrayList<>();
        points.add(point(superX, superZ));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx != 0 || dz != 0) {
                    points.add(point(superX + dx, superZ + dz));
                }
            }
        }
        return points;
    }

    private VoronoiPoint point(int superX, int superZ) {
        long id = GenerationRandom.featureSeed(seed, POINT_SALT, superX, superZ);
        int size = chunksInSuperChunk * 16;
        int x = superX * size + (int) Math.floorMod(id, (long) size);
        int z = superZ * size + (int) Math.floorMod(id >>> 32, (long) size);
        return new VoronoiPoint(id, new Vector(x, 0, z));
    }
}
