// Stand-in for Paper's server (see README): one chunk's blocks, biomes, tiles, data and stored entities.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Blocks are palette ids in 16-high sections (null while all air); biomes are kept per 4x4x4 cell. A
 * chunk is first terrain only, then populated, and is loaded while the world uses it.
 */
final class ChunkImpl implements Chunk {
    final WorldImpl world;
    final int x, z;
    final char[][] sections;
    final Biome[] biomes;
    final Map<Integer, TileData> tiles = new HashMap<>();
    PdcImpl pdc = new PdcImpl();
    boolean populated, loaded;
    /** Entities saved with the chunk while it is not loaded. */
    List<EntityImpl> stored = new ArrayList<>();

    ChunkImpl(WorldImpl world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        int height = world.getMaxHeight() - world.getMinHeight();
        this.sections = new char[height >> 4][];
        this.biomes = new Biome[(height >> 2) * 16];
    }

    private int index(int lx, int y, int lz) { return ((y - world.getMinHeight()) & 15) << 8 | lz << 4 | lx; }

    char get(int lx, int y, int lz) {
        char[] section = sections[(y - world.getMinHeight()) >> 4];
        return section == null ? Blocks.AIR : section[index(lx, y, lz)];
    }

    void set(int lx, int y, int lz, char id) {
        int s = (y - world.getMinHeight()) >> 4;
        if (sections[s] == null) {
            if (id == Blocks.AIR) return;
            sections[s] = new char[4096];
        }
        int key = s << 12 | index(lx, y, lz);
        Material before = Blocks.material(sections[s][index(lx, y, lz)]), after = Blocks.material(id);
        sections[s][index(lx, y, lz)] = id;
        if (before != after) {
            tiles.remove(key);
            if (Blocks.isTile(after)) tiles.put(key, new TileData(after));
        }
    }

    TileData tile(int lx, int y, int lz) {
        return tiles.get(((y - world.getMinHeight()) >> 4) << 12 | index(lx, y, lz));
    }

    /** The y of the column's top non-air block, or min height - 1 when the column is empty. */
    int highest(int lx, int lz) {
        for (int y = world.getMaxHeight() - 1; y >= world.getMinHeight(); y--) {
            if (sections[(y - world.getMinHeight()) >> 4] == null) {
                y -= (y - world.getMinHeight()) & 15;
                continue;
            }
            if (!Blocks.material(get(lx, y, lz)).isAir()) return y;
        }
        return world.getMinHeight() - 1;
    }

    int biomeIndex(int lx, int y, int lz) { return ((y - world.getMinHeight()) >> 2) * 16 + (lz >> 2) * 4 + (lx >> 2); }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    /**
     * Local coordinates are not range-checked in this stub, unlike Bukkit, which rejects local x
     * or z outside 0 to 15.
     */
    @Override public Block getBlock(int lx, int y, int lz) { return world.getBlockAt(x << 4 | lx, y, z << 4 | lz); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public boolean isLoaded() { return loaded; }
    @Override public boolean isGenerated() { return populated; }
    @Override public boolean isEntitiesLoaded() { return loaded; }
    @Override public boolean load() { world.loadedChunk(x, z); return true; }
    @Override public boolean unload() { return world.unload(this); }

    @Override public Entity[] getEntities() {
        return world.entities().stream().filter(e -> e.chunkX() == x && e.chunkZ() == z).toArray(Entity[]::new);
    }

    @Override public boolean equals(Object o) { return o instanceof ChunkImpl c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return world.getUID().hashCode() * 31 + x * 961 + z; }
    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
