/*
 * Decides per chunk whether a moon crater exists and plans its blocks. candidate and plan each
 * seed a fresh Random from the feature seed, so both see the same draws; resolve then reads the
 * surface through the Height callback, rejects craters outside the height limits or near a mega
 * thruster, and keeps drawing from the same stream for the ore core. Placements come out in the
 * insertion order of a map keyed by position.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster.MegaThrusterLocations;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bukkit.util.Vector;

/**
 * Deterministic crater selection and block planning for the moon.
 *
 * <p>A chunk gets a crater candidate when its draw from {@code nextInt(180)} is at most 24;
 * the candidate then draws x, z, the large-crater roll and the radius.</p>
 */
public final class MoonCraterPlan {
    public static final long FEATURE_SALT = 4851011578827518001L;
    public static final int VERSION = 1;

    private MoonCraterPlan() {}

    /**
     * The crater takes this value at its centre as the surface and centres the air ball on it.
     */
    @FunctionalInterface
    public interface Height { int highestOccupiedY(int x, int z); }
    public record Position(int x, int y, int z) {}
    public record Placement(Position position, String material) {}
    public record Candidate(int ownerChunkX, int ownerChunkZ, int x, int z, int radius, long priority) {
        /**
         * Claims the square from radius below to radius above the centre on both x and z.
         */
        public GenerationReservations.Reservation reservation() {
            return new GenerationReservations.Reservation(
                    new GenerationReservations.Instance(GenerationReservations.Feature.MOON_CRATER, VERSION, ownerChunkX, ownerChunkZ, "crater"),
                    priority, List.of(new GenerationReservations.Rectangle(x - radius, z - radius, x + radius, z + radius)));
        }
    }
    public record Blueprint(Candidate candidate, int surfaceY, List<Placement> placements) {
        public Blueprint { placements = List.copyOf(placements); }
    }

    public static Optional<Candidate> candidate(long seed, int chunkX, int chunkZ) {
        return draw(seed, chunkX, chunkZ, new Random(GenerationRandom.featureSeed(seed, FEATURE_SALT, chunkX, chunkZ)));
    }

    private static Optional<Candidate> draw(long seed, int chunkX, int chunkZ, Random random) {
        if (random.nextInt(180) > 24) return Optional.empty();
        int x = chunkX * 16 + random.nextInt(16), z = chunkZ * 16 + random.nextInt(16);
        // An 11 in 100 roll allows radius 3 to 16; otherwise the radius is 3 to 8.
        int radius = random.nextInt(100) <= 10 ? random.nextInt(14) + 3 : random.nextInt(6) + 3;
        // Priority reuses the feature seed that also seeds the Random.
        return Optional.of(new Candidate(chunkX, chunkZ, x, z, radius, GenerationRandom.featureSeed(seed, FEATURE_SALT, chunkX, chunkZ)));
    }

    public static Optional<Blueprint> plan(long seed, int chunkX, int chunkZ, Height height, int minHeight, int maxHeight) {
        return resolve(seed, chunkX, chunkZ, new Random(GenerationRandom.featureSeed(seed, FEATURE_SALT, chunkX, chunkZ)), height, minHeight, maxHeight);
    }

    /**
     * Draws the candidate from the given stream and plans the crater's air sphere and ore deposit.
     *
     * <p>Returns empty when the chunk has no candidate, the crater does not fit between the height
     * limits, or it lies within 150 blocks of a mega thruster.</p>
     */
    public static Optional<Blueprint> resolve(long seed, int chunkX, int chunkZ, Random random, Height height, int minHeight, int maxHeight) {
        Optional<Candidate> selected = draw(seed, chunkX, chunkZ, random);
        if (selected.isEmpty()) return Optional.empty();
        Candidate c = selected.get();
        // core is a third of the radius, rounded down: radius 9 gives 3.
        int surface = height.highestOccupiedY(c.x, c.z), radius = c.radius, core = radius / 3;
        // Surface 70, radius 9 and core 3 put the lowest block at 58, which must be at least
        // max(1, minHeight); the top, 79, must be below maxHeight.
        if (surface - radius - core < Math.max(1, minHeight) || surface + radius >= maxHeight) return Optional.empty();
        for (Vector thruster : MegaThrusterLocations.calculateThrusterLocations(seed)) {
            double dx = c.x - thruster.getX(), dy = surface - thruster.getY(), dz = c.z - thruster.getZ();
            // Distance is measured in three dimensions, with surface as the crater's height.
            if (dx*dx + dy*dy + dz*dz < 150.0 * 150.0) return Optional.empty();
        }

        // A later put for the same position replaces the value but keeps the first insertion slot,
        // so core blocks inside the ball overwrite AIR there.
        Map<Position, String> writes = new LinkedHashMap<>();
        // Points count when their squared length is at most (radius - 0.5) squared: radius 3
        // allows 6.25, so (2,1,1) at 6 is air and (2,2,0) at 8 is not.
        double limit = radius - 0.5;
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++)
            if (x*x + y*y + z*z <= limit * limit) writes.put(new Position(c.x + x, surface + y, c.z + z), "AIR");

