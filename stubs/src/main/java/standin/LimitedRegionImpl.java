// Stand-in for Paper's server (see README): the region a populator may touch, its chunk plus a 16-block buffer.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.LimitedRegion;

/** Writes go straight into the chunks' terrain; neighbours are not populated by it. */
final class LimitedRegionImpl implements LimitedRegion {
    private static final int BUFFER = 16;
    private final WorldImpl world;
    private final int chunkX, chunkZ;

    LimitedRegionImpl(WorldImpl world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    private ChunkImpl chunk(int x, int y, int z) {
        if (!isInRegion(x, y, z)) {
            throw new IllegalArgumentException("Coordinates " + x + ", " + y + ", " + z + " are not in the region");
        }
        return world.terrain(x >> 4, z >> 4);
    }

    @Override public int getBuffer() { return BUFFER; }

    @Override public boolean isInRegion(int x, int y, int z) {
        int minX = (chunkX << 4) - BUFFER, minZ = (chunkZ << 4) - BUFFER;
        return x >= minX && x < minX + 16 + 2 * BUFFER && z >= minZ && z < minZ + 16 + 2 * BUFFER
                && y >= world.getMinHeight() && y < world.getMaxHeight();
    }

    @Override public Material getType(int x, int y, int z) { return Blocks.material(chunk(x, y, z).get(x & 15, y, z & 15)); }
    @Override public void setType(int x, int y, int z, Material type) { chunk(x, y, z).set(x & 15, y, z & 15, Blocks.id(type)); }
    @Override public BlockData getBlockData(int x, int y, int z) { return Blocks.data(chunk(x, y, z).get(x & 15, y, z & 15)); }
    @Override public void setBlockData(int x, int y, int z, BlockData data) { chunk(x, y, z).set(x & 15, y, z & 15, Blocks.id(data)); }
    @Override public Biome getBiome(int x, int y, int z) { chunk(x, y, z); return world.getBiome(x, y, z); }

    /** The first air y above the column's top block. */
    @Override public int getHighestBlockYAt(int x, int z) {
        return chunk(x, world.getMinHeight(), z).highest(x & 15, z & 15) + 1;
    }
}
