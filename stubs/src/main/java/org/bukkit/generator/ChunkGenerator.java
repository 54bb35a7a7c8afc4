// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.generator;

import java.util.List;
import java.util.Random;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {
    /** The blocks of one chunk while it is generated; coordinates are local (0-15). */
    public interface ChunkData {
        int getMinHeight();
        int getMaxHeight();
        Material getType(int x, int y, int z);
        void setBlock(int x, int y, int z, Material material);
        void setBlock(int x, int y, int z, BlockData data);
        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        return null;
    }

    public List<BlockPopulator> getDefaultPopulators(World world) {
        // An immutable empty list here, so adding to it throws; Bukkit returns a new mutable
        // ArrayList.
        return List.of();
    }
}
