// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Chunk;
import org.bukkit.World;

public abstract class BlockPopulator {
    /** The call the server makes for every new chunk. */
    public void populate(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, LimitedRegion limitedRegion) {
    }

    /** The old form; the server never calls it. */
    @Deprecated
    public void populate(World world, Random random, Chunk source) {
    }
}
