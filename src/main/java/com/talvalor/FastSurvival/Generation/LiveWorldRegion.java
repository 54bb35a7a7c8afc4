/*
 * Adapts a World to the LimitedRegion interface with a dynamic proxy that dispatches on the method
 * name alone, so every overload sharing a name lands on the same case. Coordinates are read from
 * fixed argument positions as ints, and each call goes to world.getBlockAt at the time it is made.
 */
package com.talvalor.FastSurvival.Generation;

import java.lang.reflect.Proxy;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.LimitedRegion;

/**
 * The live world seen as a LimitedRegion, for the manual builders that take one: every column is
 * inside, the height range bounds it, and reads and writes go straight to the world's blocks.
 */
public final class LiveWorldRegion {
    private LiveWorldRegion() {
    }

    public static LimitedRegion of(World world) {
        return (LimitedRegion) Proxy.newProxyInstance(LimitedRegion.class.getClassLoader(), new Class<?>[]{LimitedRegion.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // Only y is tested, min inclusive and max exclusive: with heights -64 and 320,
                    // y -64 is in and y 320 is out, at any x and z.
                    case "isInRegion" -> (int) args[1] >= world.getMinHeight() && (int) args[1] < world.getMaxHeight();
                    case "getType" -> world.getBlockAt((int) args[0], (int) args[1], (int) args[2]).getType();
                    case "getBlockData" -> world.getBlockAt((int) args[0], (int) args[1], (int) args[2]).getBlockData();
                    case "getBiome" -> world.getBlockAt((int) args[0], (int) args[1], (int) args[2]).getBiome();
                    // Returns the world's value plus one: a column whose highest block sits at y
                    // 70 answers 71.
                    case "getHighestBlockYAt" -> world.getHighestBlockYAt((int) args[0], (int) args[1]) + 1;
                    case "setType" -> {
                        world.getBlockAt((int) args[0], (int) args[1], (int) args[2]).setType((Material) args[3]);
                        yield null;
                    }
                    case "setBlockData" -> {
                        world.getBlockAt((int) args[0], (int) args[1], (int) args[2]).setBlockData((BlockData) args[3]);
                        yield null;
                    }
                    // Any other method, Object's toString, equals and hashCode included, throws.
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
