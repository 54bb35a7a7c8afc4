/*
 * Implements the balloon's region access on top of a Bukkit World, limited to a rectangle of chunk
 * coordinates and to loaded chunks. Reads of blocks and biomes, and block writes, all go through
 * isInRegion. Outside it, reads report air or a plains classification, and writes are silently
 * skipped.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public class BalloonWorldRegionAccess implements BalloonMaterializer.RegionAccess {

    private final World world;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;

    public BalloonWorldRegionAccess(World world, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        this.world = Objects.requireNonNull(world, "world");
        this.minChunkX = minChunkX;
        this.maxChunkX = maxChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkZ = maxChunkZ;
    }

    /**
     * The region is the 3×3 block of chunks centred on the source chunk.
     */
    public BalloonWorldRegionAccess(World world, int sourceChunkX, int sourceChunkZ) {
        this(world, sourceChunkX - 1, sourceChunkX + 1, sourceChunkZ - 1, sourceChunkZ + 1);
    }

    @Deprecated
    public BalloonWorldRegionAccess(World world) {
        // These bounds are the int range divided by 16, so every chunk coordinate passes the
        // rectangle test. Only the height and loaded-chunk checks remain.
        this(world, -134_217_728, 134_217_727, -134_217_728, 134_217_727);
    }

    @Override
    public boolean isInRegion(int x, int y, int z) {
        // The minimum height is inclusive and the maximum height is exclusive.
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) return false;
        // The arithmetic shift rounds down, so x = -1 falls in chunk -1 and x = -16 also falls in
        // chunk -1.
        var chunkX = x >> 4;
        var chunkZ = z >> 4;
        if (chunkX < minChunkX || chunkX > maxChunkX || chunkZ < minChunkZ || chunkZ > maxChunkZ) return false;
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        var chunkX = x >> 4;
        var chunkZ = z >> 4;
        if (chunkX < minChunkX || chunkX > maxChunkX || chunkZ < minChunkZ || chunkZ > maxChunkZ
                || !world.isChunkLoaded(chunkX, chunkZ))
            return world.getMinHeight();
        // Adding one keeps the contract of returning the highest block plus one.
        return world.getHighestBlockYAt(x, z) + 1;
    }

    @Override
    public BalloonPlan.BiomeMembership getBiomeMembership(int x, int y, int z) {
        // Outside the region, the biome is reported as plains instead of being read from the
        // world.
        if (!isInRegion(x, y, z)) return HotAirBalloonPopulator.biomeMembership(Biome.PLAINS);
        Biome biome = world.getBiome(x, y, z);
        return HotAirBalloonPopulator.biomeMembership(biome);
    }

    @Override
    public BalloonMaterializer.ExistingBlock getBlock(int x, int y, int z) {
        if (!isInRegion(x, y, z)) return BalloonMaterializer.ExistingBlock.air();
        Block block = world.getBlockAt(x, y, z);
        Material material = block.getType();
        // Plain AIR is tested before isAir, so only it counts as air. Cave and void air become
        // otherAir, which populate rejects at a placement.
        if (material == Material.AIR) return BalloonMaterializer.ExistingBlock.air();
        if (material.isAir()) return BalloonMaterializer.ExistingBlock.otherAir(material.name());
        // Water and lava are classified before the isSolid test.
        if (material == Material.WATER || material == Material.LAVA) {
            return BalloonMaterializer.ExistingBlock.liquid(material.name());
        }
        if (material.isSolid()) {
            return BalloonMaterializer.ExistingBlock.solid(material.name());
        }
        return BalloonMaterializer.ExistingBlock.other(material.name());
    }

    @Override
    public void setBlock(int x, int y, int z, BalloonPlan.Placement placement) {
        if (!isInRegion(x, y, z)) return;
        Block block = world.getBlockAt(x, y, z);
        // Material.valueOf throws IllegalArgumentException if the placement names an unknown
        // material.
        block.setType(Material.valueOf(placement.materialName()));
    }
}
