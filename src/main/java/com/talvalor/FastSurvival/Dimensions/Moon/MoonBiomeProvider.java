/*
 * Assigns each block position a biome from a hash of its x, z and the world seed, ignoring y:
 * about 60% desert, 25% badlands and 15% eroded badlands.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.Arrays;
import java.util.List;

import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.WorldInfo;

public class MoonBiomeProvider extends BiomeProvider {

    private static List<Biome> moonBiomes() {
        return Arrays.asList(
                Biome.DESERT,
                Biome.BADLANDS,
                Biome.ERODED_BADLANDS
        );
    }

    @Override
    public Biome getBiome(WorldInfo worldInfo, int x, int y, int z) {
        long seed = worldInfo.getSeed();

        // Barregem les coordenades amb la llavor per triar el bioma
        long hash = (x * 341873128712L) + (z * 132897987541L) + seed;
        // The xor-shifts and multiply spread the coordinate bits so neighbouring columns get
        // unrelated selections.
        hash ^= (hash >>> 33);
        hash *= 0xff51afd7ed558ccdL;
        hash ^= (hash >>> 33);

        // Math.abs leaves Long.MIN_VALUE negative; that one hash gives a negative remainder, which
        // falls into the desert branch.
        int selection = (int) (Math.abs(hash) % 100);

        if (selection < 60) {
            return Biome.DESERT;
        }

        if (selection < 85) {
            return Biome.BADLANDS;
        }

        return Biome.ERODED_BADLANDS;
    }

    @Override
    public List<Biome> getBiomes(WorldInfo worldInfo) {
        return moonBiomes();
    }
}
