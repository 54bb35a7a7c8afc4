package com.talvalor.FastSurvival.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Block;

/** An inclusive box of a world's blocks; corners are sorted into min and max. */
public final class Cuboid implements Iterable<Block> {
    public enum CuboidDirection { Down, Up, North, South, East, West }

    private final World world;
    private final int x1, y1, z1, x2, y2, z2;

    Cuboid(World world, int ax, int ay, int az, int bx, int by, int bz) {
        this.world = world;
        x1 = Math.min(ax, bx);
        y1 = Math.min(ay, by);
        z1 = Math.min(az, bz);
        x2 = Math.max(ax, bx);
        y2 = Math.max(ay, by);
        z2 = Math.max(az, bz);
    }

    /** Walks z, then y, then x. */
    public List<Block> getBlocks() {
        List<Block> blocks = new ArrayList<>();
        for (int z = z1; z <= z2; z++) {
            for (int y = y1; y <= y2; y++) {
                for (int x = x1; x <= x2; x++) {
                    blocks.add(world.getBlockAt(x, y, z));
                }
            }
        }
        return blocks;
    }

    /** Down and Up are the lowest and highest layers, North and South the min- and max-x planes, East and West the min- and max-z planes. */
    public Cuboid getFace(CuboidDirection direction) {
        return switch (direction) {
            case Down -> new Cuboid(world, x1, y1, z1, x2, y1, z2);
            case Up -> new Cuboid(world, x1, y2, z1, x2, y2, z2);
            case North -> new Cuboid(world, x1, y1, z1, x1, y2, z2);
            case South -> new Cuboid(world, x2, y1, z1, x2, y2, z2);
            case East -> new Cuboid(world, x1, y1, z1, x2, y2, z1);
            case West -> new Cuboid(world, x1, y1, z2, x2, y2, z2);
        };
    }

    /** North, East, South, West. */
    public List<Cuboid> getWalls() {
        return List.of(getFace(CuboidDirection.North), getFace(CuboidDirection.East), getFace(CuboidDirection.South),
                getFace(CuboidDirection.West));
    }

    @Override
    public Iterator<Block> iterator() {
        return getBlocks().iterator();
    }
}
