/*
 * Decides per chunk and world seed whether a mini-maze spawns, then expands that decision into
 * blocks and chest loot. candidate seeds a Random from the feature seed and draws, in order, the
 * trigger, the half side and two start offsets; reservation turns the result into one rectangle
 * claim. resolve rebuilds the same Random, skips those four draws through replayAfterCandidate,
 * then feeds the stream to the maze layout and the loot rolls. The draw order in candidate and
 * replayAfterCandidate must therefore stay identical, or resolved mazes stop matching their
 * candidates.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;
import com.talvalor.FastSurvival.Utils.SimpleMazeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

/**
 * Deterministic coordinates and loot selection for the rare lunar mini-maze.
 */
public final class MiniMazePlan {
    public static final int PLAN_VERSION = 1;
    public static final long FEATURE_SALT = 5570758461804392497L;
    public static final String FEATURE_KEY = "mini-maze";
    public static final String INSTANCE_ROLE = "maze";
    public static final int MINIMUM_SIDE_LENGTH = 12;
    public static final int MAXIMUM_SIDE_LENGTH = 20;
    public static final int MAXIMUM_LOCAL_COORDINATE = 31;
    private static final long PRIORITY_SALT = 0x4D415A455052494FL;

    private MiniMazePlan() {
    }

    /**
     * Only trigger draws of 0 or 1 out of 0 to 120 yield a candidate, about 2 chunks in 121.
     */
    public static Optional<Candidate> candidate(long seed, int chunkX, int chunkZ) {
        return candidate(seed, chunkX, chunkZ, false);
    }

    /**
     * Builds a candidate whatever the trigger draw is; the draw is still taken so the rest of the
     * stream matches a naturally triggered maze.
     */
    public static Candidate forcedCandidate(long seed, int chunkX, int chunkZ) {
        return candidate(seed, chunkX, chunkZ, true).orElseThrow();
    }

    private static Optional<Candidate> candidate(long seed, int chunkX, int chunkZ, boolean forced) {
        long instanceSeed = GenerationRandom.featureSeed(seed, FEATURE_SALT, chunkX, chunkZ);
        Random random = new Random(instanceSeed);
        int triggerDraw = random.nextInt(121);
        if (!forced && triggerDraw > 1) {
            return Optional.empty();
        }
        // Doubling keeps the side even; draws of 6 to 10 give 12 to 20, the range of
        // MINIMUM_SIDE_LENGTH and MAXIMUM_SIDE_LENGTH.
        int sideLength = GenerationRandom.betweenInclusive(random, 6, 10) * 2;
        // Keeps the start inside the owning chunk (0 to 15) and the far edge within
        // MAXIMUM_LOCAL_COORDINATE: side 12 allows starts 0 to 15, side 20 only 0 to 11, so the
        // far edge is at most 31.
        int maximumLocalStart = Math.min(15, MAXIMUM_LOCAL_COORDINATE - sideLength);
        int localStartX = random.nextInt(maximumLocalStart + 1);
        int localStartZ = random.nextInt(maximumLocalStart + 1);
        int startX = (chunkX << 4) + localStartX;
        int startZ = (chunkZ << 4) + localStartZ;
        // Priority comes from the instance seed under its own salt, so the same chunk always gets
        // the same priority.
        long priority = GenerationRandom.mix64(instanceSeed ^ PRIORITY_SALT);
        return Optional.of(new Candidate(chunkX, chunkZ, instanceSeed, priority, triggerDraw, sideLength, startX, startZ));
    }

    /**
     * The rectangle runs from the start corner to start plus sideLength on both axes, covering the
     * wall rows resolve adds at that far offset.
     */
    public static GenerationReservations.Reservation reservation(Candidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        return new GenerationReservations.Reservation(
                new GenerationReservations.Instance(
                        GenerationReservations.Feature.MINI_MAZE,
                        PLAN_VERSION,
                        candidate.ownerChunkX(),
                        candidate.ownerChunkZ(),
                        INSTANCE_ROLE
                ),
                candidate.priority(),
                List.of(new GenerationReservations.Rectangle(
                        candidate.startX(),
                        candidate.startZ(),
                        candidate.startX() + candidate.sideLength(),
                        candidate.startZ() + candidate.sideLength()
                ))
        );
    }

