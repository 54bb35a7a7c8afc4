package com.talvalor.FastSurvival.Dimensions.Sky;

import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.noise.SimplexNoiseGenerator;

/**
 * The Sky's terrain: floating islands over the void, each column one solid run of the sky terrain
 * materials (snow on top, pale moss under it, pale oak, copper grates and sea lanterns inside, a
 * cloud of white glass underneath) and air elsewhere. Everything derives from the seed and
 * coordinates, so columns can be sampled from any thread without a world.
 */
public final class SkyChunkGenerator extends ChunkGenerator {
    /** The column's island runs from bottom to firstAirY - 1; a column without one has bottom == firstAirY. */
    public record TerrainColumn(int bottom, int firstAirY) {
        public boolean contains(int y) {
            return y >= bottom && y < firstAirY;
        }
    }

    private static final double THRESHOLD = 0.3;
    private static final long MATERIAL_SALT = 0x2545F4914F6CDD1DL;
    private static final Map<Long, SimplexNoiseGenerator[]> NOISE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, SimplexNoiseGenerator[]> eldest) { return size() > 16; }
    };

    private static SimplexNoiseGenerator[] noise(long seed) {
        synchronized (NOISE) {
            return NOISE.computeIfAbsent(seed, s -> new SimplexNoiseGenerator[]{new SimplexNoiseGenerator(s),
                    new SimplexNoiseGenerator(s ^ 0x5DEECE66DL), new SimplexNoiseGenerator(s ^ MATERIAL_SALT)});
        }
    }

    /** Islands where the density passes the threshold; the denser, the higher and thicker, tops around y 52-80. */
    public TerrainColumn sampleTerrainColumn(long seed, int x, int z, int minHeight, int maxHeight) {
        SimplexNoiseGenerator[] noise = noise(seed);
        double density = noise[0].noise(x / 90.0, z / 90.0) + 0.35 * noise[1].noise(x / 30.0, z / 30.0) - THRESHOLD;
        if (density <= 0) return new TerrainColumn(minHeight, minHeight);
        int top = Math.min(maxHeight - 1, 62 + (int) Math.round(10 * noise[2].noise(x / 160.0, z / 160.0) + 8 * density));
        int bottom = Math.max(minHeight, top - 1 - (int) Math.round(30 * density));
        return new TerrainColumn(bottom, top + 1);
    }

    private static Material material(long seed, TerrainColumn column, int x, int y, int z) {
        if (y == column.firstAirY() - 1) return Material.SNOW_BLOCK;
        if (y >= column.firstAirY() - 3) return Material.PALE_MOSS_BLOCK;
        if (y <= column.bottom() + 1) return Material.WHITE_STAINED_GLASS;
        long roll = Math.floorMod(GenerationRandom.mix64(seed ^ MATERIAL_SALT ^ x * 0x9E3779B97F4A7C15L
                ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L), 100L);
        return roll < 2 ? Material.SEA_LANTERN : roll < 8 ? Material.COPPER_GRATE
                : roll < 30 ? Material.PALE_OAK_LOG : Material.PALE_OAK_PLANKS;
    }

    @Override
    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData data) {
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkX * 16 + lx, z = chunkZ * 16 + lz;
                TerrainColumn column = sampleTerrainColumn(worldInfo.getSeed(), x, z, data.getMinHeight(), data.getMaxHeight());
                for (int y = column.bottom(); y < column.firstAirY(); y++) {
                    data.setBlock(lx, y, lz, material(worldInfo.getSeed(), column, x, y, z));
                }
            }
        }
    }

    @Override
    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        return new SkyBiomeProvider();
    }
}
