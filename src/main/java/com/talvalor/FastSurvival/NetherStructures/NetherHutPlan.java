/*
 * Derives a deterministic Nether hut candidate from a world seed and an owner chunk, decides
 * whether it beats nearby candidates, and expands it into ordered block placements plus a loot
 * manifest. candidate seeds a Random for each chunk and draws size, centre and corner direction.
 * resolve reseeds the same Random, replays those draws, and then continues the stream through the
 * wall, floor and loot draws. Arbitration rebuilds neighbour candidates from the seed alone, so
 * the outcome is the same whichever chunk asks first. No world access happens here; callers supply
 * centerY and the loot catalogue.
 */
package com.talvalor.FastSurvival.NetherStructures;

import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

/** Pure deterministic blueprint for a Nether hut instance. */
public final class NetherHutPlan {
    public static final int PLAN_VERSION = 1;
    public static final long FEATURE_SALT = 5640006777779344433L;
    public static final long PRIORITY_SALT = 5787769076156290137L;
    public static final int MAXIMUM_WRITE_REACH = 6;
    public static final int MAXIMUM_FEATURE_REACH = 12;
    /**
     * floorDiv(33, 16) is 2, so arbitration scans a 5 by 5 block of owner chunks around the
     * candidate.
     */
    public static final int OWNER_CHUNK_RADIUS = Math.floorDiv(33, 16);

    private NetherHutPlan() {
    }

