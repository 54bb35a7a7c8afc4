/*
 * Starts the plug-in's worlds with level-seed 1 and checks what each dimension generates. Each
 * check generates the chunk of a known site and counts a material in a cube around that site. One
 * test rewrites config.yml before start-up to turn a feature off. Another restarts the server to
 * show that a chest placed at start-up is not placed again.
 */
package com.talvalor.FastSurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.Generation.PopulatorCheck;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The worlds as the plug-in's start-up makes them, with level-seed 1 (the README's sites). */
class WorldsTest {
    @TempDir
    Path folder;

    /**
     * The seed must be written before the server starts, because the worlds are made from the
     * folder at start-up.
     */
    private TestServer start() {
        TestServer.levelSeed(folder, 1);
        return new TestServer(folder);
    }

    /** Generates the chunk of the block, lets the queues apply, and counts the material in the box around it. */
    private static int count(TestServer test, String worldName, int x, int y, int z, int radius, Material material) {
        World world = Bukkit.getWorld(worldName);
        // Shifting right by 4 gives the chunk: for the nether hut at 16, -37 that is chunk 1, -3,
        // since -37 >> 4 = -3.
        PopulatorCheck.generate(test, world, x >> 4, z >> 4, 1, 60);
        int found = 0;
        // The cube is 2 × radius + 1 blocks along each axis, so radius 0 checks the single block
        // and radius 6 checks 13³ = 2197 blocks.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (world.getBlockAt(x + dx, y + dy, z + dz).getType() == material) found++;
                }
            }
        }
        return found;
    }

    @Test
    void theOverworldGrowsAGraveyard() {
        try (TestServer test = start()) {
            assertTrue(count(test, "world", 61, 64, -14, 8, Material.SPAWNER) > 0);
        }
    }

    @Test
    void theNetherHoldsAHut() {
        try (TestServer test = start()) {
            // With radius 0, exactly the block at 16, 32, -37 must be a trapped chest.
            assertEquals(1, count(test, "world_nether", 16, 32, -37, 0, Material.TRAPPED_CHEST));
        }
    }

    @Test
    void theMoonIsAlwaysNightAndHoldsARocket() {
        try (TestServer test = start()) {
            World moon = Bukkit.getWorld("world_moon");
            // The Moon reads 18000 before and after 100 ticks, so its time does not advance.
            assertEquals(18000, moon.getTime());
            test.server.tick(100);
            assertEquals(18000, moon.getTime());
            assertTrue(count(test, "world_moon", 69, 70, 27, 6, Material.WHITE_CONCRETE) > 100);
        }
    }

    @Test
    void theSkyGrowsASkyTree() {
        try (TestServer test = start()) {
            assertTrue(count(test, "world_sky", 106, 70, 93, 2, Material.QUARTZ_PILLAR) >= 5);
        }
    }

    /** With the rocket off in config.yml, its site stays bare while the crater beside it is still dug. */
    @Test
    void aFeatureSetToFalseIsNotGenerated() throws IOException {
        // The file is written before start() so the plug-in reads it at start-up. It is the
        // classpath's config.yml with only "rocket: true" changed.
        Path config = Files.createDirectories(folder.resolve("plugins/FastSurvival")).resolve("config.yml");
        Files.writeString(config, new String(getClass().getResourceAsStream("/config.yml").readAllBytes())
                .replace("rocket: true", "rocket: false"));
        try (TestServer test = start()) {
            // No white concrete around the rocket site shows that the rocket was skipped. Glass
            // near 8, 57, 28 shows that the rest of the Moon's generation still ran.
            assertEquals(0, count(test, "world_moon", 69, 70, 27, 6, Material.WHITE_CONCRETE));
            assertTrue(count(test, "world_moon", 8, 57, 28, 7, Material.GLASS) > 0);
        }
    }

    @Test
    void theMoonPortalSiteIsPlacedOnceAcrossARestart() {
        // The try below closes only the server that restart() returns; test itself is not opened
        // in a try.
        TestServer test = start();
        assertEquals(Material.CHEST, Bukkit.getWorld("world").getBlockAt(23, 65, 4).getType());
        // Inventory.contains(Material, int) is true when the ingots total 11 or more.
        assertTrue(((Chest) Bukkit.getWorld("world").getBlockAt(23, 65, 4).getState()).getInventory().contains(Material.IRON_INGOT, 11));
        // The site is cleared before the restart. Finding air afterwards shows that the second
        // start-up does not place the chest again.
        Bukkit.getWorld("world").getBlockAt(23, 65, 4).setType(Material.AIR);
        try (TestServer again = test.restart()) {
            assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(23, 65, 4).getType());
        }
    }
}
