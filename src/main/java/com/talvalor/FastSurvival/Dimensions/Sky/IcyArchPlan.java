/*
 * Plans a rare arch of snow and packed ice as a fixed list of block placements. candidate rolls
 * each owner chunk with a salted random and derives a center, a shape seed and a decay value.
 * Candidate.reservation and reservationSource expose the arch's footprint to the reservation
 * catalog. resolve anchors the arch on the terrain top at its center, sweeps a shrinking sphere
 * along the path from sphereVisits, hangs panes and places the gold block, and then rejects the
 * whole arch if any block falls outside the world's height range.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

/**
 * Plans a rare arch of snow and packed ice. Light blue panes hang below a few
 * of its blocks and a gold block marks the base under its center.
 */
public final class IcyArchPlan {
    public static final int VERSION = 1;
    public static final int MAX_SLICE_BLOCKS = 1024;
    private static final long SALT = 5279161325296240641L;
    /**
     * Footprint bounds measured from the owner chunk's first block: a center offset of 0..15
     * combined with the footprint offsets -3..+41 in x and -5..+5 in z gives -3..56 and -5..20.
     */
    public static final GenerationReservations.Rectangle LOCAL_ENVELOPE = new GenerationReservations.Rectangle(-3, -5,
            56, 20);

    public record Candidate(int ownerX, int ownerZ, int centerX, int centerZ,
                            long seed, int decayHundredths) {
        public GenerationReservations.Reservation reservation() {
            // Covers the arc in x, which sphereVisits ends by x 41 at most, and up to 5 blocks
            // either side in z.
            return new GenerationReservations.Reservation(
                    new GenerationReservations.Instance(
                            GenerationReservations.Feature.ICY_ARCH, VERSION,
                            ownerX, ownerZ, "arch"),
                    seed, java.util.List.of(new GenerationReservations.Rectangle(
                    centerX - 3, centerZ - 5, centerX + 41, centerZ + 5)));
        }
    }

