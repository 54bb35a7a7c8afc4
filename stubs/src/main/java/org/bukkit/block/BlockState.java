// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block; update() writes it back. */
public interface BlockState {
    Block getBlock();
    Material getType();
    BlockData getBlockData();
    Location getLocation();
    World getWorld();
    boolean update();
    boolean update(boolean force);
    boolean update(boolean force, boolean applyPhysics);
}