        String ore = "STONE";
        int intensity = 0;
        // Every entry is rolled in list order, and the last success sets both the ore and its
        // stone chance; with no success the core stays STONE with intensity 0.
        for (OreDraw draw : ORES) if (GenerationRandom.chanceInclusive(random, draw.threshold, draw.maximum)) {
            ore = draw.material;
            intensity = draw.stoneChance;
        }
        // Places the core near the bottom of the ball: radius 16 gives surface - 15, radius 9
        // gives surface - 9.
        int coreY = surface - radius + radius / 10;
        double coreLimit = core + 0.5;
        for (int x = -core; x <= core; x++) for (int y = -core; y <= core; y++) for (int z = -core; z <= core; z++) {
            // The stone roll is made for every cell of the cube, including cells outside the
            // rounded core.
            String selectedOre = GenerationRandom.chanceInclusive(random, intensity, 100) ? "STONE" : ore;
            if (x*x + y*y + z*z <= coreLimit * coreLimit) writes.put(new Position(c.x + x, coreY + y, c.z + z), selectedOre);
        }
        return Optional.of(new Blueprint(c, surface,
                writes.entrySet().stream().map(e -> new Placement(e.getKey(), e.getValue())).toList()));
    }

    private record OreDraw(int threshold, int maximum, String material, int stoneChance) {}
    /**
     * Order matters, since later successful entries override earlier ones.
     */
    private static final List<OreDraw> ORES = List.of(
            new OreDraw(65, 100, "DIAMOND_ORE", 97), new OreDraw(35, 100, "IRON_ORE", 33),
            new OreDraw(25, 100, "GOLD_ORE", 38), new OreDraw(25, 100, "REDSTONE_ORE", 55),
            new OreDraw(14, 100, "DIAMOND_ORE", 76), new OreDraw(25, 100, "EMERALD_ORE", 68),
            new OreDraw(5, 100, "COAL_ORE", 45), new OreDraw(3, 100, "GLASS", 75),
            new OreDraw(3, 100, "COBBLESTONE", 75), new OreDraw(3, 100, "NETHERRACK", 70),
            new OreDraw(4, 100, "MAGMA_BLOCK", 60), new OreDraw(3, 100, "SOUL_SAND", 0),
            new OreDraw(4, 100, "SANDSTONE", 0), new OreDraw(1, 100, "QUARTZ_BLOCK", 0),
            new OreDraw(2, 100, "WATER", 55), new OreDraw(4, 100, "PACKED_ICE", 0),
            new OreDraw(5, 100, "OBSIDIAN", 0), new OreDraw(1, 100, "LAPIS_ORE", 0),
            new OreDraw(1, 100, "GLOWSTONE", 0), new OreDraw(1, 200, "GOLD_BLOCK", 0),
            new OreDraw(1, 300, "DIAMOND_BLOCK", 55), new OreDraw(1, 300, "EMERALD_BLOCK", 55),
            new OreDraw(1, 300, "IRON_BLOCK", 55), new OreDraw(1, 300, "LAPIS_BLOCK", 55),
            new OreDraw(1, 300, "REDSTONE_BLOCK", 60), new OreDraw(1, 300, "QUARTZ_BLOCK", 60),
            new OreDraw(1, 1000, "NETHERITE_BLOCK", 75), new OreDraw(1, 1000, "ANCIENT_DEBRIS", 55),
            new OreDraw(1, 200, "COBBLESTONE", 10));
}
