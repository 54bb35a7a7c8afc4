// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One position of a world; equal to every other Block of the same world and coordinates. */
public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Chunk getChunk();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);
    Block getRelative(BlockFace face, int distance);
    BlockState getState();
    BlockState getState(boolean useSnapshot);
    Biome getBiome();
    boolean isEmpty();
    boolean isLiquid();
    boolean isSolid();
    boolean isPassable();
    boolean breakNaturally();
}
