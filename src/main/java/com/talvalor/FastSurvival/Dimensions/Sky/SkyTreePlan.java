/*
 * Plans a deterministic sky tree for an owner chunk and turns it into block placements. candidate
 * and select roll rarity, center and traits, and Candidate.reservation with reservationSource
 * expose a 13 by 13 footprint to the reservation catalog. resolve requires level native support
 * under the trunk, builds the crown, branches, trunk and hanging moss into one ordered map, and
 * rejects the whole tree if any block leaves the height range or cuts into island terrain. The
 * resulting blueprint has an instance id derived from the world seed and owner chunk.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

/**
 * Plans a deterministic sky tree for an owner chunk: a quartz tree with a
 * glass or gold crown, or a pale oak with hanging moss.
 */
public final class SkyTreePlan {
    /**
     * Part of both the reservation instance and the hashed instance id, so changing it changes the
     * ids of trees.
     */
    public static final int VERSION = 1;
    public static final int MAX_SLICE_BLOCKS = 1024;
    public static final long FEATURE_SALT = 6001989147093714225L;
    private static final long SHAPE_SALT = 6001118316485161009L;

    private SkyTreePlan() {}

    public record Candidate(int ownerX, int ownerZ, int centerX, int centerZ,
                            boolean gold, boolean pale, long seed) {
        /**
         * A square reaching 6 blocks from the center on each side, wide enough for the 4-block
         * pale crown and the quartz crown offset 3 with radius 2, which reaches 5.
         */
        public GenerationReservations.Reservation reservation() {
            return new GenerationReservations.Reservation(
                    new GenerationReservations.Instance(
                            GenerationReservations.Feature.SKY_TREE, VERSION,
                            ownerX, ownerZ, "tree"),
                    seed, java.util.List.of(new GenerationReservations.Rectangle(
                    centerX - 6, centerZ - 6, centerX + 6, centerZ + 6)));
        }
    }

    /** Deterministically tests one owner and derives center, template seed, and traits. */
    public static Optional<Candidate> candidate(long worldSeed, int ownerX, int ownerZ) {
        long seed = GenerationRandom.featureSeed(worldSeed, FEATURE_SALT, ownerX, ownerZ);
        // The same seed also goes into the Candidate, where resolve derives a separate shape
        // random from it.
        return select(seed, ownerX, ownerZ, new Random(seed));
    }

