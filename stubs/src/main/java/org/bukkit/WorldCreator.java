// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private BiomeProvider biomeProvider;
    /**
     * Null until seed(long) is called, unlike Bukkit, whose constructor picks a random seed.
     */
    private Long seed;

    public WorldCreator(String name) { this.name = name; }

    public static WorldCreator name(String name) { return new WorldCreator(name); }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment environment) { this.environment = environment; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public BiomeProvider biomeProvider() { return biomeProvider; }
    public WorldCreator biomeProvider(BiomeProvider provider) { this.biomeProvider = provider; return this; }
    public Long seed() { return seed; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
