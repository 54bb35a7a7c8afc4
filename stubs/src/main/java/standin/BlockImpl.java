// Stand-in for Paper's server (see README): a handle on one position of a world.
package standin;

import java.util.Objects;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** Reading or writing a block loads (and if need be generates) its chunk, as on a real server. */
final class BlockImpl implements Block {
    private final WorldImpl world;
    private final int x, y, z;

    BlockImpl(WorldImpl world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private ChunkImpl chunk() { return world.loadedChunk(x >> 4, z >> 4); }

    private boolean inHeight() { return y >= world.getMinHeight() && y < world.getMaxHeight(); }

    char id() { return inHeight() ? chunk().get(x & 15, y, z & 15) : Blocks.AIR; }

    TileData tile() { return inHeight() ? chunk().tile(x & 15, y, z & 15) : null; }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return chunk(); }
    @Override public Material getType() { return Blocks.material(id()); }
    @Override public void setType(Material type) { setType(type, true); }
    @Override public void setType(Material type, boolean applyPhysics) { setBlockData(type.createBlockData(), applyPhysics); }
    @Override public BlockData getBlockData() { return Blocks.data(id()); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }

    /**
     * The applyPhysics argument is ignored, so no neighbouring blocks update, unlike Paper, where
     * true triggers physics updates.
     */
    @Override public void setBlockData(BlockData data, boolean applyPhysics) {
        if (!inHeight()) throw new IllegalArgumentException("Block outside the world's height: " + this);
        chunk().set(x & 15, y, z & 15, Blocks.id(data));
    }

    @Override public Block getRelative(int dx, int dy, int dz) { return new BlockImpl(world, x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    @Override public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override public BlockState getState() { return States.of(this); }
    /**
     * The useSnapshot argument is ignored, unlike Paper, where false yields a state that is not a
     * snapshot.
     */
    @Override public BlockState getState(boolean useSnapshot) { return States.of(this); }
    @Override public Biome getBiome() { return world.getBiome(x, y, z); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    @Override public boolean isSolid() { return getType().isSolid(); }
    @Override public boolean isPassable() { return !getType().isSolid(); }

    /**
     * No items drop and no break effect plays here, unlike Paper, where breaking naturally drops
     * the block's items.
     */
    @Override public boolean breakNaturally() {
        if (isEmpty()) return false;
        setType(Material.AIR);
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof BlockImpl b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getUID(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + Blocks.string(id()) + "}"; }
}
