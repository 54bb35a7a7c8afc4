/*
 * Turns one candidate site into a complete, deterministic block map for a mega thruster, along
 * with the reservation rectangle that guards it. resolve samples the terrain, then writes the pad,
 * housing, reactor, nozzle, legs and control room into one map keyed by position, where later
 * writes replace earlier ones. A single Random seeded from the candidate is drawn in a fixed
 * order, so a given candidate always yields the same materials. A structure that falls outside the
 * height range raises IllegalArgumentException.
 */
package com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster;

import com.talvalor.FastSurvival.Dimensions.Moon.MoonChunkGenerator;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/** Whole-instance scale model for exclusive Moon mega-thruster sites. */
public final class MegaThrusterPlan {
    /**
     * Used in the reservation instance, the UUID name and the blueprint, so changing it gives
     * every site new identities.
     */
    public static final int VERSION = 2;
    public static final int MAX_SLICE_BLOCKS = 9728;
    /**
     * Mixed with the world seed and the site index to derive each site's own seed.
     */
    public static final long SALT = 5567934860225958402L;
    /**
     * These offsets bound everything resolve places: the pad reaches -60, MAX_X 119 is the last
     * nozzle slice (50 + 69), and MAX_Z 69 is the far wall of the control room (65 + 4).
     */
    public static final int MIN_X = -60;
    public static final int MAX_X = 119;
    public static final int MIN_Z = -60;
    public static final int MAX_Z = 69;

    private MegaThrusterPlan() {}

    @FunctionalInterface public interface Terrain { MoonChunkGenerator.TerrainColumn sample(int x, int z); }

    /**
     * seed is the per-site seed, not the world seed. The instance is anchored at the chunk that
     * holds the site's block, using floorDiv so that block -37 falls in chunk -3.
     */
    public record Candidate(MegaThrusterLocations.Site site, long seed) {
        public GenerationReservations.Reservation reservation() {
            int minX = blockX(site, MIN_X), minZ = blockZ(site, MIN_Z);
            int maxX = blockX(site, MAX_X), maxZ = blockZ(site, MAX_Z);
            return new GenerationReservations.Reservation(
                    new GenerationReservations.Instance(GenerationReservations.Feature.MEGA_THRUSTER, VERSION,
                            Math.floorDiv(site.blockX(), 16), Math.floorDiv(site.blockZ(), 16), "site-" + site.index()),
                    GenerationRandom.mix64(seed), List.of(new GenerationReservations.Rectangle(minX, minZ, maxX, maxZ)));
        }
    }

    /**
     * centerY is one block above the pad's top layer.
     */
    public record Plan(ChunkBlueprint blueprint, int centerY) {}

    public static List<Candidate> candidates(long seed) {
        return MegaThrusterLocations.calculateSites(seed).stream().map(site ->
                new Candidate(site, GenerationRandom.featureSeed(seed, SALT, site.index(), 0))).toList();
    }

    /**
     * These are the same rectangles that populate tests against each chunk.
     */
    public static List<GenerationReservations.Reservation> fixedReservations(long seed) {
        return candidates(seed).stream().map(Candidate::reservation).toList();
    }

