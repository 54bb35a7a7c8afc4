/*
 * Tells Sky worlds apart by their generator being a SkyChunkGenerator, whatever the world's name.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import org.bukkit.World;

/** Which worlds are the Sky. */
public final class SkyUtils {
    private SkyUtils() {
    }

    public static boolean IsSky(World world) {
        return world.getGenerator() instanceof SkyChunkGenerator;
    }
}
