/*
 * Decides from the world seed alone whether a chunk owns a clay spiral and with what shape, then
 * resolves that shape into concrete block placements. candidate draws every parameter from one
 * seeded Random in a fixed order, so the same seed and chunk always give the same result.
 * winsArbitration rebuilds the candidates of nearby chunks and keeps this one only if no
 * overlapping neighbour outranks it, which lets each chunk reach the same verdict without shared
 * state. resolve then replays placementSeed over the points produced by relativePoints, which also
 * supply the footprint used during arbitration.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/** Deterministically decides and resolves the finite clay spiral features owned by one generation chunk. */
final class ClaySpiralPlan {

    /**
     * Mixed with the world seed and owner chunk to give each chunk its own instance seed; changing
     * it moves every spiral.
     */
    static final long FEATURE_SALT = 4849322750676840497L;
    static final int MAXIMUM_RADIUS = 10;
    static final int MAXIMUM_HEIGHT = 50;
    /**
     * Centers lie within 16 blocks of their chunk origin and arms reach at most 10 blocks out, so
     * centers in chunks 3 apart are at least 33 blocks apart and can never overlap; 2 chunks
     * covers every possible collision.
     */
    static final int OVERLAP_OWNER_CHUNK_RADIUS = 2;

    /**
     * XORed into the instance seed before mixing so the priority is not just the seed itself.
     */
    private static final long PRIORITY_SALT = 0x5052494F52495459L;

    enum BlockMaterial {
        WHITE_CONCRETE,
        LIGHT_GRAY_CONCRETE,
        LIME_STAINED_GLASS,
        LIME_CONCRETE
    }

    /**
     * All fields come from one Random sequence; centerX and centerZ are block coordinates inside
     * the owner chunk.
     */
    record Candidate(int ownerChunkX,
                     int ownerChunkZ,
                     long instanceSeed,
                     long priority,
                     int centerX,
                     int centerZ,
                     int radius,
                     int height,
                     int spiralCount,
                     BlockMaterial ordinaryMaterial,
                     long placementSeed) {
    }

    record BlockCoordinate(int x, int y, int z) {
    }

    record Placement(BlockCoordinate coordinate, BlockMaterial material) {
    }

    /**
     * rawPointCount counts generated points before coordinates are merged, so it can exceed
     * placements().size().
     */
    record Blueprint(Candidate candidate,
                     int centerY,
                     boolean acidSubstrate,
                     List<Placement> placements,
                     int rawPointCount) {
    }

    private record RelativePoint(int x, int y, int z) {
    }

    private ClaySpiralPlan() {
    }

    /**
     * The draw order below is part of the output; inserting or reordering a draw changes every
     * spiral in existing worlds.
     */
    static Optional<Candidate> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        long instanceSeed = GenerationRandom.featureSeed(worldSeed, FEATURE_SALT, ownerChunkX, ownerChunkZ);
        Random random = new Random(instanceSeed);

        // A chunk owns a spiral with a chance of 2/950.
        if (random.nextInt(950) > 1) return Optional.empty();

        // Shifting by 4 gives the chunk's lowest block coordinate, e.g. chunk -1 gives -16, so the
        // center falls in -16..-1.
        int centerX = (ownerChunkX << 4) + random.nextInt(16);
        int centerZ = (ownerChunkZ << 4) + random.nextInt(16);
        int radius = GenerationRandom.betweenInclusive(random, 5, MAXIMUM_RADIUS);
        // In the shorter branch the radius is added on top of the drawn height, so wider spirals
        // are also taller.
        int height = GenerationRandom.chanceInclusive(random, 2, 100)
                ? GenerationRandom.betweenInclusive(random, 20, MAXIMUM_HEIGHT)
                : GenerationRandom.betweenInclusive(random, 10, 18) + radius;
        int spiralCount = GenerationRandom.betweenInclusive(random, 2, 4);
        // Radius 5 spirals get one arm fewer than drawn, so they can end up with a single arm.
        if (radius < 6) spiralCount--;
        BlockMaterial ordinaryMaterial = GenerationRandom.chanceInclusive(random, 50, 100)
                ? BlockMaterial.LIGHT_GRAY_CONCRETE
                : BlockMaterial.WHITE_CONCRETE;
        // Drawn last so resolve gets its own sequence without disturbing the shape parameters
        // drawn above.
        long placementSeed = random.nextLong();

