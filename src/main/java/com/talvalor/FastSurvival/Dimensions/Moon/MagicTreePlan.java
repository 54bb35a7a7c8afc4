/*
 * Decides from the world seed which chunks own a magic tree, where its centre lies and which
 * columns it claims, then builds the full block layout of that tree. candidate draws placement
 * from a per-chunk seed; reservationSource and site turn a candidate into a reservation and a
 * population site. resolve runs Builder, whose single Random is seeded from the candidate's
 * geometry seed, so the order of its draws fixes the geometry. Builder writes into one map stage
 * by stage, so later stages overwrite earlier ones at shared cells. Height, placement and root
 * budgets each throw IllegalArgumentException when exceeded.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint.Placement;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint.Position;
import com.talvalor.FastSurvival.Generation.GenerationReservations.Feature;
import com.talvalor.FastSurvival.Generation.GenerationReservations.Instance;
import com.talvalor.FastSurvival.Generation.GenerationReservations.Rectangle;
import com.talvalor.FastSurvival.Generation.GenerationReservations.Reservation;
import com.talvalor.FastSurvival.Generation.GenerationReservations.Source;
import com.talvalor.FastSurvival.Generation.PopulationSite;
import com.talvalor.FastSurvival.Generation.PopulationSite.Column;
import com.talvalor.FastSurvival.Generation.PopulationSnapshot;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Deterministic placement and geometry of magic trees.
 */
public final class MagicTreePlan {
    /**
     * Part of every reservation instance, instance id, site and blueprint; changing it changes the
     * id of every tree.
     */
    public static final int VERSION = 1;
    /**
     * Largest slice, in blocks, that resolve accepts after splitting the blueprint with
     * blueprint.slices(100_000).
     */
    public static final int MAX_SLICE_BLOCKS = 10_240;

    /** Upper limits for the root execution budget. */
    public static final int MAX_ROOT_STEPS = 50_000;
    /**
     * The branch count is totalled over every root call in one tree, and depth counts recursion
     * levels starting from 0 for each starting root.
     */
    public static final int MAX_ROOT_BRANCHES = 4_096;
    public static final int MAX_ROOT_DEPTH = 64;

    /** Maximum centred offsets from any column inside the owner chunk. */
    public static final Rectangle LOCAL_ENVELOPE = new Rectangle(-33, -33, 47, 47);

    /**
     * Per-variant placement odds, seed salt and block data; candidate succeeds only when
     * nextInt(denominator) returns 0 or 1, so MOON succeeds for 2 of 740 values and EARTH for 2 of
     * 3100.
     */
    public enum Variant {
        MOON(Feature.MOON_MAGIC_TREE, 740, 5570758461921314117L, "minecraft:birch_wood[axis=y]",
            "minecraft:oak_leaves[distance=7,persistent=false,waterlogged=false]"),
        EARTH(Feature.EARTH_MAGIC_TREE, 3100, 4990360384047436357L, "minecraft:birch_log[axis=y]",
            "minecraft:birch_leaves[distance=7,persistent=false,waterlogged=false]");

        final Feature feature;
        final int denominator;
        final long salt;
        final String wood;
        final String leaves;

        Variant(Feature feature, int denominator, long salt, String wood, String leaves) {
            this.feature = feature;
            this.denominator = denominator;
            this.salt = salt;
            this.wood = wood;
            this.leaves = leaves;
        }

        public Feature feature() {
            return feature;
        }
    }

    /**
     * ownerX and ownerZ are chunk coordinates, centerX and centerZ block coordinates inside that
     * chunk, and geometrySeed seeds Builder's Random.
     */
    public record Candidate(Variant variant, int ownerX, int ownerZ, int centerX, int centerZ, long geometrySeed) {
        /**
         * Claims x and z from centre-33 to centre+32, the same 66-wide square that footprint
         * scans, e.g. a centre x of 100 claims x 67..132.
         */
        public Reservation reservation() {
            return new Reservation(new Instance(variant.feature, VERSION, ownerX, ownerZ, "tree"), geometrySeed,
                List.of(new Rectangle(centerX - 33, centerZ - 33, centerX + 32, centerZ + 32)));
        }