    /** Exact sparse chunk-checkerboard gate; generation random is consumed only inside it. */
    public static Optional<Candidate> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        // Chunks whose coordinate sum is even never host a hut: (3, 4) sums to 7 and proceeds,
        // while (3, 5) sums to 8 and is rejected before any random draw.
        if (((ownerChunkX + ownerChunkZ) & 1) == 0) {
            return Optional.empty();
        }
        return Optional.of(deriveCandidate(worldSeed, ownerChunkX, ownerChunkZ));
    }

    /** Same as candidate; the checkerboard gate still applies. */
    public static Optional<Candidate> forcedCandidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        return candidate(worldSeed, ownerChunkX, ownerChunkZ);
    }

    private static Candidate deriveCandidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        // Each draw below is mirrored in replayCandidateDraws. Adding, removing or reordering one
        // here without the same change there shifts every wall, floor and loot draw in resolve.
        long instanceSeed = GenerationRandom.featureSeed(worldSeed, FEATURE_SALT, ownerChunkX, ownerChunkZ);
        Random plan = new Random(instanceSeed);

        int xWidth = GenerationRandom.betweenInclusive(plan, 6, 8);
        int zWidth = GenerationRandom.betweenInclusive(plan, 7, 12);
        // Unused draw kept so the random sequence stays the same.
        plan.nextInt(2);
        // The centre stays inside the owner chunk: chunk X 2 gives block X 32 plus 0..15.
        int centerX = (ownerChunkX << 4) + plan.nextInt(16);
        int centerZ = (ownerChunkZ << 4) + plan.nextInt(16);
        boolean negativeZ = GenerationRandom.chanceInclusive(plan, 50, 100);
        boolean negativeX = GenerationRandom.chanceInclusive(plan, 50, 100);
        // The corner sits half a width from the centre on the chosen sides, and walls are tallest
        // there. For example, xWidth 7 with negativeX gives -3, and zWidth 10 without negativeZ
        // gives 5.
        int cornerOffsetX = Math.floorDiv(xWidth, 2) * (negativeX ? -1 : 1);
        int cornerOffsetZ = Math.floorDiv(zWidth, 2) * (negativeZ ? -1 : 1);
        // Priority comes from the instance seed alone, so any chunk that recomputes this neighbour
        // gets the same value.
        long priority = GenerationRandom.mix64(instanceSeed ^ 0x5052494F52495459L);
        return new Candidate(ownerChunkX, ownerChunkZ, instanceSeed, priority, centerX, centerZ,
                xWidth, zWidth, cornerOffsetX, cornerOffsetZ);
    }

    /**
     * Read-only arbitration for the neighbours whose rectangles can
     * interact.  Complete neighbour priorities are compared; existing blocks
     * never participate.
     */
    public static Optional<Candidate> conflictingWinner(long worldSeed, Candidate candidate) {
        // Only neighbours whose own coordinate sum is odd yield a candidate. The result is the
        // first interacting neighbour in scan order (X ascending, then Z) that outranks this one,
        // not necessarily the highest-ranked one.
        for (int offsetX = -OWNER_CHUNK_RADIUS; offsetX <= OWNER_CHUNK_RADIUS; offsetX++) {
            for (int offsetZ = -OWNER_CHUNK_RADIUS; offsetZ <= OWNER_CHUNK_RADIUS; offsetZ++) {
                if (offsetX == 0 && offsetZ == 0) {
                    continue;
                }
                Optional<Candidate> mayInteract = candidate(worldSeed,
                        candidate.ownerChunkX() + offsetX,
                        candidate.ownerChunkZ() + offsetZ);
                if (mayInteract.isEmpty()) {
                    continue;
                }
                Candidate other = mayInteract.get();
                // Both the interaction test and the ranking are symmetric, and two distinct chunks
                // never fully tie. Of any two interacting candidates, exactly one outranks the
                // other.
                if (interacts(candidate, other) && comparePriority(other, candidate) > 0) {
                    return Optional.of(other);
                }
            }
        }
        return Optional.empty();
    }

    /** Returns true only if this candidate wins every potentially overlapping neighbour comparison. */
    public static boolean winsSameFeatureArbitration(long worldSeed, Candidate candidate) {
        return conflictingWinner(worldSeed, candidate).isEmpty();
    }

    /**
     * Either hut's write rectangle (half widths) touching the other's read rectangle (full widths)
     * counts. For example, with centres 10 apart on X, xWidth 6 and 8, and overlapping Z, the
     * first writes X -3..3 and the second reads X 2..18, so they interact.
     */
    static boolean interacts(Candidate first, Candidate second) {
        return rectanglesIntersect(first.writeBounds(), second.readBounds())
                || rectanglesIntersect(second.writeBounds(), first.readBounds());
    }

    private static boolean rectanglesIntersect(HorizontalBounds first, HorizontalBounds second) {
        // Bounds are inclusive, so rectangles that share only an edge column still intersect.
        return first.minimumX() <= second.maximumX()
                && first.maximumX() >= second.minimumX()
                && first.minimumZ() <= second.maximumZ()
                && first.maximumZ() >= second.minimumZ();
    }

    /** Unsigned complete-priority lexicographic comparison; coordinates are only terminal tie guards. */
    private static int comparePriority(Candidate first, Candidate second) {
        // Unsigned comparison treats priorities with the top bit set as the largest values, not as
        // negative ones.
        int priority = Long.compareUnsigned(first.priority(), second.priority());
        if (priority != 0) {
            return priority;
        }
        // The arguments are swapped on the tie guards, so with equal priority the smaller
        // ownerChunkX wins, then the smaller ownerChunkZ. For example, first at X 1 against second
        // at X 3 gives compare(3, 1) = 1, so first ranks higher.
        int x = Integer.compare(second.ownerChunkX(), first.ownerChunkX());
        return x != 0 ? x : Integer.compare(second.ownerChunkZ(), first.ownerChunkZ());
    }

    /** Resolve writes and loot from the same candidate stream; source chunks are never consulted. */
    public static Blueprint resolve(Candidate candidate, int centerY, NetherHutLootPlan.Catalogue catalogue) {
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(catalogue, "catalogue");
        // A fresh Random on the same seed, advanced past the candidate draws, makes resolve
        // reproducible without storing the stream.
        Random blueprintRandom = new Random(candidate.instanceSeed());
        replayCandidateDraws(blueprintRandom);
        Map<BlockCoordinate, Placement> resolved = new LinkedHashMap<>();
        int halfX = Math.floorDiv(candidate.xWidth(), 2);
        int halfZ = Math.floorDiv(candidate.zWidth(), 2);
        int cornerX = candidate.centerX() + candidate.cornerOffsetX();
        int cornerZ = candidate.centerZ() + candidate.cornerOffsetZ();
        // Walls follow the perimeter walk, and their height falls with distance from the corner.
        // Distance 0 gives 5 blocks, and distance 1 gives 3.5, so yOffset 0..3 (4 blocks).
        // Distance 4 gives 2, and about 11.1 or more gives none.
        for (BlockCoordinate base : perimeter(candidate.centerX(), centerY, candidate.centerZ(),
                candidate.xWidth(), candidate.zWidth())) {
            int deltaX = base.x() - cornerX;
            int deltaZ = base.z() - cornerZ;
            double distance = Math.sqrt((deltaX * deltaX) + (deltaZ * deltaZ));
            double height = Math.max(5.0D - (Math.sqrt(distance) * 1.5D), 0.0D);
            for (int yOffset = 0; yOffset < height; yOffset++) {
                mixPlacement(resolved, blueprintRandom,
                        new BlockCoordinate(base.x(), centerY + yOffset, base.z()), PlacementKind.WALL);
            }
        }
        // Floor rows run Z outer and X inner, one block below centerY; changing this order changes
        // which draws each block receives. floorDiv of 6 or 7 is 3, so both widths give 7 columns.
        for (int z = candidate.centerZ() - halfZ; z <= candidate.centerZ() + halfZ; z++) {
            for (int x = candidate.centerX() - halfX; x <= candidate.centerX() + halfX; x++) {
                mixPlacement(resolved, blueprintRandom, new BlockCoordinate(x, centerY - 1, z), PlacementKind.FLOOR);
            }
        }
        // The chest sits 1.3 blocks from the corner, back toward the centre. With offsets (3, -5)
        // the length is about 5.83, chestX = floor(cornerX + 0.5 - 0.67) = cornerX - 1, and chestZ
        // = floor(cornerZ + 0.5 + 1.11) = cornerZ + 1. The length is positive whenever a half
        // width is nonzero.
        double cornerLength = Math.sqrt((candidate.cornerOffsetX() * (double) candidate.cornerOffsetX())
                + (candidate.cornerOffsetZ() * (double) candidate.cornerOffsetZ()));
        int chestX = floor(cornerX + 0.5D + ((candidate.cornerOffsetX() / cornerLength) * -1.3D));
        int chestZ = floor(cornerZ + 0.5D + ((candidate.cornerOffsetZ() / cornerLength) * -1.3D));
        BlockCoordinate chest = new BlockCoordinate(chestX, centerY, chestZ);
        // The chest uses no random draws. It replaces any wall already mapped to this coordinate,
        // which keeps that key's original position in the map.
        resolved.put(chest, new Placement(chest, "TRAPPED_CHEST", PlacementKind.CHEST));
        // Loot is drawn after every placement draw, so any change to walls or floor also changes
        // the loot.
        NetherHutLootPlan.Manifest loot = NetherHutLootPlan.draw(blueprintRandom, catalogue);
        // Placements are ordered walls, then floor, then chest; within a kind, upper layers come
        // first, then ascending Z and X.
        List<Placement> placements = resolved.values().stream()
                .sorted(Comparator.comparingInt((Placement placement) -> placement.kind().order())
                        .thenComparing(Comparator.comparingInt((Placement placement) ->
                                placement.coordinate().y()).reversed())
                        .thenComparingInt(placement -> placement.coordinate().z())
                        .thenComparingInt(placement -> placement.coordinate().x()))
                .toList();
        // Throws NoSuchElementException when no WALL placement remains, for example if every wall
        // draw was skipped or replaced.
        Placement anchor = placements.stream()
                .filter(placement -> placement.kind() == PlacementKind.WALL)
                .max(Comparator.comparingInt(placement -> placement.coordinate().y()))
                .orElseThrow();
        return new Blueprint(candidate, centerY, placements, chest, anchor, loot);
    }

    /**
     * Must match deriveCandidate's draws in count, order and bounds. The results are discarded;
     * only the stream position matters.
     */
    private static void replayCandidateDraws(Random plan) {
        GenerationRandom.betweenInclusive(plan, 6, 8);
        GenerationRandom.betweenInclusive(plan, 7, 12);
        plan.nextInt(2);
        plan.nextInt(16);
        plan.nextInt(16);
        GenerationRandom.chanceInclusive(plan, 50, 100);
        GenerationRandom.chanceInclusive(plan, 50, 100);
    }

    /**
     * The chanceInclusive(1, 400) skip returns before the later draws, so the number of draws per
     * block varies and alignment holds only when blocks are replayed in the same order. The
     * 1-in-150 draw lowers the block by one. Magma is tested after quartz and overrides it. A
     * later put at the same coordinate replaces an earlier one, so a lowered wall at centerY - 1
     * inside the floor rectangle is overwritten by the floor.
     */
    private static void mixPlacement(Map<BlockCoordinate, Placement> placements, Random random,
                                     BlockCoordinate coordinate, PlacementKind kind) {
        if (GenerationRandom.chanceInclusive(random, 1, 400)) {
            return;
        }
        BlockCoordinate target = coordinate;
        if (GenerationRandom.chanceInclusive(random, 1, 150)) {
            target = new BlockCoordinate(coordinate.x(), coordinate.y() - 1, coordinate.z());
        }
        String material = "NETHERRACK";
        if (GenerationRandom.chanceInclusive(random, 10, 100)) {
            material = "NETHER_QUARTZ_ORE";
        }
        if (GenerationRandom.chanceInclusive(random, 20, 100)) {
            material = "MAGMA_BLOCK";
        }
        placements.put(target, new Placement(target, material, kind));
    }

    /**
     * Starts at the minimum corner and steps before adding, so the start corner is added last. The
     * walk spans xWidth + 1 columns: centre 0 with xWidth 7 covers X -3..4, and with xWidth 6 it
     * covers X -3..3.
     */
    static List<BlockCoordinate> perimeter(int centerX, int centerY, int centerZ, int xWidth, int zWidth) {
        List<BlockCoordinate> result = new ArrayList<>();
        int currentX = centerX - (xWidth / 2);
        int currentZ = centerZ - (zWidth / 2);
        int directionX = 1;
        int directionZ = 0;
        for (int side = 0; side < 4; side++) {
            int width = side % 2 == 0 ? xWidth : zWidth;
            for (int step = 0; step < width; step++) {
                currentX += directionX;
                currentZ += directionZ;
                BlockCoordinate coordinate = new BlockCoordinate(currentX, centerY, currentZ);
                if (!result.contains(coordinate)) {
                    result.add(coordinate);
                }
            }
            // Turning (dx, dz) into (-dz, dx) walks +X, +Z, -X, then -Z.
            int oldX = directionX;
            directionX = -directionZ;
            directionZ = oldX;
        }
        return List.copyOf(result);
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    public record HorizontalBounds(int minimumX, int maximumX, int minimumZ, int maximumZ) {
    }

    public record Candidate(int ownerChunkX, int ownerChunkZ, long instanceSeed, long priority,
                            int centerX, int centerZ, int xWidth, int zWidth,
                            int cornerOffsetX, int cornerOffsetZ) {
        /**
         * Write bounds use half widths, matching the floor rectangle. For example, centre 40 with
         * xWidth 7 gives X 37..43.
         */
        public HorizontalBounds writeBounds() {
            int halfX = xWidth / 2;
            int halfZ = zWidth / 2;
            return new HorizontalBounds(centerX - halfX, centerX + halfX,
                    centerZ - halfZ, centerZ + halfZ);
        }

        /**
         * Read bounds use full widths, twice the write reach on each axis.
         */
        public HorizontalBounds readBounds() {
            return new HorizontalBounds(centerX - xWidth, centerX + xWidth,
                    centerZ - zWidth, centerZ + zWidth);
        }
    }

    public record BlockCoordinate(int x, int y, int z) {
    }

    public enum PlacementKind {
        WALL(0), FLOOR(1), CHEST(2);

        /**
         * This is the sort key used by resolve; lower values come first.
         */
        private final int order;

        PlacementKind(int order) {
            this.order = order;
        }

        int order() {
            return order;
        }
    }

    public record Placement(BlockCoordinate coordinate, String materialName, PlacementKind kind) {
        public Placement {
            Objects.requireNonNull(coordinate, "coordinate");
            Objects.requireNonNull(materialName, "materialName");
            Objects.requireNonNull(kind, "kind");
        }
    }

    public record Blueprint(Candidate candidate, int centerY, List<Placement> placements,
                            BlockCoordinate chestTarget, Placement replayAnchor,
                            NetherHutLootPlan.Manifest lootManifest) {
        public Blueprint {
            // The copy stores an unmodifiable list and rejects null elements.
            placements = List.copyOf(placements);
            Objects.requireNonNull(chestTarget, "chestTarget");
            Objects.requireNonNull(replayAnchor, "replayAnchor");
            Objects.requireNonNull(lootManifest, "lootManifest");
        }

        /** True when the loot manifest has at least one slot. */
        public boolean hasContainerIntent() {
            return !lootManifest.slots().isEmpty();
        }
    }
}
