// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.generator;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

/** A chunk being populated plus a buffer around it. */
public interface LimitedRegion {
    int getBuffer();
    boolean isInRegion(int x, int y, int z);
    Material getType(int x, int y, int z);
    void setType(int x, int y, int z, Material type);
    BlockData getBlockData(int x, int y, int z);
    void setBlockData(int x, int y, int z, BlockData data);
    Biome getBiome(int x, int y, int z);
    /** The first air y above the column's top block. */
    int getHighestBlockYAt(int x, int z);
}