        // Deterministic tie-breaker between overlapping candidates.
        long priority = GenerationRandom.mix64(instanceSeed ^ PRIORITY_SALT);
        return Optional.of(new Candidate(ownerChunkX, ownerChunkZ, instanceSeed, priority, centerX, centerZ,
                radius, height, spiralCount, ordinaryMaterial, placementSeed));
    }

    /**
     * Returns false as soon as any candidate within two chunks both shares a column with this one
     * and outranks it.
     */
    static boolean winsArbitration(long worldSeed, Candidate candidate) {
        for (int dx = -OVERLAP_OWNER_CHUNK_RADIUS; dx <= OVERLAP_OWNER_CHUNK_RADIUS; dx++) {
            for (int dz = -OVERLAP_OWNER_CHUNK_RADIUS; dz <= OVERLAP_OWNER_CHUNK_RADIUS; dz++) {
                if (dx == 0 && dz == 0) continue;

                Optional<Candidate> neighbor = candidate(worldSeed,
                        candidate.ownerChunkX() + dx,
                        candidate.ownerChunkZ() + dz);
                if (neighbor.isEmpty()) continue;

                Candidate nearbyCandidate = neighbor.get();
                if (hasPossibleHorizontalOverlap(candidate, nearbyCandidate)
                        && comparePriority(nearbyCandidate, candidate) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Overlap is judged on shared columns only; two spirals at different heights still count as
     * overlapping.
     */
    static boolean hasPossibleHorizontalOverlap(Candidate first, Candidate second) {
        Set<HorizontalCoordinate> firstArea = possibleHorizontalFootprint(first);
        for (HorizontalCoordinate coordinate : possibleHorizontalFootprint(second)) {
            if (firstArea.contains(coordinate)) return true;
        }
        return false;
    }

    static Set<HorizontalCoordinate> possibleHorizontalFootprint(Candidate candidate) {
        Set<HorizontalCoordinate> coordinates = new LinkedHashSet<>();
        for (RelativePoint relativePoint : relativePoints(candidate)) {
            coordinates.add(new HorizontalCoordinate(candidate.centerX() + relativePoint.x(),
                    candidate.centerZ() + relativePoint.z()));
        }
        return Set.copyOf(coordinates);
    }

    /** Only the center column is read when placing a spiral. */
    static Set<HorizontalCoordinate> possibleReadFootprint(Candidate candidate) {
        return Set.of(new HorizontalCoordinate(candidate.centerX(), candidate.centerZ()));
    }

    record HorizontalCoordinate(int x, int z) {
    }

    /**
     * Priorities compare unsigned, then owner chunk X, then Z; distinct owners never compare
     * equal, so of any overlapping pair the lower-ranked one always drops out.
     */
    private static int comparePriority(Candidate first, Candidate second) {
        int unsignedLongComparison = Long.compareUnsigned(first.priority(), second.priority());
        if (unsignedLongComparison != 0) return unsignedLongComparison;

        int xComparison = Integer.compare(first.ownerChunkX(), second.ownerChunkX());
        if (xComparison != 0) return xComparison;
        return Integer.compare(first.ownerChunkZ(), second.ownerChunkZ());
    }

    /**
     * Every point consumes two draws in the same order whatever the substrate, so the lime and
     * ordinary variants share one sequence.
     */
    static Blueprint resolve(Candidate candidate, int centerY, boolean acidSubstrate) {
        Random placementRandom = new Random(candidate.placementSeed());

        // Repeated coordinates keep the first material placed there.
        Map<BlockCoordinate, BlockMaterial> uniquePlacements = new LinkedHashMap<>();
        List<RelativePoint> relativePoints = relativePoints(candidate);
        for (RelativePoint relativePoint : relativePoints) {
            // Always true; the draw still advances the random sequence.
            boolean placeBlock = placementRandom.nextInt(1000) < 1000;
            // Drawn even when acidSubstrate is false, keeping later draws aligned.
            boolean useConcrete = GenerationRandom.chanceInclusive(placementRandom, 50, 100);
            if (placeBlock) {
                BlockMaterial material = acidSubstrate
                        ? (useConcrete ? BlockMaterial.LIME_CONCRETE : BlockMaterial.LIME_STAINED_GLASS)
                        : candidate.ordinaryMaterial();
                BlockCoordinate coordinate = new BlockCoordinate(
                        candidate.centerX() + relativePoint.x(),
                        centerY + relativePoint.y(),
                        candidate.centerZ() + relativePoint.z());
                uniquePlacements.putIfAbsent(coordinate, material);
            }
        }

        List<Placement> placements = new ArrayList<>(uniquePlacements.size());
        uniquePlacements.forEach((coordinate, material) ->
                placements.add(new Placement(coordinate, material)));
        return new Blueprint(candidate, centerY, acidSubstrate, List.copyOf(placements), relativePoints.size());
    }

    /**
     * Builds each arm as a helix that starts at an evenly spaced angle at y 0 and climbs until
     * reaching the height. With height 20, y after k steps is 0.6k + 0.0005k(k-1): step 32 gives
     * 19.696 and step 33 gives 20.328, so each arm has 33 points.
     */
    private static List<RelativePoint> relativePoints(Candidate candidate) {
        List<RelativePoint> points = new ArrayList<>();
        for (int spiral = 0; spiral < candidate.spiralCount(); spiral++) {
            // Integer division is exact for arm counts 1 to 4, giving 360, 180, 120 or 90 degrees
            // between arm starts.
            double angle = spiral * (360 / candidate.spiralCount()) * (Math.PI / 180);
            double y = 0.0;
            double stepX = 0.6; // Vertical step between consecutive points.
            while (y < candidate.height()) {
                double horizontalX = Math.sin(angle) * candidate.radius();
                double horizontalZ = Math.cos(angle) * candidate.radius();
                // Flooring rounds negative offsets down, so -0.3 becomes -1 rather than 0 and both
                // sides of the center are treated alike; nearby points can floor to the same
                // block.
                points.add(new RelativePoint(floor(horizontalX), floor(y), floor(horizontalZ)));
                y += stepX;
                // For large radii the arc turned per step is close to 1.2 blocks; radius 5 turns
                // about 0.24 radians.
                angle -= Math.asin(1.2 / candidate.radius()); // Independent of the current vertical layer.
                stepX += 0.001; // The step grows slightly with each point.
            }
        }
        return List.copyOf(points);
    }

    /**
     * Math.floor before the cast so negative values round down, not toward zero.
     */
    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
