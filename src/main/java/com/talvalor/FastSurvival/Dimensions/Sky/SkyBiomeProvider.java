/*
 * Chooses one of five cold biomes for each block column from two simplex noise fields. The fields
 * are built lazily from the seed of the first world that asks and are shared by every later call.
 * Temperature picks a band, and humidity then picks one of two biomes within it. The y coordinate
 * has no effect.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import java.util.Arrays;
import java.util.List;

import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.noise.SimplexNoiseGenerator;

public class SkyBiomeProvider extends BiomeProvider {

    /**
     * Lists exactly the five biomes that getBiome can return.
     */
    private static List<Biome> skyBiomes() {
        return Arrays.asList(Biome.SNOWY_PLAINS, Biome.ICE_SPIKES, Biome.FROZEN_PEAKS, Biome.WINDSWEPT_HILLS, Biome.GROVE);
    }
    private volatile NoiseState noiseState;

    @Override
    public Biome getBiome(WorldInfo worldInfo, int x, int y, int z) {
        NoiseState state = getNoiseState(worldInfo.getSeed());
        // Temperature varies over about 200 blocks and humidity over about 150. For example, temp
        // 0.5 with hum 0.1 gives WINDSWEPT_HILLS, and temp 0 gives SNOWY_PLAINS whatever the
        // humidity.
        double temp = state.temperatureNoise().noise(x / 200.0, z / 200.0);
        double hum = state.humidityNoise().noise(x / 150.0, z / 150.0);

        if (temp > 0.3) {
            return hum > 0.2 ? Biome.GROVE : Biome.WINDSWEPT_HILLS;
        } else if (temp < -0.3) {
            return hum > 0.1 ? Biome.ICE_SPIKES : Biome.FROZEN_PEAKS;
        }
        return Biome.SNOWY_PLAINS;
    }

    @Override
    public List<Biome> getBiomes(WorldInfo worldInfo) {
        return skyBiomes();
    }

    /**
     * Double-checked lazy initialization: the volatile read serves calls after the first one, and
     * the synchronized block makes concurrent first calls build only one state.
     */
    private NoiseState getNoiseState(long worldSeed) {
        NoiseState state = noiseState;
        if (state != null) {
            assertWorldSeed(state, worldSeed);
            return state;
        }

        synchronized (this) {
            state = noiseState;
            if (state == null) {
                state = new NoiseState(
                        worldSeed,
                        new SimplexNoiseGenerator(worldSeed),
                        new SimplexNoiseGenerator(worldSeed + 1)
                );
                noiseState = state;
            } else {
                assertWorldSeed(state, worldSeed);
            }
            return state;
        }
    }

    /**
     * The state is bound to the first seed, so a world with a different seed fails here instead of
     * getting the wrong noise.
     */
    private void assertWorldSeed(NoiseState state, long worldSeed) {
        if (state.worldSeed() != worldSeed) {
            throw new IllegalStateException("SkyBiomeProvider cannot be shared by worlds with different seeds");
        }
    }

    private record NoiseState(
            long worldSeed,
            SimplexNoiseGenerator temperatureNoise,
            SimplexNoiseGenerator humidityNoise
    ) {
    }
}