    public static Plan resolve(long worldSeed, Candidate candidate, int minY, int maxY, Terrain terrain) {
        MegaThrusterLocations.Site site = candidate.site();
        int cx = site.blockX(), cz = site.blockZ();
        // Five blocks above the ground at the site: firstAirY 70 gives ground 69, centerY 74 and a
        // pad top at y 73.
        int centerY = terrain.sample(cx, cz).firstAirY() - 1 + 5;
        Map<ChunkBlueprint.Position, String> cells = new LinkedHashMap<>();
        // Draws come from the pad centre, the housing, the nozzle tip and the legs, in that order;
        // adding or moving a draw changes every later material.
        Random random = new Random(candidate.seed());
        // Circular concrete landing pad with detailed concentric rings (60-block radius)
        for (int xo = MIN_X; xo <= 60; xo++) {
            for (int zo = MIN_Z; zo <= 60; zo++) {
                double distance = Math.sqrt(xo * xo + zo * zo);
                if (distance > 60)
                    continue;
                int x = blockX(site, xo), z = blockZ(site, zo);
                int ground = terrain.sample(x, z).firstAirY() - 1;
                // Orthogonal roads from center (at surface level)
                boolean road = Math.abs(xo) < 2 && Math.abs(zo) < 30 || Math.abs(zo) < 2 && Math.abs(xo) < 30;
                // Deep foundations are shallow slabs except for full-depth piers every 16 blocks
                int foundationBottom = centerY - ground > 5 && (Math.floorMod(xo, 16) != 0 || Math.floorMod(zo, 16) != 0)
                        ? Math.max(ground, centerY - 3)
                        : ground;
                // Where the ground is more than 5 below centerY, a column gets a 3-block slab
                // unless both of its offsets are multiples of 16, in which case it fills down to
                // the ground: with centerY 74 and ground 60 that is y 71..73, or y 60..73 at
                // offset (16, -32). Ground at or above centerY places nothing.
                for (int y = foundationBottom; y < centerY; y++) {
                    String material;
                    // Only the top layer chooses materials by road and ring distance; the two
                    // layers under it are stone bricks, and everything below is stone.
                    if (y == centerY - 1) {
                        if (road)
                            material = Math.abs(xo) == 2 || Math.abs(zo) == 2
                                    ? "polished_andesite_stairs" : "polished_andesite";
                        else if (distance > 55) material = "white_concrete";
                        else if (distance > 50) material = (xo + zo) % 8 == 0 ? "glowstone" : "light_gray_concrete";
                        else if (distance > 45) material = "gray_concrete";
                        else if (distance > 40) material = "light_gray_concrete";
                        else material = random.nextInt(10) == 0 ? "light_gray_concrete" : "white_concrete";
                    } else material = y >= centerY - 3 ? "stone_bricks" : "stone";
                    put(cells, x, y, z, material);
                }
            }
        }

        // Ring-shaped housing around the center (15 blocks high)
        for (int y = 0; y < 15; y++)
            for (int angle = 0; angle < 360; angle += 2)
                for (int radius = 28; radius <= 40; radius++) {
                    // The cast truncates, and nearby angles round to the same block, which the map
                    // merges. Since angle is even, angle % 30 < 2 holds only at multiples of 30,
                    // giving 12 iron columns.
                    int x = (int) (site.x() + Math.cos(Math.toRadians(angle)) * radius);
                    int z = (int) (site.z() + Math.sin(Math.toRadians(angle)) * radius);
                    if (radius >= 39)
                        put(cells, x, centerY + y, z, housing(angle, random)); // Outer walls with detail
                    else if (radius <= 29)
                        put(cells, x, centerY + y, z, "light_gray_concrete"); // Inner support
                    else if (radius == 33 || radius == 35)
                        if (angle % 30 < 2)
                            put(cells, x, centerY + y, z, "iron_block"); // Support columns
                }
        // Runs after the housing, so these panes replace outer wall blocks every 45 degrees.
        for (int angle = 0; angle < 360; angle += 45)
            for (int y = 5; y < 10; y++)
                put(cells, (int) (site.x() + Math.cos(Math.toRadians(angle)) * 39), centerY + y,
                        (int) (site.z() + Math.sin(Math.toRadians(angle)) * 39), "glass_pane");

        // Massive central reactor with three energy layers (10 block radius)
        for (int xo = -10; xo <= 10; xo++)
            for (int yo = -10; yo <= 10; yo++)
                for (int zo = -10; zo <= 10; zo++) {
                    // A sphere of radius 10 centred 12 blocks above centerY, in three shells:
                    // glowstone under 5, blue glass under 8, sea lantern out to 10.
                    double distance = Math.sqrt(xo * xo + yo * yo + zo * zo);
                    if (distance > 10) continue;
                    put(cells, blockX(site, xo), centerY + 12 + yo, blockZ(site, zo),
                            distance < 5 ? "glowstone" : distance < 8 ? "blue_stained_glass" : "sea_lantern");
                }
        put(cells, cx, centerY + 12, cz, "beacon");

        // Massive exhaust nozzle pointing east (70 blocks long)
        for (int i = 0; i < 70; i++) {
            // The width narrows from 30 down to 15 at i 69 (15.2 before truncation). Only a shell
            // about 2 blocks thick and a core under width/6 are written. The last 13 slices use
            // blackstone, and only the cores of the last 6 slices draw from random.
            int width = (int) (30 - 15 * (i / 70.0));
            for (int yo = -width / 2; yo <= width / 2; yo++)
                for (int zo = -width / 2; zo <= width / 2; zo++) {
                    double distance = Math.sqrt(yo * yo + zo * zo);
                    if (distance > width / 2.0) continue;
                    if (distance > width / 2.0 - 2)
                        put(cells, blockX(site, i + 50), centerY + yo, blockZ(site, zo),
                                i > 56 ? "blackstone" : "gray_concrete");
                    else if (distance < width / 6.0)
                        put(cells, blockX(site, i + 50), centerY + yo, blockZ(site, zo),
                                i > 63 ? random.nextInt(2) == 0 ? "glowstone" : "sea_lantern" : "blue_stained_glass");
                }
        }

        // Four copper support legs from the ground up to the platform
        for (int engine = 0; engine < 4; engine++) {
            // Legs stand 45 blocks out at 0, 90, 180 and 270 degrees, each a 7x7 column running
            // from its own ground up to centerY + 5.
            double angle = Math.toRadians(90 * engine);
            int cxe = (int) (site.x() + Math.cos(angle) * 45);
            int cze = (int) (site.z() + Math.sin(angle) * 45);
            int ground = terrain.sample(cxe, cze).firstAirY() - 1;
            for (int y = ground; y <= centerY + 5; y++)
                for (int xo = -3; xo <= 3; xo++)
                    for (int zo = -3; zo <= 3; zo++)
                        put(cells, cxe + xo, y, cze + zo,
                                y == ground ? "white_concrete"
                                        : y < ground + 3 ? "iron_block"
                                        : random.nextInt(5) == 0 ? "oxidized_copper" : "copper_block");
            for (int y = ground; y <= centerY + 5; y += 2) put(cells, cxe, y, cze, "iron_chain");
        }

        // Small control room beside the pad
        int roomX = blockX(site, 0), roomZ = blockZ(site, 65);
        // The room takes the ground sampled at its centre only, and its interior is written
        // explicitly as air.
        int ground = terrain.sample(roomX, roomZ).firstAirY() - 1;
        for (int x = roomX - 5; x <= roomX + 5; x++)
            for (int z = roomZ - 4; z <= roomZ + 4; z++)
                for (int y = ground; y <= ground + 7; y++) {
                    boolean wall = x == roomX - 5 || x == roomX + 5 || z == roomZ - 4 || z == roomZ + 4;
                    put(cells, x, y, z,
                            y == ground ? "polished_andesite"
                                    : y == ground + 7 ? "oxidized_cut_copper_stairs"
                                    : wall ? x == roomX + 5 && y > ground + 1 && y < ground + 6
                                    ? "glass_pane" : "white_concrete" : "air");
                }
        put(cells, roomX - 3, ground + 2, roomZ, "redstone_lamp");
        put(cells, roomX - 3, ground + 3, roomZ, "stone_button");
        put(cells, roomX - 3, ground + 4, roomZ, "redstone_lamp");
        // minY is inclusive and maxY exclusive in the check that follows.
        int minBuild = Integer.MAX_VALUE, maxBuild = Integer.MIN_VALUE;
        for (ChunkBlueprint.Position position : cells.keySet()) {
            minBuild = Math.min(minBuild, position.y());
            maxBuild = Math.max(maxBuild, position.y());
        }
        // The materializer catches this and skips the site instead of generating a clipped
        // structure.
        if (minBuild < minY || maxBuild >= maxY)
            throw new IllegalArgumentException("Whole mega thruster exceeds world height bounds");
        // A name-based UUID, so the same world seed and site index always give the same instance
        // id.
        UUID instance = UUID.nameUUIDFromBytes(("mega-thruster:" + VERSION + ":" + worldSeed + ":" + candidate.site().index()).getBytes(StandardCharsets.UTF_8));
        ChunkBlueprint blueprint = new ChunkBlueprint(instance, "mega-thruster", VERSION,
                cells.entrySet().stream().map(entry -> new ChunkBlueprint.Placement(entry.getKey(), entry.getValue())).toList());
        blueprint.slices(MAX_SLICE_BLOCKS);
        return new Plan(blueprint, centerY);
    }

    /**
     * Alternates 15-degree bands: angles 0-14 use gray concrete with a one-in-twenty copper draw,
     * and angles 15-29 use light gray with no draw.
     */
    private static String housing(int angle, Random random) {
        // Varied architectural materials for a more monumental structure
        return angle / 15 % 2 == 0
                ? random.nextInt(20) == 0 ? "oxidized_copper" : "gray_concrete"
                : "light_gray_concrete";
    }

    /**
     * Replacing a key keeps its first insertion position in the LinkedHashMap.
     */
    private static void put(Map<ChunkBlueprint.Position, String> cells, int x, int y, int z, String material) {
        cells.put(new ChunkBlueprint.Position(x, y, z), "minecraft:" + material);
    }

    /**
     * Truncates toward zero rather than flooring: site x 10.7 with offset -60 gives -49.3, which
     * becomes -49.
     */
    private static int blockX(MegaThrusterLocations.Site site, double offset) { return (int) (site.x() + offset); }
    private static int blockZ(MegaThrusterLocations.Site site, double offset) { return (int) (site.z() + offset); }
}