        /**
         * Name-based UUID built from the feature key, version, world seed and owner chunk, so
         * re-deriving the same tree gives the same id.
         */
        public UUID instanceId(long worldSeed) {
            return UUID.nameUUIDFromBytes((variant.feature.key() + ":" + VERSION + ":" + worldSeed + ":" + ownerX
                + ":" + ownerZ).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Decides whether the owner chunk holds a tree and where its centre lies, without building it. */
    public static Optional<Candidate> candidate(Variant variant, long worldSeed, int ownerX, int ownerZ) {
        // Draw order is fixed: the odds first, then the x offset, the z offset and the geometry
        // seed; inserting another draw would move every tree.
        Random placement = new Random(GenerationRandom.featureSeed(worldSeed, variant.salt, ownerX, ownerZ));
        if (placement.nextInt(variant.denominator) > 1) {
            return Optional.empty();
        }
        // Centre is the owner chunk's first block plus 0..15 on each axis, e.g. ownerX 3 with a
        // draw of 7 gives x 55.
        return Optional.of(new Candidate(variant, ownerX, ownerZ,
            Math.addExact(Math.multiplyExact(ownerX, 16), placement.nextInt(16)),
            Math.addExact(Math.multiplyExact(ownerZ, 16), placement.nextInt(16)), placement.nextLong()));
    }

    /**
     * LOCAL_ENVELOPE bounds the reservation rectangles relative to the owner chunk's first block:
     * centre offsets 0..15 widened by -33 and +32 give -33..47.
     */
    public static Source reservationSource(Variant variant) {
        return new Source(variant.feature, LOCAL_ENVELOPE, (seed, x, z) ->
            candidate(variant, seed, x, z).map(Candidate::reservation));
    }

    /**
     * Keeps the cells of the 66 by 66 square whose distance from the point between offsets -1 and
     * 0 is under 32.5, giving a disc that is symmetric about that half-block centre.
     */
    public static List<Column> footprint(int centerX, int centerZ) {
        List<Column> columns = new ArrayList<>();
        for (int dx = -33; dx <= 32; dx++) {
            for (int dz = -33; dz <= 32; dz++) {
                // Distance from that half-block centre: dx 32 and dx -33 both give 32, and dx 0
                // and dx -1 both give 0.
                int outsideX = Math.max(dx, Math.max(0, -dx - 1));
                int outsideZ = Math.max(dz, Math.max(0, -dz - 1));
                // Compared with 1056.25, e.g. an outside value of 32 on one axis keeps outside
                // values up to 5 on the other (1024+25=1049) and drops 6 (1024+36=1060).
                if (outsideX * outsideX + outsideZ * outsideZ < 32.5 * 32.5) {
                    columns.add(new Column(Math.addExact(centerX, dx), Math.addExact(centerZ, dz)));
                }
            }
        }
        return List.copyOf(columns);
    }

    /**
     * The site covers the whole round footprint under this world's instance id and the given
     * height range.
     */
    public static PopulationSite site(Candidate candidate, UUID world, long seed, int minY, int maxY) {
        return new PopulationSite(world, candidate.instanceId(seed), candidate.variant.feature.key(), VERSION, seed,
            candidate.centerX, candidate.centerZ, minY, maxY,
            footprint(candidate.centerX, candidate.centerZ));
    }

    /**
     * bossTarget and bossGuard are the cells 47 and 46 above baseY on the trunk axis; rootSteps
     * and rootBranches report how much of the root budget was used.
     */
    public record Result(ChunkBlueprint blueprint, Position bossTarget, Position bossGuard, int rootSteps,
                         int rootBranches) {
    }

    /** Limits for root generation of one whole tree. */
    record RootBudget(int steps, int branches, int depth) {
        /**
         * Rejects budgets outside 1..MAX_ROOT_STEPS steps, 1..MAX_ROOT_BRANCHES branches or
         * 0..MAX_ROOT_DEPTH depth.
         */
        RootBudget {
            if (steps < 1 || steps > MAX_ROOT_STEPS || branches < 1 || branches > MAX_ROOT_BRANCHES
                || depth < 0 || depth > MAX_ROOT_DEPTH) {
                throw new IllegalArgumentException("Invalid root execution budget");
            }
        }
    }

    /** Builds the blueprint for the whole tree. */
    public static Result resolve(long worldSeed, Candidate candidate, int baseY, int minY, int maxY,
                                 PopulationSnapshot.BlockReader original) {
        return resolve(worldSeed, candidate, baseY, minY, maxY, original,
            new RootBudget(MAX_ROOT_STEPS, MAX_ROOT_BRANCHES, MAX_ROOT_DEPTH));
    }

    static Result resolve(long worldSeed, Candidate candidate, int baseY, int minY, int maxY,
                          PopulationSnapshot.BlockReader original, RootBudget budget) {
        // Any budget or height failure inside Builder throws out of resolve, so no partial Result
        // is returned.
        Builder builder = new Builder(candidate, baseY, minY, maxY, original, budget);
        builder.tree();
        // Only the last write for each position survives, because blocks is a map.
        ChunkBlueprint blueprint = new ChunkBlueprint(candidate.instanceId(worldSeed),
            candidate.variant.feature.key(), VERSION, builder.blocks.entrySet().stream()
            .map(entry -> new Placement(entry.getKey(), entry.getValue())).toList());
        // Size of the largest list in blueprint.slices(100_000); orElseThrow throws if that map
        // comes back empty.
        int sealedWork = blueprint.slices(100_000).values().stream()
            .mapToInt(List::size).max().orElseThrow();
        if (sealedWork > MAX_SLICE_BLOCKS) {
            throw new IllegalArgumentException("Whole magic tree target exceeds " + MAX_SLICE_BLOCKS + "-block budget: "
                + sealedWork);
        }
        // Positions are relative to the centre and baseY: (0,47,0) is the stair block placed by
        // arena and (0,46,0) the chiseled block beneath it.
        return new Result(blueprint, builder.point(0, 47, 0), builder.point(0, 46, 0), builder.steps,
            builder.branches);
    }

    private static final class Builder {
        final Candidate candidate;
        final int baseY;
        final int minY;
        final int maxY;
        final Random random;
        final PopulationSnapshot.BlockReader original;
        /**
         * Pending placements keyed by absolute position; cells may be overwritten freely, and put
         * caps the map at 100,000 entries.
         */
        final Map<Position, String> blocks = new HashMap<>();
        final RootBudget budget;
        /**
         * Running totals for the whole tree across all root calls, checked against budget on every
         * branch and step.
         */
        int steps;
        int branches;

        Builder(Candidate candidate, int baseY, int minY, int maxY, PopulationSnapshot.BlockReader original,
                RootBudget budget) {
            this.budget = budget;
            this.candidate = candidate;
            this.baseY = baseY;
            this.minY = minY;
            this.maxY = maxY;
            this.original = original;
            // The single random source for every between, chance and noise draw, so geometry
            // depends on the order of those calls.
            random = new Random(candidate.geometrySeed);
        }

        int between(int minimum, int maximum) {
            return GenerationRandom.betweenInclusive(random, minimum, maximum);
        }

        boolean chance(int numerator) {
            return GenerationRandom.chanceInclusive(random, numerator, 100);
        }

        /**
         * Offsets are relative to the tree centre and baseY; addExact throws on overflow.
         */
        Position point(int x, int y, int z) {
            return new Position(Math.addExact(candidate.centerX, x), Math.addExact(baseY, y),
                Math.addExact(candidate.centerZ, z));
        }

        void put(int x, int y, int z, String data) {
            Position target = point(x, y, z);
            // Allowed heights run from minY inclusive to maxY exclusive.
            if (target.y() < minY || target.y() >= maxY) {
                throw new IllegalArgumentException("Whole magic tree exceeds world height");
            }
            blocks.put(target, data);
            // Counts distinct positions, so rewriting a cell does not use up budget.
            if (blocks.size() > 100_000) {
                throw new IllegalArgumentException("Whole magic tree exceeds placement budget");
            }
        }

        /**
         * Returns this tree's own earlier writes before falling back to the snapshot.
         */
        String read(int x, int y, int z) {
            Position target = point(x, y, z);
            String pending = blocks.get(target);
            return pending != null ? pending : original.blockData(target.x(), target.y(), target.z());
        }

        /**
         * Trunk is a 5 by 5 column of wood from y 0 to 41, 1050 cells. Stage order matters: arena
         * runs after canopy and lamps, so inside radius 25 from y 40 to 65 its blocks replace
         * theirs, and the upper roots run last from y 34 with an upward bias.
         */
        void tree() {
            for (int x = -2; x <= 2; x++) {
                for (int y = 0; y <= 41; y++) {
                    for (int z = -2; z <= 2; z++) {
                        put(x, y, z, candidate.variant.wood);
                    }
                }
            }
            // Lower roots start 3 or 4 above baseY, bias -0.98 pulls them downward, and each ends
            // 32.5 blocks from its start point on the axis.
            roots(between(3, 4), -0.98, 32.5);
            stairs(between(1, 3));
            int canopyRadius = between(14, 18);
            canopy(canopyRadius);
            arena();
            roots(34, 0.62, canopyRadius + 0.8);
        }

        /**
         * Walks a square around the trunk: lead starts at (-3, 0, 3) facing -z, moves six steps
         * per leg, then turns a quarter without moving. It rises one block every up+1 moves, e.g.
         * up 1 rises on every second move.
         */
        void stairs(int up) {
            int upState = 0;
            int move = up;
            int forward = 0;
            Location lead = new Location(null, -3.0, 0.0, 3.0);
            lead.setDirection(new Vector(0, 0, -1));
            while (upState <= 41) {
                // Perpendicular to the heading: for heading (0,0,-1) it is (-1,0,0), so sideState
                // 0, 1 and 2 reach x -3, -4 and -5 on the first leg.
                Vector side = new Vector(lead.getDirection().getZ(), lead.getDirection().getY(),
                    -lead.getDirection().getX());
                for (int sideState = 2; sideState >= 0; sideState--) {
                    Location edge = lead.clone().add(0.0, upState, 0.0).add(side.clone().multiply(sideState));
                    // The two inner cells get wood unless chance(1) hits; the outer cell draws
                    // chance(100) and, for EARTH, gets a vine.
                    if (sideState != 2) {
                        if (!chance(1)) {
                            put(edge.getBlockX(), edge.getBlockY(), edge.getBlockZ(), candidate.variant.wood);
                        }
                    } else if (chance(100)) {
                        if (candidate.variant == Variant.EARTH) {
                            put(edge.getBlockX(), edge.getBlockY(), edge.getBlockZ(), "minecraft:vine[east=false,"
                                + "north=false,south=false,up=false,west=false]");
                        }
                        // Draws a value that is not used, only advancing the random sequence.
                        between(0, 3);
                    }
                }
                // Turning neither moves lead nor changes height, and the loop ends once upState
                // passes 41, the trunk top.
                if (forward >= 6) {
                    forward = 0;
                    lead.setDirection(new Vector(-lead.getDirection().getZ(), lead.getDirection().getY(),
                        lead.getDirection().getX()));
                } else {
                    lead.add(lead.getDirection());
                    forward++;
                    if (move > 0) {
                        move--;
                    } else {
                        move = up;
                        upState++;
                    }
                }
            }
        }

        /**
         * Fills layers y to y+height-1 of a disc with dx²+dz² <= radius²; hollow keeps only cells
         * beyond (radius-1)², e.g. radius 14 keeps squared distances 170..196.
         */
        void cylinder(int y, int radius, int height, boolean hollow, String data) {
            for (int dy = y; dy < y + height; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        int distance = dx * dx + dz * dz;
                        if (distance <= radius * radius && (!hollow || distance > (radius - 1) * (radius - 1))) {
                            put(dx, dy, dz, data);
                        }
                    }
                }
            }
        }

        /**
         * Bottom disc y 39..41, hollow wall y 42..49 and top disc y 48, then lamps on 19 angles
         * from 0 to 360 at radius minus 3.8, plus one at the centre; e.g. radius 14 puts the
         * angle-0 lamp at x 10.
         */
        void canopy(int radius) {
            cylinder(48, radius - 1, 1, false, candidate.variant.leaves);
            cylinder(42, radius, 8, true, candidate.variant.leaves);
            cylinder(39, radius - 1, 3, false, candidate.variant.leaves);
            for (int angle = 0; angle <= 360; angle += 20) {
                double radians = angle * (Math.PI / 180.0);
                lamp((int) Math.floor(Math.cos(radians) * (radius - 3.8)),
                    (int) Math.floor(Math.sin(radians) * (radius - 3.8)));
            }
            lamp(0, 0);
        }

        /**
         * Redstone block under a lamp that is lit only for MOON.
         */
        void lamp(int x, int z) {
            put(x, 40, z, "minecraft:redstone_block");
            put(x, 41, z, "minecraft:redstone_lamp[lit=" + (candidate.variant == Variant.MOON) + "]");
            // Clears the canopy cell above the lamp.
            put(x, 48, z, "minecraft:air");
        }

        /**
         * Tries 19 angles from 0 to 360 inclusive, each starting a root with chance(35); the
         * horizontal starting heading has length 4.2.
         */
        void roots(int baseY, double upwardBias, double maximumLength) {
            for (int angle = 0; angle <= 360; angle += 20) {
                double radians = angle * (Math.PI / 180.0);
                if (chance(35)) {
                    root(baseY, new Vector(0, baseY, 0), new Vector(Math.cos(radians) * 4.2, 0.0, Math.sin(radians)
                        * 4.2), upwardBias, maximumLength, 0);
                }
            }
        }

        /**
         * Walks one-block steps from origin until it is maximumLength from the axis point at
         * baseY; each step heads along twice the unit direction plus random unit noise plus
         * upwardBias, normalised. The 4.2 length of a first-level heading is lost in that
         * normalisation but still weights its children toward it in child.add(direction).
         */
        void root(int baseY, Vector origin, Vector direction, double upwardBias, double maximumLength, int depth) {
            branches++;
            // branches counts every call in the whole tree, so one child past the limit aborts the
            // whole resolve.
            if (branches > budget.branches || depth > budget.depth) {
                throw new IllegalArgumentException("Whole magic tree exceeds root branch/depth budget");
            }
            Vector location = origin.clone();
            Vector anchor = new Vector(0, baseY, 0);
            // Distance is measured from the shared axis point, not from the branch origin, so
            // children stop on the same sphere as their parent.
            while (anchor.distance(location) < maximumLength) {
                // Stops a root that has climbed more than 4 blocks above baseY, e.g. baseY 34
                // allows wood up to y 38.
                if (location.getBlockY() - baseY > 4) {
                    return;
                }
                steps++;
                if (steps > budget.steps) {
                    throw new IllegalArgumentException("Whole magic tree exceeds root step budget");
                }
                int x = location.getBlockX();
                int y = location.getBlockY();
                int z = location.getBlockZ();
                put(x, y, z, candidate.variant.wood);
                // chance(5) is drawn only for EARTH, so from here the two variants consume the
                // random sequence differently.
                if (candidate.variant == Variant.EARTH && chance(5) && read(x, y + 1, z).equals("minecraft:air")) {
                    put(x, y + 1, z, candidate.variant.leaves);
                }
                // Six draws: the difference of two random points in the unit cube, normalised into
                // a unit nudge.
                Vector noise = new Vector(random.nextDouble(), random.nextDouble(), random.nextDouble())
                    .subtract(new Vector(random.nextDouble(), random.nextDouble(), random.nextDouble()))
                    .normalize();
                Vector next = direction.clone().normalize().multiply(2).add(noise)
                    .add(new Vector(0.0, upwardBias, 0.0)).normalize();
                location.add(next);
                // A branch forks on chance(5); the inner chance(5) picks the left perpendicular,
                // otherwise the right.
                if (chance(5)) {
                    Vector child;
                    if (chance(5)) {
                        child = new Vector(-next.getZ(), 0.0, next.getX());
                    } else {
                        child = new Vector(next.getZ(), 0.0, -next.getX());
                    }
                    // The child heading blends the perpendicular with the parent heading, and the
                    // branch recurses from the current point at depth+1.
                    child.add(direction).normalize();
                    root(baseY, location, child, upwardBias, maximumLength, depth + 1);
                }
            }
        }

        /**
         * Clears a disc of radius 25 from y 46 to 65 over a stone base at y 40..44 topped with
         * grass at 45, then decorates that floor.
         */
        void arena() {
            for (int x = -25; x <= 25; x++) {
                for (int z = -25; z <= 25; z++) {
                    if (x * x + z * z <= 25 * 25) {
                        for (int y = 46; y <= 65; y++) {
                            put(x, y, z, "minecraft:air");
                        }
                        for (int y = 40; y < 45; y++) {
                            put(x, y, z, "minecraft:stone");
                        }
                        put(x, 45, z, "minecraft:grass_block[snowy=false]");
                    }
                }
            }
            // Floor inside radius 20: stone bricks where 18² < d² <= 400, oak leaves further in.
            for (int x = -20; x <= 20; x++) {
                for (int z = -20; z <= 20; z++) {
                    if (x * x + z * z <= 400) {
                        put(x, 45, z, x * x + z * z > 18 * 18 ? "minecraft:stone_bricks"
                            : "minecraft:oak_leaves[distance=7,persistent=false,waterlogged=false]");
                    }
                }
            }
            // Grid at x and z of -17, -11, -5, 1, 7 and 13; points within radius 17 get a lamp on
            // a redstone block set into the floor.
            for (int x = -17; x <= 17; x += 6) {
                for (int z = -17; z <= 17; z += 6) {
                    if (x * x + z * z <= 289) {
                        put(x, 46, z, "minecraft:redstone_lamp[lit=false]");
                        put(x, 45, z, "minecraft:redstone_block");
                    }
                }
            }
            // Six wall arcs centred every 60 degrees, each with 11 posts from -25 to +25 degrees
            // at radius 20, truncated toward zero, three bricks high and topped by a wall block.
            for (int angle = 0; angle < 360; angle += 60) {
                for (int offset = -25; offset <= 25; offset += 5) {
                    double radians = Math.toRadians(angle + offset);
                    int x = (int) (Math.cos(radians) * 20.0);
                    int z = (int) (Math.sin(radians) * 20.0);
                    for (int y = 1; y <= 4; y++) {
                        put(x, 45 + y, z, y == 4 ? "minecraft:stone_brick_wall" : "minecraft:stone_bricks");
                    }
                }
            }
            // Relative (x, y, z) shapes; only the third reaches y 3 and above, where planks
            // replace cobblestone.
            int[][][] structures = {
                {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {1, 0, 0}, {1, 1, 0}, {0, 0, 1}},
                {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {-1, 1, 0}, {1, 1, 0}},
                {{0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 4, 0}, {1, 4, 0}, {-1, 4, 0}, {0, 4, 1}, {0, 4, -1}}
            };
            // Six structures at radius 15, about 60 degrees apart, each jittered by a random
            // -15..15 degrees and using shape structure % 3.
            for (int structure = 0; structure < 6; structure++) {
                double radians = Math.toRadians(60 * structure + between(-15, 15));
                int cx = (int) (Math.cos(radians) * 15.0);
                int cz = (int) (Math.sin(radians) * 15.0);
                for (int[] block : structures[structure % 3]) {
                    put(cx + block[0], 46 + block[1], cz + block[2],
                        block[1] >= 3 ? "minecraft:oak_planks" : "minecraft:cobblestone");
                }
            }
            // Eight 3 by 3 mossy pads at radius 12, one every 45 degrees.
            for (int quarter = 0; quarter < 8; quarter++) {
                double radians = Math.toRadians(45 * quarter);
                int cx = (int) (Math.cos(radians) * 12.0);
                int cz = (int) (Math.sin(radians) * 12.0);
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        put(cx + x, 46, cz + z, "minecraft:mossy_stone_bricks");
                    }
                }
            }
            // Centre piece whose cells resolve reports as the boss guard and target.
            put(0, 46, 0, "minecraft:chiseled_stone_bricks");
            put(0, 47, 0, "minecraft:stone_brick_stairs");
            put(0, 46, -1, "minecraft:stone_bricks");
            put(0, 47, -1, "minecraft:stone_brick_wall");
            put(0, 48, -1, "minecraft:stone_brick_wall");
            // Torches at radius 8 on the four axes.
            for (int quarter = 0; quarter < 4; quarter++) {
                double radians = Math.toRadians(quarter * 90);
                put((int) (Math.cos(radians) * 8.0), 46, (int) (Math.sin(radians) * 8.0), "minecraft:torch");
            }
        }
    }
}
