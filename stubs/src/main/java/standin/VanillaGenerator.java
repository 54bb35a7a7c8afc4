// Stand-in for Paper's server (see README): the server's own plain terrain for its vanilla worlds.
package standin;

import java.util.List;
import java.util.Random;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/**
 * The overworld: bedrock, stone, dirt and a grass surface at y 64 over plains. The nether:
 * netherrack around one open cavern (air from y 32 to 95) between bedrock floor and roof.
 */
final class VanillaGenerator extends ChunkGenerator {
    private final World.Environment environment;

    VanillaGenerator(World.Environment environment) { this.environment = environment; }

    @Override public void generateNoise(WorldInfo world, Random random, int chunkX, int chunkZ, ChunkData data) {
        if (environment == World.Environment.NETHER) {
            data.setRegion(0, 0, 0, 16, 1, 16, Material.BEDROCK);
            data.setRegion(0, 1, 0, 16, 32, 16, Material.NETHERRACK);
            data.setRegion(0, 96, 0, 16, 127, 16, Material.NETHERRACK);
            data.setRegion(0, 127, 0, 16, 128, 16, Material.BEDROCK);
        } else {
            data.setRegion(0, world.getMinHeight(), 0, 16, world.getMinHeight() + 1, 16, Material.BEDROCK);
            data.setRegion(0, world.getMinHeight() + 1, 0, 16, 60, 16, Material.STONE);
            data.setRegion(0, 60, 0, 16, 64, 16, Material.DIRT);
            data.setRegion(0, 64, 0, 16, 65, 16, Material.GRASS_BLOCK);
        }
    }

    @Override public BiomeProvider getDefaultBiomeProvider(WorldInfo world) {
        Biome biome = environment == World.Environment.NETHER ? Biome.NETHER_WASTES : Biome.PLAINS;
        return new BiomeProvider() {
            @Override public Biome getBiome(WorldInfo info, int x, int y, int z) { return biome; }
            @Override public List<Biome> getBiomes(WorldInfo info) { return List.of(biome); }
        };
    }
}