    public static Blueprint resolve(Candidate candidate, int baseY) {
        Objects.requireNonNull(candidate, "candidate");
        // The returned Random sits just after the candidate's draws, so layout and loot continue
        // the stream candidate began.
        Random random = replayAfterCandidate(candidate);
        SimpleMazeLayout.Layout layout = SimpleMazeLayout.generate(candidate.sideLength(), random);
        List<Placement> floor = new ArrayList<>();
        // Layout cells are transposed: the logical row becomes the world X offset and the logical
        // column the Z offset; the start and end markers below use the same mapping.
        for (int logicalY = 0; logicalY < layout.height(); logicalY++) {
            for (int logicalX = 0; logicalX < layout.width(); logicalX++) {
                floor.add(new Placement(
                        new BlockCoordinate(candidate.startX() + logicalY, baseY, candidate.startZ() + logicalX),
                        materialFor(layout.cellAt(logicalX, logicalY))
                ));
            }
        }
        // Adds a wall row at Z offset sideLength, far corner included.
        for (int offsetX = 0; offsetX <= candidate.sideLength(); offsetX++) {
            floor.add(new Placement(
                    new BlockCoordinate(candidate.startX() + offsetX, baseY, candidate.startZ() + candidate.sideLength()),
                    BlockMaterial.WHITE_CONCRETE_POWDER
            ));
        }
        // Adds a wall column at X offset sideLength; the strict bound skips the corner written
        // above, so no coordinate appears twice.
        for (int offsetZ = 0; offsetZ < candidate.sideLength(); offsetZ++) {
            floor.add(new Placement(
                    new BlockCoordinate(candidate.startX() + candidate.sideLength(), baseY, candidate.startZ() + offsetZ),
                    BlockMaterial.WHITE_CONCRETE_POWDER
            ));
        }
        // Lists the three layers above the floor over the whole square, far walls included, from
        // the top layer down.
        List<BlockCoordinate> clearing = new ArrayList<>();
        for (int y = baseY + 3; y >= baseY + 1; y--) {
            for (int x = candidate.startX(); x <= candidate.startX() + candidate.sideLength(); x++) {
                for (int z = candidate.startZ(); z <= candidate.startZ() + candidate.sideLength(); z++) {
                    clearing.add(new BlockCoordinate(x, y, z));
                }
            }
        }
        // The chest sits under the start corner, one block below the floor.
        BlockCoordinate chest = new BlockCoordinate(candidate.startX(), baseY - 1, candidate.startZ());
        // Loot is drawn after the layout has used its share of the stream, so a change in the
        // layout's draws changes the loot for the same seed.
        LootResolution lootResolution = resolveLoot(random);
        SimpleMazeLayout.Point logicalStart = layout.start();
        SimpleMazeLayout.Point logicalEnd = layout.end();
        BlockCoordinate transposedStart = new BlockCoordinate(
                candidate.startX() + logicalStart.y(), baseY, candidate.startZ() + logicalStart.x());
        BlockCoordinate transposedEnd = new BlockCoordinate(
                candidate.startX() + logicalEnd.y(), baseY, candidate.startZ() + logicalEnd.x());
        return new Blueprint(candidate, baseY, layout, List.copyOf(clearing), List.copyOf(floor), chest,
                lootResolution.rolls(), lootResolution.loot(), transposedStart, transposedEnd);
    }

    /**
     * Repeats and discards candidate's trigger, side and two start draws; maximumLocalStart is
     * recomputed from the stored side so the bounds, and the values consumed, match.
     */
    private static Random replayAfterCandidate(Candidate candidate) {
        Random random = new Random(candidate.instanceSeed());
        random.nextInt(121);
        GenerationRandom.betweenInclusive(random, 6, 10);
        int maximumLocalStart = Math.min(15, MAXIMUM_LOCAL_COORDINATE - candidate.sideLength());
        random.nextInt(maximumLocalStart + 1);
        random.nextInt(maximumLocalStart + 1);
        return random;
    }

    /**
     * Any character not listed throws, so a new layout symbol must be mapped here first.
     */
    private static BlockMaterial materialFor(char cell) {
        return switch (cell) {
            case '#' -> BlockMaterial.WHITE_CONCRETE_POWDER;
            case ' ', 'S' -> BlockMaterial.LIGHT_GRAY_CONCRETE;
            case 'B' -> BlockMaterial.YELLOW_CONCRETE;
            case 'E' -> BlockMaterial.GREEN_CONCRETE;
            default -> throw new IllegalArgumentException("Unknown maze cell: " + cell);
        };
    }

