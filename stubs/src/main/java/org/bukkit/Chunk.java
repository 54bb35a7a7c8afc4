// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {
    static long getChunkKey(int x, int z) { return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32; }

    World getWorld();
    int getX();
    int getZ();
    Block getBlock(int x, int y, int z);
    Entity[] getEntities();
    boolean isLoaded();
    boolean isGenerated();
    boolean isEntitiesLoaded();
    boolean load();
    boolean unload();
}
