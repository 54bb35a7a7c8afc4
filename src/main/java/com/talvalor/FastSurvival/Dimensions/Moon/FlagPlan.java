/*
 * Derives moon flags from the world seed and owner chunk alone, with no world access. candidate
 * draws a position, facing and outcome from a per-chunk java.util.Random.
 * winsSameFeatureArbitration and winsClaySpiralPrecedence regenerate nearby flag candidates and
 * clay spirals to decide which feature keeps contested columns. resolve turns a surviving
 * candidate and a center height into block placements. Because every decision is recomputed from
 * the seed, neighbouring chunks can reach matching verdicts independently, and the order of random
 * draws in candidate is part of that behaviour.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

final class FlagPlan {
    /**
     * Also part of the spawner operation id computed in FlagMaterializer.
     */
    static final int PLAN_VERSION = 1;
    /**
     * Mixed with the world seed and owner chunk into each candidate's seed.
     */
    static final long FEATURE_SALT = 5_570_758_461_686_034_481L;
    /**
     * Height of the fence column; resolve puts the top fence at centerY + FLAG_HEIGHT - 1.
     */
    static final int FLAG_HEIGHT = 3;
    /**
     * A flag reaches at most one block sideways from its center, through the lamp or spawner.
     */
    static final int MAXIMUM_HORIZONTAL_REACH = 1;
    /**
     * Both radii evaluate to 1, so both arbitration scans cover the 3 by 3 owner chunks around a
     * flag.
     */
    static final int OVERLAP_OWNER_CHUNK_RADIUS =
            ownerChunkRadiusFor(MAXIMUM_HORIZONTAL_REACH);
    // Clay spirals reach up to ten blocks horizontally.
    static final int CLAY_SPIRAL_OWNER_CHUNK_RADIUS =
            ownerChunkRadiusFor(10);

    private static final long PRIORITY_SALT = 5_787_769_076_156_290_137L;

    private FlagPlan() {
    }

    /**
     * A center can lie anywhere in its owner chunk, so another feature's reach extends past a
     * chunk edge. The radius counts the chunks that spans: reach 10 gives floorDiv(26, 16) = 1.
     */
    private static int ownerChunkRadiusFor(int otherHorizontalReach) {
        int ownedCoordinateReach = 16 + otherHorizontalReach;
        return Math.floorDiv(ownedCoordinateReach, 16);
    }

    static Optional<Candidate> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        long seed = GenerationRandom.featureSeed(worldSeed, FEATURE_SALT, ownerChunkX, ownerChunkZ);
        Random random = new Random(seed);
        // Only draws 0 to 8 keep a candidate, which is 9 chances in 215.
        if (random.nextInt(215) > 8) {
            return Optional.empty();
        }

        // The center always lies inside the owner chunk: chunk 3 gives x from 48 to 63.
        int centerX = (ownerChunkX << 4) + random.nextInt(16);
        int centerZ = (ownerChunkZ << 4) + random.nextInt(16);
        Direction direction = Direction.values()[random.nextInt(Direction.values().length)];
        Outcome outcome;
        // Nested chances pick the outcome. Failing the first gives a zombie spawner; passing it
        // lets the second choose between no neighbour and a redstone lamp.
        if (GenerationRandom.chanceInclusive(random, 30, 100)) {
            outcome = GenerationRandom.chanceInclusive(random, 20, 100)
                    ? Outcome.NO_NEIGHBOR
                    : Outcome.REDSTONE_LAMP;
        } else {
            outcome = Outcome.ZOMBIE_SPAWNER;
        }

        // Priority is mixed from the seed, not drawn from the random, so it does not depend on the
        // draws above.
        long priority = GenerationRandom.mix64(seed ^ 0x5052_494F_5249_5459L);
        return Optional.of(new Candidate(
                ownerChunkX,
                ownerChunkZ,
                seed,
                priority,
                centerX,
                centerZ,
                direction,
                outcome
        ));
    }

    /**
     * Recomputes candidates in the surrounding owner chunks. This flag loses to any neighbour
     * whose footprint shares a column with it and whose priority is higher; only direct overlap
     * with this candidate is weighed.
     */
    static boolean winsSameFeatureArbitration(long worldSeed, Candidate candidate) {
        for (int deltaX = -OVERLAP_OWNER_CHUNK_RADIUS;
             deltaX <= OVERLAP_OWNER_CHUNK_RADIUS;
             deltaX++) {
            for (int deltaZ = -OVERLAP_OWNER_CHUNK_RADIUS;
                 deltaZ <= OVERLAP_OWNER_CHUNK_RADIUS;
                 deltaZ++) {
                // The own chunk is skipped because a chunk yields at most one candidate.
                if (deltaX == 0 && deltaZ == 0) {
                    continue;
                }

                Optional<Candidate> otherOptional = candidate(
                        worldSeed,
                        candidate.ownerChunkX() + deltaX,
                        candidate.ownerChunkZ() + deltaZ
                );
                if (otherOptional.isEmpty()) {
                    continue;
                }

                Candidate other = otherOptional.get();
                if (!hasPossibleHorizontalOverlap(candidate, other)) {
                    continue;
                }
                // comparePriority cannot return 0 here because the owner chunks differ, so exactly
                // one of two overlapping flags wins that pair.
                if (comparePriority(other, candidate) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The flag yields to any clay spiral within the radius that wins its own arbitration and may
     * write or read one of the flag's columns. Unlike the flag scan, this scan includes the own
     * chunk.
     */
    static boolean winsClaySpiralPrecedence(long worldSeed, Candidate candidate) {
        Set<HorizontalCoordinate> flagColumns = horizontalFootprint(candidate);
        for (int deltaX = -CLAY_SPIRAL_OWNER_CHUNK_RADIUS;
             deltaX <= CLAY_SPIRAL_OWNER_CHUNK_RADIUS;
             deltaX++) {
            for (int deltaZ = -CLAY_SPIRAL_OWNER_CHUNK_RADIUS;
                 deltaZ <= CLAY_SPIRAL_OWNER_CHUNK_RADIUS;
                 deltaZ++) {
                Optional<ClaySpiralPlan.Candidate> spiral = ClaySpiralPlan.candidate(
                        worldSeed,
                        candidate.ownerChunkX() + deltaX,
                        candidate.ownerChunkZ() + deltaZ
                );
                if (spiral.isEmpty()
                        || !ClaySpiralPlan.winsArbitration(worldSeed, spiral.get())) {
                    continue;
                }
                boolean writesOnFlagColumn = touchesAnyColumn(
                        flagColumns,
                        ClaySpiralPlan.possibleHorizontalFootprint(spiral.get())
                );
                boolean readsOnFlagColumn = touchesAnyColumn(
                        flagColumns,
                        ClaySpiralPlan.possibleReadFootprint(spiral.get())
                );
                if (writesOnFlagColumn || readsOnFlagColumn) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Converts clay-spiral coordinates into this class's record, so the set lookup compares like
     * records.
     */
    private static boolean touchesAnyColumn(Set<HorizontalCoordinate> footprint,
                                            Set<ClaySpiralPlan.HorizontalCoordinate> columns) {
        for (ClaySpiralPlan.HorizontalCoordinate column : columns) {
            if (footprint.contains(new HorizontalCoordinate(column.x(), column.z()))) {
                return true;
            }
        }
        return false;
    }

    static boolean hasPossibleHorizontalOverlap(Candidate first, Candidate second) {
        Set<HorizontalCoordinate> firstFootprint = horizontalFootprint(first);
        return horizontalFootprint(second).stream().anyMatch(firstFootprint::contains);
    }

    /**
     * The center column plus, unless the outcome is NO_NEIGHBOR, the column one step in the
     * candidate's direction. The returned set cannot be modified.
     */
    static Set<HorizontalCoordinate> horizontalFootprint(Candidate candidate) {
        Set<HorizontalCoordinate> footprint = new LinkedHashSet<>();
        footprint.add(new HorizontalCoordinate(candidate.centerX(), candidate.centerZ()));
        if (candidate.outcome() != Outcome.NO_NEIGHBOR) {
            footprint.add(new HorizontalCoordinate(
                    candidate.centerX() + candidate.direction().deltaX(),
                    candidate.centerZ() + candidate.direction().deltaZ()
            ));
        }
        return Set.copyOf(footprint);
    }

    /**
     * Example: a center of (10, 64, 20) facing EAST with a lamp gives fences at y 64, 65 and 66
     * and a lamp at (11, 66, 20).
     */
    static Blueprint resolve(Candidate candidate, int centerY) {
        BlockCoordinate embeddedTop = new BlockCoordinate(
                candidate.centerX(),
                centerY + FLAG_HEIGHT - 1,
                candidate.centerZ()
        );
        List<Placement> placements = new ArrayList<>();
        placements.add(new Placement(embeddedTop, BlockMaterial.BIRCH_FENCE));
        placements.add(new Placement(
                new BlockCoordinate(candidate.centerX(), centerY + 1, candidate.centerZ()),
                BlockMaterial.BIRCH_FENCE
        ));
        placements.add(new Placement(
                new BlockCoordinate(candidate.centerX(), centerY, candidate.centerZ()),
                BlockMaterial.BIRCH_FENCE
        ));

        Optional<BlockCoordinate> spawnerTarget = Optional.empty();
        if (candidate.outcome() != Outcome.NO_NEIGHBOR) {
            BlockCoordinate neighbor = new BlockCoordinate(
                    embeddedTop.x() + candidate.direction().deltaX(),
                    embeddedTop.y(),
                    embeddedTop.z() + candidate.direction().deltaZ()
            );
            // ZOMBIE_SPAWNER maps to SPAWNER, and a spawner target is recorded only in that case.
            BlockMaterial material = candidate.outcome() == Outcome.REDSTONE_LAMP
                    ? BlockMaterial.REDSTONE_LAMP
                    : BlockMaterial.SPAWNER;
            placements.add(new Placement(neighbor, material));
            if (material == BlockMaterial.SPAWNER) {
                spawnerTarget = Optional.of(neighbor);
            }
        }
        return new Blueprint(candidate, centerY, List.copyOf(placements), spawnerTarget);
    }

    /**
     * Orders by priority as an unsigned 64-bit value, then by owner chunk x, then z, so candidates
     * from different chunks never compare equal.
     */
    private static int comparePriority(Candidate first, Candidate second) {
        int unsignedPriority = Long.compareUnsigned(first.priority(), second.priority());
        if (unsignedPriority != 0) {
            return unsignedPriority;
        }
        int chunkX = Integer.compare(first.ownerChunkX(), second.ownerChunkX());
        if (chunkX != 0) {
            return chunkX;
        }
        return Integer.compare(first.ownerChunkZ(), second.ownerChunkZ());
    }

    enum Outcome {
        NO_NEIGHBOR,
        REDSTONE_LAMP,
        ZOMBIE_SPAWNER
    }

    /**
     * Unit offsets on the x/z plane; NORTH is negative z and EAST is positive x.
     */
    enum Direction {
        NORTH(0, -1),
        SOUTH(0, 1),
        EAST(1, 0),
        WEST(-1, 0);

        private final int deltaX;
        private final int deltaZ;

        Direction(int deltaX, int deltaZ) {
            this.deltaX = deltaX;
            this.deltaZ = deltaZ;
        }

        int deltaX() {
            return deltaX;
        }

        int deltaZ() {
            return deltaZ;
        }
    }

    enum BlockMaterial {
        BIRCH_FENCE,
        REDSTONE_LAMP,
        SPAWNER
    }

    /**
     * instanceSeed is the per-chunk feature seed that drove every draw for this candidate.
     */
    record Candidate(
            int ownerChunkX,
            int ownerChunkZ,
            long instanceSeed,
            long priority,
            int centerX,
            int centerZ,
            Direction direction,
            Outcome outcome
    ) {
    }

    record HorizontalCoordinate(int x, int z) {
    }

    record BlockCoordinate(int x, int y, int z) {
    }

    record Placement(BlockCoordinate coordinate, BlockMaterial material) {
    }

    record Blueprint(
            Candidate candidate,
            int centerY,
            List<Placement> placements,
            Optional<BlockCoordinate> spawnerTarget
    ) {
        /**
         * Copies placements into an unmodifiable list and rejects a null spawnerTarget, so an
         * absent spawner must be given as Optional.empty().
         */
        Blueprint {
            placements = List.copyOf(placements);
            spawnerTarget = Objects.requireNonNull(spawnerTarget, "spawnerTarget");
        }
    }
}