    /**
     * The cooked stacks always appear; each bonus group has its own draw from 0 to 100, all taken
     * before any check so the stream advances the same way every time. Metals need at most 20 (21
     * in 101), golden gear at most 10 (11 in 101), the enchanted apple at most 5 (6 in 101).
     */
    private static LootResolution resolveLoot(Random random) {
        List<LootStack> loot = new ArrayList<>();
        loot.add(new LootStack("COOKED_BEEF", 10));
        loot.add(new LootStack("COOKED_CHICKEN", 10));
        loot.add(new LootStack("COOKED_MUTTON", 10));
        int metalsDraw = random.nextInt(101);
        int goldenGearDraw = random.nextInt(101);
        int enchantedAppleDraw = random.nextInt(101);
        if (metalsDraw <= 20) {
            loot.add(new LootStack("GOLD_INGOT", 3));
            loot.add(new LootStack("IRON_INGOT", 9));
            loot.add(new LootStack("DIAMOND", 1));
            loot.add(new LootStack("EMERALD", 1));
        }
        if (goldenGearDraw <= 10) {
            loot.add(new LootStack("GOLDEN_APPLE", 1));
            loot.add(new LootStack("GOLDEN_CARROT", 1));
            loot.add(new LootStack("GOLDEN_SWORD", 1));
        }
        if (enchantedAppleDraw <= 5) {
            loot.add(new LootStack("ENCHANTED_GOLDEN_APPLE", 1));
        }
        return new LootResolution(new LootRolls(metalsDraw, goldenGearDraw, enchantedAppleDraw), List.copyOf(loot));
    }

    /**
     * startX and startZ are block coordinates of the maze corner; for forced candidates
     * triggerDraw may exceed 1.
     */
    public record Candidate(int ownerChunkX, int ownerChunkZ, long instanceSeed, long priority, int triggerDraw, int sideLength, int startX, int startZ) {
    }

    public enum BlockMaterial {
        AIR, WHITE_CONCRETE_POWDER, LIGHT_GRAY_CONCRETE, YELLOW_CONCRETE, GREEN_CONCRETE, CHEST
    }

    public record BlockCoordinate(int x, int y, int z) {
    }

    public record Placement(BlockCoordinate coordinate, BlockMaterial material) {
    }

    public record LootStack(String materialName, int amount) {
        public LootStack {
            Objects.requireNonNull(materialName, "materialName");
            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive");
            }
        }
    }

    public record LootRolls(int metalsDraw, int goldenGearDraw, int enchantedAppleDraw) {
    }

    private record LootResolution(LootRolls rolls, List<LootStack> loot) {
    }

    public record Blueprint(
            Candidate candidate,
            int baseY,
            SimpleMazeLayout.Layout layout,
            List<BlockCoordinate> clearingCoordinates,
            List<Placement> floorPlacements,
            BlockCoordinate chestCoordinate,
            LootRolls lootRolls,
            List<LootStack> loot,
            BlockCoordinate startMarker,
            BlockCoordinate endMarker
    ) {
        /**
         * Copies the three lists so later changes to the caller's lists do not reach the
         * blueprint; List.copyOf also rejects null lists and null elements.
         */
        public Blueprint {
            Objects.requireNonNull(candidate, "candidate");
            Objects.requireNonNull(layout, "layout");
            clearingCoordinates = List.copyOf(clearingCoordinates);
            floorPlacements = List.copyOf(floorPlacements);
            Objects.requireNonNull(chestCoordinate, "chestCoordinate");
            Objects.requireNonNull(lootRolls, "lootRolls");
            loot = List.copyOf(loot);
            Objects.requireNonNull(startMarker, "startMarker");
            Objects.requireNonNull(endMarker, "endMarker");
        }

        /**
         * Takes the envelope of the candidate's own reservation, so the footprint follows the
         * reserved rectangle.
         */
        public GenerationReservations.Rectangle horizontalFootprint() {
            return reservation(candidate).envelope();
        }
    }
}