    /**
     * Deterministically tests one owner chunk and derives the arch center,
     * shape seed and decay.
     */
    public static Optional<Candidate> candidate(
            long worldSeed, int ownerX, int ownerZ) {
        // The order of draws below is part of the result: rarity, center x, center z, shape seed,
        // then decay. Reordering them changes every arch in an existing world.
        Random random = new Random(GenerationRandom.featureSeed(
                worldSeed, SALT, ownerX, ownerZ));
        // Only rolls of 0 or 1 pass, so 2 in 200 owner chunks hold an arch.
        if (random.nextInt(200) > 1) {
            return Optional.empty();
        }
        int centerX = Math.addExact(
                Math.multiplyExact(ownerX, 16), random.nextInt(16));
        int centerZ = Math.addExact(
                Math.multiplyExact(ownerZ, 16), random.nextInt(16));
        long seed = random.nextLong();
        // Always falls within 24..31, the range that sphereVisits accepts.
        int decay = 24 + random.nextInt(8);
        return Optional.of(new Candidate(
                ownerX, ownerZ, centerX, centerZ, seed, decay));
    }

    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(
                GenerationReservations.Feature.ICY_ARCH,
                LOCAL_ENVELOPE,
                (seed, x, z) -> candidate(seed, x, z)
                        .map(Candidate::reservation));
    }

    public static ChunkBlueprint resolve(
            long worldSeed,
            Candidate candidate,
            int minHeight,
            int maxHeight,
            SkyChunkGenerator generator
    ) {
        // Height of the topmost terrain block at the center; the sphere path starts from it.
        int floorY = generator.sampleTerrainColumn(
                worldSeed,
                candidate.centerX,
                candidate.centerZ,
                minHeight,
                maxHeight)
                .firstAirY() - 1;
        int tunnelFloorY = floorY - 1;
        Map<ChunkBlueprint.Position, String> blocks = new LinkedHashMap<>();
        List<ChunkBlueprint.Position> candles = new ArrayList<>();
        // All rolls come from the candidate's own seed in a fixed visit order, so the arch's shape
        // is repeatable. A position that sphereVisits yields twice still consumes both rolls, and
        // the later material replaces the earlier one.
        Random random = new Random(candidate.seed);
        for (ChunkBlueprint.Position relative : sphereVisits(candidate.decayHundredths)) {
            ChunkBlueprint.Position position = new ChunkBlueprint.Position(
                    candidate.centerX + relative.x(),
                    floorY + relative.y(),
                    candidate.centerZ + relative.z());
            if (GenerationRandom.chanceInclusive(random, 1, 400)) candles.add(position);
            blocks.put(position, GenerationRandom.chanceInclusive(random, 10, 100)
                    ? "minecraft:packed_ice" : "minecraft:snow_block");
        }
        // Hang panes from the first free block found within seven blocks
        // below each candle point.
        for (ChunkBlueprint.Position candle : candles) {
            // Walks down at most seven blocks, from the candle point to six blocks below it, and
            // stops at the first spot that is neither a planned block nor terrain and lies above
            // tunnelFloorY.
            for (int y = candle.y(), depth = 0; depth < 7; depth++, y--) {
                ChunkBlueprint.Position support = new ChunkBlueprint.Position(
                        candle.x(), y, candle.z());
                boolean free = !blocks.containsKey(support)
                        && !generator.sampleTerrainColumn(
                                worldSeed, support.x(), support.z(),
                                minHeight, maxHeight).contains(y);
                if (free && y > tunnelFloorY) {
                    int length = GenerationRandom.betweenInclusive(random, 1, 3);
                    // Hangs 1 to 3 panes downward starting at the free spot; a pane replaces any
                    // block already planned at its position.
                    for (int length2 = 0; length2 < length; length2++) blocks.put(
                            new ChunkBlueprint.Position(
                                    support.x(), y - length2, support.z()),
                            "minecraft:light_blue_stained_glass_pane"
                                    + "[east=false,north=false,south=false,"
                                    + "waterlogged=false,west=false]");
                    break;
                }
            }
        }
        // Placed last, one block under the terrain top at the center, so it replaces anything
        // planned there.
        blocks.put(new ChunkBlueprint.Position(
                candidate.centerX, tunnelFloorY, candidate.centerZ),
                "minecraft:gold_block");
        // A single out-of-range block rejects the whole arch; IcyArchMaterializer catches this and
        // skips that arch.
        for (ChunkBlueprint.Position position : blocks.keySet()) {
            if (position.y() < minHeight || position.y() >= maxHeight) {
                throw new IllegalArgumentException(
                        "Whole arch exceeds world height bounds");
            }
        }
        // A name-based UUID, so the same world seed, version and owner chunk always give the same
        // instance id.
        java.util.UUID instanceId = java.util.UUID.nameUUIDFromBytes(
                ("icy-arch:" + VERSION + ":" + worldSeed + ":"
                        + candidate.ownerX + ":" + candidate.ownerZ)
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ChunkBlueprint blueprint = new ChunkBlueprint(
                instanceId,
                "icy-arch",
                VERSION,
                blocks.entrySet().stream()
                        .map(entry -> new ChunkBlueprint.Placement(
                                entry.getKey(), entry.getValue()))
                        .toList());
        blueprint.slices(MAX_SLICE_BLOCKS);
        return blueprint;
    }

    /**
     * Returns offsets from the arch base of every block in the swept spheres, including duplicates
     * where neighboring spheres overlap.
     */
    static List<ChunkBlueprint.Position> sphereVisits(int decayHundredths) {
        if (decayHundredths < 24 || decayHundredths > 31) {
            throw new IllegalArgumentException("Invalid arch decay");
        }
        List<ChunkBlueprint.Position> result = new ArrayList<>();
        double x = 0;
        double y = 0;
        double yVelocity = 1.4d;
        // The path does not depend on decay. y after n steps is 1.4n - 0.0343n(n+1), which peaks
        // near 13.6 at n = 20 and falls to about -0.25 at n = 40, where the loop breaks with x at
        // 36.4.
        for (int step = 0; step < 150; step++) {
            yVelocity += -0.0686d;
            x += 0.9099999999999999d;
            y += yVelocity;
            // The radius shrinks as the path climbs. At step 1, y = 1.3314, and decay 24 gives 5 -
            // 2.3314 * 0.24 ≈ 4.44; near the peak it gives about 1.5 for decay 24 and about 0.48
            // for decay 31.
            double radius = 5.0d - (y + 1.0d)
                    * (0.24d + (decayHundredths - 24) / 100.0d);
            for (int oz = (int) Math.floor(-radius);
                 oz <= Math.floor(radius); oz++) {
                for (int oy = (int) Math.floor(y - radius);
                     oy <= Math.floor(y + radius); oy++) {
                    for (int ox = (int) Math.floor(x - radius);
                         ox <= Math.floor(x + radius); ox++) {
                        double distance = Math.sqrt(
                                Math.pow(ox - x, 2)
                                        + Math.pow(oy - y, 2)
                                        + oz * oz);
                        // Keeps points within the sphere, with the sphere's z center at 0, and
                        // never more than one block below the base.
                        if (distance <= radius && oy >= -1) {
                            result.add(new ChunkBlueprint.Position(ox, oy, oz));
                        }
                    }
                }
            }
            // Stops once the path has come back down into the band [-1, 0); falling at about 1.34
            // per step, it lands there from y ≈ 1.09 instead of skipping past it.
            if (Math.floor(y) == -1) break;
        }
        return List.copyOf(result);
    }

}