    /** Draws the rarity roll, center and traits from the given random. */
    public static Optional<Candidate> select(long seed, int ownerX, int ownerZ, Random random) {
        // Only rolls of 0 or 1 pass, so 2 in 45 owners hold a tree. The draws below must stay in
        // this order to keep existing worlds unchanged.
        if (random.nextInt(45) > 1) return Optional.empty();
        int centerX = Math.addExact(Math.multiplyExact(ownerX, 16), random.nextInt(16));
        int centerZ = Math.addExact(Math.multiplyExact(ownerZ, 16), random.nextInt(16));
        boolean gold = GenerationRandom.chanceInclusive(random, 3, 100);
        // gold and pale are rolled independently; when both are true the pale leaves win, and gold
        // has no effect.
        boolean pale = GenerationRandom.chanceInclusive(random, 40, 100);
        return Optional.of(new Candidate(ownerX, ownerZ, centerX, centerZ, gold, pale, seed));
    }

    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(
                GenerationReservations.Feature.SKY_TREE,
                new GenerationReservations.Rectangle(-6, -6, 21, 21),
                (seed, x, z) -> candidate(seed, x, z).map(Candidate::reservation));
    }

    public static ChunkBlueprint resolve(
            long worldSeed,
            Candidate candidate,
            int minHeight,
            int maxHeight,
            SkyChunkGenerator generator
    ) {
        var anchor = generator.sampleTerrainColumn(
                worldSeed, candidate.centerX, candidate.centerZ,
                minHeight, maxHeight);
        int baseY = anchor.firstAirY();
        // The block just below the first air block must be native terrain, or the tree would
        // float.
        if (!anchor.contains(baseY - 1)) {
            throw new IllegalArgumentException("Tree has no native support");
        }
        // Every trunk column (2x2 for pale oak) needs native support at the
        // same height.
        int width = candidate.pale ? 2 : 1;
        for (int ox = 0; ox < width; ox++) for (int oz = 0; oz < width; oz++) {
            var support = generator.sampleTerrainColumn(
                    worldSeed, candidate.centerX + ox, candidate.centerZ + oz,
                    minHeight, maxHeight);
            // Each trunk column must also have terrain at baseY - 1 and air by baseY, so every
            // trunk block starts on the same level.
            if (!support.contains(baseY - 1) || support.firstAirY() > baseY) {
                throw new IllegalArgumentException("Uneven tree support");
            }
        }
        // XOR with a constant gives a shape stream separate from the random that select used with
        // the same seed.
        Random random = new Random(candidate.seed ^ 0x5348415045303031L);
        // Pale oaks are 6..9 blocks tall and quartz trees 5..7.
        int height = candidate.pale ? 6 + random.nextInt(4) : 5 + random.nextInt(3);
        Map<ChunkBlueprint.Position, String> blocks = new LinkedHashMap<>();
        String trunk = candidate.pale ? "minecraft:pale_oak_log[axis=y]" : "minecraft:quartz_pillar[axis=y]";
        String leaves = candidate.pale
                ? "minecraft:pale_oak_leaves[distance=1,persistent=true,waterlogged=false]"
                : candidate.gold ? "minecraft:gold_block" : "minecraft:white_stained_glass";
        if (candidate.pale) {
            // Layered crown with a shrinking radius.
            canopy(blocks, candidate, baseY + height, 0, 0, 4, leaves);
            canopy(blocks, candidate, baseY + height + 1, 0, 0, 3, leaves);
            canopy(blocks, candidate, baseY + height + 2, 0, 0, 2, leaves);
        } else {
            // Picks +x, +z, -x or -z. The main crown leans 3 blocks that way, and a smaller crown
            // sits 2 blocks the opposite way and one level lower.
            int direction = random.nextInt(4);
            int directionX = new int[]{1, 0, -1, 0}[direction];
            int directionZ = new int[]{0, 1, 0, -1}[direction];
            canopy(blocks, candidate, baseY + height, directionX * 3, directionZ * 3, 2, leaves);
            canopy(blocks, candidate, baseY + height + 1, directionX * 3, directionZ * 3, 1, leaves);
            canopy(blocks, candidate, baseY + height - 1, -directionX * 2, -directionZ * 2, 2, leaves);
            for (int length = 1; length <= 3; length++) {
                // length / 2 is 0, 1, 1, so the branch rises from height - 2 to height - 1. With
                // height 5 its blocks sit at baseY + 3, + 4 and + 4, and its axis follows the lean
                // direction.
                put(blocks, candidate, directionX * length,
                        baseY + height - 2 + length / 2,
                        directionZ * length,
                        "minecraft:quartz_pillar[axis=" + (directionX == 0 ? "z" : "x") + "]");
            }
            for (int length = 1; length <= 2; length++) {
                put(blocks, candidate, -directionX * length, baseY + height - 2, -directionZ * length,
                        "minecraft:quartz_pillar[axis=" + (directionX == 0 ? "z" : "x") + "]");
            }
        }
        // The trunk goes in after the crown, so it replaces crown blocks in its columns. For a
        // quartz tree, the back crown at height - 1 covers the trunk top, and the trunk wins
        // there.
        for (int y = 0; y < height; y++) for (int ox = 0; ox < width; ox++) for (int oz = 0; oz < width; oz++) {
            put(blocks, candidate, ox, baseY + y, oz, trunk);
        }
        if (candidate.pale) {
            // Iterates over a snapshot because moss is added to the map during the loop. About
            // half of the leaf blocks get one roll each, drawn in map order.
            for (var entry : List.copyOf(blocks.entrySet())) {
                if (!entry.getValue().equals(leaves) || random.nextInt(2) != 0) continue;
                ChunkBlueprint.Position leafPosition = entry.getKey();
                ChunkBlueprint.Position below = new ChunkBlueprint.Position(
                        leafPosition.x(), leafPosition.y() - 1, leafPosition.z());
                // Moss only goes into free air, never below the trunk base.
                if (!blocks.containsKey(below) && below.y() >= baseY
                        && !generator.sampleTerrainColumn(worldSeed, below.x(),
                        below.z(), minHeight, maxHeight).contains(below.y())) {
                    blocks.put(below,
                            "minecraft:pale_hanging_moss[tip=true]");
                }
            }
        }
        // One bad block rejects the whole tree with IllegalArgumentException, including a crown or
        // branch that runs into a neighboring island.
        for (ChunkBlueprint.Position position : blocks.keySet()) {
            if (position.y() < minHeight || position.y() >= maxHeight) {
                throw new IllegalArgumentException("Whole tree exceeds height bounds");
            }
            var column = generator.sampleTerrainColumn(
                    worldSeed, position.x(), position.z(), minHeight, maxHeight);
            if (column.contains(position.y())) {
                throw new IllegalArgumentException("Tree intersects native island terrain");
            }
        }
        // A name-based UUID from version, world seed and owner, so it is stable across runs.
        java.util.UUID instanceId = java.util.UUID.nameUUIDFromBytes(
                ("sky-tree:" + VERSION + ":" + worldSeed + ":"
                        + candidate.ownerX + ":" + candidate.ownerZ)
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ChunkBlueprint blueprint = new ChunkBlueprint(
                instanceId, "sky-tree", VERSION,
                blocks.entrySet().stream()
                        .map(entry -> new ChunkBlueprint.Placement(entry.getKey(), entry.getValue()))
                        .toList());
        blueprint.slices(MAX_SLICE_BLOCKS);
        return blueprint;
    }

    /**
     * Fills a square of side 2r + 1 without its four corners: radius 2 gives 25 - 4 = 21 blocks
     * and radius 4 gives 77. Offsets are measured from the tree center.
     */
    private static void canopy(Map<ChunkBlueprint.Position, String> blocks,
                               Candidate candidate, int y, int offsetX,
                               int offsetZ, int radius, String data) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            if (Math.abs(x) == radius && Math.abs(z) == radius) continue;
            put(blocks, candidate, offsetX + x, y, offsetZ + z, data);
        }
    }

    /**
     * Converts offsets from the tree center to world x and z; y is already absolute. A later put
     * on the same position replaces the value but keeps the position's first place in the map
     * order.
     */
    private static void put(Map<ChunkBlueprint.Position, String> blocks,
                            Candidate candidate, int x, int y, int z, String data) {
        blocks.put(new ChunkBlueprint.Position(
                candidate.centerX + x, y, candidate.centerZ + z), data);
    }

}
