// Stand-in for Paper's server (see README): the chunk a generator fills, in local coordinates.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.ChunkGenerator;

final class ChunkDataImpl implements ChunkGenerator.ChunkData {
    private final ChunkImpl chunk;

    ChunkDataImpl(ChunkImpl chunk) { this.chunk = chunk; }

    private boolean inside(int x, int y, int z) {
        return x >= 0 && x < 16 && z >= 0 && z < 16 && y >= getMinHeight() && y < getMaxHeight();
    }

    @Override public int getMinHeight() { return chunk.world.getMinHeight(); }
    @Override public int getMaxHeight() { return chunk.world.getMaxHeight(); }
    @Override public Material getType(int x, int y, int z) { return inside(x, y, z) ? Blocks.material(chunk.get(x, y, z)) : Material.AIR; }
    @Override public void setBlock(int x, int y, int z, Material material) { if (inside(x, y, z)) chunk.set(x, y, z, Blocks.id(material)); }
    @Override public void setBlock(int x, int y, int z, BlockData data) { if (inside(x, y, z)) chunk.set(x, y, z, Blocks.id(data)); }

    @Override public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material) {
        char id = Blocks.id(material);
        for (int x = Math.max(0, xMin); x < Math.min(16, xMax); x++) {
            for (int y = Math.max(getMinHeight(), yMin); y < Math.min(getMaxHeight(), yMax); y++) {
                for (int z = Math.max(0, zMin); z < Math.min(16, zMax); z++) chunk.set(x, y, z, id);
            }
        }
    }
}
