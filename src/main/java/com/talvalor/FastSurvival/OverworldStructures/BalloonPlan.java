/*
 * Builds a floating balloon structure entirely from a world seed and an owner chunk: a hollow wool
 * sphere over a fenced plank basket with a campfire engine, plus a chest loot draw and an optional
 * spawner. `candidate` or `forcedCandidate` rolls one owner chunk. `conflictingWinner` compares
 * that owner with its eight neighbours. `survivesBiome` applies the biome retention roll.
 * `resolve` then replays those same draws from a fresh `Random(instanceSeed)` and draws the
 * canopy, corner and loot rolls that follow, returning an immutable `Blueprint`. The exact order
 * of random draws is shared between these methods, so adding, removing or reordering any draw
 * shifts every later result.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

/**
 * Side-effect-free balloon blueprint derived from a pure owner candidate.
 *
 * <p>The coordinates and ordering are deterministic. There are no Bukkit classes or mutable fields,
 * so every method is safe from any thread after the caller has created immutable inputs.</p>
 */
public final class BalloonPlan {

    public static final int PLAN_VERSION = 1;

    /**
     * Salts mixed into the world seed and instance seed so that this feature's seeds and
     * priorities differ from those derived with other salts.
     */
    public static final long FEATURE_SALT = 5210475933270688305L;
    public static final long PRIORITY_SALT = 5787769076156290137L;

    public static final int CANOPY_RADIUS = 6;
    public static final int MAXIMUM_HORIZONTAL_REACH = CANOPY_RADIUS;
    /**
     * floorDiv(21 + 6, 16) = floorDiv(27, 16) = 1, so arbitration scans only the 3x3 block of
     * owner chunks around a candidate.
     */
    public static final int OVERLAP_OWNER_CHUNK_RADIUS =
            ownerChunkRadiusFor(MAXIMUM_HORIZONTAL_REACH);
    /**
     * The canopy sphere centre sits 10 blocks above the basket floor and the engine row 5 above
     * it. The top of the shell is therefore 10 + 6 = 16 blocks up.
     */
    public static final int CANOPY_CENTER_OFFSET = 10;
    public static final int ENGINE_OFFSET = 5;
    public static final int CANOPY_TOP_OFFSET = CANOPY_CENTER_OFFSET + CANOPY_RADIUS;

    /**
     * The shell's highest block is at canopyCenterY + 6 = centerY + 16, and no placement is
     * higher.
     */
    public static final int HIGHEST_BLOCK_ABOVE_CENTER = CANOPY_TOP_OFFSET;

    /**
     * Compared against `nextInt(800)` with `>`, so only rolls 0 and 1 pass, which is 2 in 800
     * owner chunks.
     */
    public static final int BALLOON_CHANCE = 1;
    /**
     * Equals (2 × `CANOPY_RADIUS`)² = 12², so two canopies of radius 6 are treated as colliding
     * when their centres are at most 12 blocks apart horizontally.
     */
    public static final int COLLISION_DISTANCE_SQUARED = 144;

    private BalloonPlan() {
    }

    /**
     * Number of neighbouring owner chunks that can contain a centre close enough for any possible
     * separated footprint overlap.
     */
    public static int ownerChunkRadiusFor(int otherHorizontalReach) {
        // Example: with reach 6 this gives 1. A centre two chunks away is at least 32 − 15 = 17
        // blocks off on that axis, which is beyond the 12-block collision distance, so a radius of
        // 1 covers every possible conflict.
        return Math.floorDiv(21 + otherHorizontalReach, 16);
    }

    /** Derives an owner candidate, or empty when the generation roll fails. */
    public static Optional<Candidate> candidate(
            long worldSeed,
            int ownerChunkX,
            int ownerChunkZ) {
        // The instance seed depends only on the world seed, the salt and the owner chunk, so the
        // same inputs always give the same candidate.
        long instanceSeed = GenerationRandom.featureSeed(
                worldSeed,
                FEATURE_SALT,
                ownerChunkX,
                ownerChunkZ);
        Random random = new Random(instanceSeed);

        // First draw, the owner roll. `forcedCandidate` and `resolve` both repeat exactly this
        // draw to stay aligned.
        if (random.nextInt(800) > BALLOON_CHANCE) {
            return Optional.empty();
        }

        int localX = random.nextInt(16);
        int localZ = random.nextInt(16);
        // Shifting by 4 multiplies by 16 and also works for negative chunks: chunk −3 with localX
        // 5 gives −48 + 5 = −43.
        int centerX = (ownerChunkX << 4) + localX;
        int centerZ = (ownerChunkZ << 4) + localZ;
        // The `Candidate` constructor rejects offsets outside 1..20, so the range here must stay
        // inside that check.
        int verticalOffset = GenerationRandom.betweenInclusive(
                random,
                1,
                20);
        // Priority is derived from the instance seed, not from the Random stream, so it is
        // independent of how many draws have been made.
        long priority = GenerationRandom.mix64(instanceSeed ^ PRIORITY_SALT);

        return Optional.of(new Candidate(
                ownerChunkX,
                ownerChunkZ,
                instanceSeed,
                priority,
                centerX,
                centerZ,
                verticalOffset));
    }

    /** Derives a candidate for read checks whose acceptance decision is handled by the caller. */
    public static Candidate forcedCandidate(
            long worldSeed,
            int ownerChunkX,
            int ownerChunkZ) {
        long instanceSeed = GenerationRandom.featureSeed(
                worldSeed,
                FEATURE_SALT,
                ownerChunkX,
                ownerChunkZ);
        Random random = new Random(instanceSeed);
        // The owner roll is drawn and ignored so that the following draws match `candidate`. For
        // an owner whose roll passes, the result equals `candidate(...).get()`.
        random.nextInt(800);

        int localX = random.nextInt(16);
        int localZ = random.nextInt(16);
        int centerX = (ownerChunkX << 4) + localX;
        int centerZ = (ownerChunkZ << 4) + localZ;
        int verticalOffset = GenerationRandom.betweenInclusive(
                random,
                1,
                20);
        long priority = GenerationRandom.mix64(instanceSeed ^ PRIORITY_SALT);

        return new Candidate(
                ownerChunkX,
                ownerChunkZ,
                instanceSeed,
                priority,
                centerX,
                centerZ,
                verticalOffset);
    }

    /**
     * Returns the first higher-priority candidate whose footprint can overlap this candidate.
     */
    public static Optional<Candidate> conflictingWinner(long worldSeed, Candidate candidate) {
        // Scans neighbours with deltaX as the outer loop and deltaZ as the inner loop. It returns
        // the first outranking overlap in that order, which is not necessarily the
        // highest-priority one.
        for (int deltaX = -OVERLAP_OWNER_CHUNK_RADIUS;
                deltaX <= OVERLAP_OWNER_CHUNK_RADIUS;
                deltaX++) {
            for (int deltaZ = -OVERLAP_OWNER_CHUNK_RADIUS;
                    deltaZ <= OVERLAP_OWNER_CHUNK_RADIUS;
                    deltaZ++) {
                // Skipping the owner itself means every compared neighbour has different owner
                // coordinates, so `comparePriority` never returns 0 here.
                if (deltaX == 0 && deltaZ == 0) {
                    continue;
                }

                // A neighbour counts as soon as its owner roll passes; biome survival and terrain
                // are not consulted for it.
                Optional<Candidate> otherResult = candidate(
                        worldSeed,
                        candidate.ownerChunkX() + deltaX,
                        candidate.ownerChunkZ() + deltaZ);
                if (otherResult.isEmpty()) {
                    continue;
                }

                Candidate other = otherResult.get();
                // Neighbours whose centres are more than 12 blocks away cannot collide and never
                // block this candidate, however high their priority.
                if (!hasPossibleHorizontalOverlap(candidate, other)) {
                    continue;
                }

                // Higher unsigned priority wins. Owner coordinates break equal-priority ties.
                if (comparePriority(other, candidate) > 0) {
                    // Arbitration is pairwise: this candidate yields to an outranking overlapping
                    // neighbour even when that neighbour itself loses to a third one.
                    return Optional.of(other);
                }
            }
        }

        return Optional.empty();
    }

    /** True when no overlapping neighbour outranks this candidate. */
    public static boolean winsSameFeatureArbitration(long worldSeed, Candidate candidate) {
        // Recomputes up to eight neighbour candidates on every call and caches nothing.
        return conflictingWinner(worldSeed, candidate).isEmpty();
    }

    public static boolean hasPossibleHorizontalOverlap(Candidate first, Candidate second) {
        int deltaX = first.centerX() - second.centerX();
        int deltaZ = first.centerZ() - second.centerZ();
        // Example: offsets (7, 9) give 49 + 81 = 130 ≤ 144, so the pair overlaps; offsets (9, 9)
        // give 162, so it does not.
        int horizontalDistance = deltaX * deltaX + deltaZ * deltaZ;

        return horizontalDistance <= COLLISION_DISTANCE_SQUARED;
    }

    /** Integer x/z plane of the maximum sphere radius. */
    public static Set<HorizontalCoordinate> horizontalFootprint(Candidate candidate) {
        // Collects the disc dx² + dz² ≤ 36 around the centre. The row counts are 13 for dz = 0 and
        // 11, 11, 11, 9, 7, 1 for |dz| = 1..6, which makes 113 columns in total.
        int radiusSq = CANOPY_RADIUS * CANOPY_RADIUS;
        Set<HorizontalCoordinate> coordinates = new LinkedHashSet<>();

        for (int deltaZ = -CANOPY_RADIUS; deltaZ <= CANOPY_RADIUS; deltaZ++) {
            // Stopping at `!= CANOPY_RADIUS + 1` visits the same −6..6 range as the `<=` loop on
            // dz.
            for (int deltaX = -CANOPY_RADIUS; deltaX != CANOPY_RADIUS + 1; deltaX++) {
                if (deltaX * deltaX + deltaZ * deltaZ <= radiusSq) {
                    coordinates.add(new HorizontalCoordinate(
                            candidate.centerX() + deltaX,
                            candidate.centerZ() + deltaZ));
                }
            }
        }

        // `Set.copyOf` returns an unmodifiable set whose iteration order is unspecified, so the
        // row order built above is not kept.
        return Set.copyOf(coordinates);
    }

    /** Columns that may be read during placement; the same as the horizontal footprint. */
    public static Set<HorizontalCoordinate> possibleReadFootprint(Candidate candidate) {
        // The canopy disc already covers the basket, which reaches only ±2 from the centre, so
        // every column a placement touches lies inside it.
        return horizontalFootprint(candidate);
    }

    /** True for biomes where a balloon is kept without a retention roll. */
    public static boolean isSuitable(BiomeMembership biome) {
        Objects.requireNonNull(biome, "biome");
        // True if any one of the four flags is set. Cold, dry, jungle and the other flags affect
        // only the theme.
        return biome.open() || biome.mountain() || biome.beach() || biome.stonyShore();
    }

    /**
     * Consumes exactly one retention roll outside suitable biomes; suitable biomes consume none.
     */
    public static boolean survivesBiome(Random random, BiomeMembership biome) {
        Objects.requireNonNull(random, "random");
        Objects.requireNonNull(biome, "biome");
        // Suitable biomes return before drawing, so the draw count differs by biome. `resolve`
        // mirrors this with the same `isSuitable` test.
        if (isSuitable(biome)) {
            return true;
        }
        return GenerationRandom.chanceInclusive(
                random,
                15,
                100);
    }

    /** Priority-ordered theme resolution; the first matching branch wins. */
    public static Optional<Theme> themeFor(BiomeMembership biome) {
        // Null gives empty rather than an exception. `resolve` rejects a null biome first, so its
        // `orElse` fallback is never reached.
        if (biome == null) {
            return Optional.empty();
        }
        // Flags are checked in a fixed order, so a biome marked both cold and mountain gets
        // `ARCTIC`.
        if (biome.cold()) {
            return Optional.of(Theme.ARCTIC);
        }
        if (biome.dry()) {
            return Optional.of(Theme.DESERT);
        }
        if (biome.jungle()) {
            return Optional.of(Theme.JUNGLE);
        }
        if (biome.mountain()) {
            return Optional.of(Theme.MOUNTAIN);
        }
        if (biome.cherryGrove()) {
            return Optional.of(Theme.CHERRY);
        }
        if (biome.mushroomFields()) {
            return Optional.of(Theme.MUSHROOM);
        }
        return Optional.of(Theme.NORMAL);
    }

    public static Blueprint resolve(
            Candidate candidate,
            BiomeMembership biome,
            int terrainY,
            BalloonLootPlan.Catalogue catalogue) {
        Objects.requireNonNull(candidate, "candidate");
        // Starts a fresh Random from the instance seed, which is the state the replay in the other
        // overload expects.
        return resolve(
                candidate,
                biome,
                terrainY,
                catalogue,
                new Random(candidate.instanceSeed()));
    }

    /**
     * Resolves a blueprint from a random source seeded with the instance seed.
     * The owner rolls are replayed first before the blueprint rolls are drawn.
     */
    public static Blueprint resolve(
            Candidate candidate,
            BiomeMembership biome,
            int terrainY,
            BalloonLootPlan.Catalogue catalogue,
            Random random) {
        // Precondition: `random` must be seeded with `candidate.instanceSeed()` and not yet drawn
        // from. An already-advanced source skips the replayed draws and yields a different
        // blueprint.
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(biome, "biome");
        Objects.requireNonNull(catalogue, "catalogue");
        Objects.requireNonNull(random, "random");

        Theme theme = themeFor(biome).orElse(Theme.NORMAL);

        // Example: terrainY 64 and offset 7 put the basket floor at 91, the engine row at 96, the
        // canopy centre at 101 and the canopy top at 107.
        int centerY = terrainY + 20 + candidate.verticalOffset();
        int canopyCenterY = centerY + CANOPY_CENTER_OFFSET;
        int centerX = candidate.centerX();
        int centerZ = candidate.centerZ();

        // Replay the owner rolls so that the canopy, furnishing and loot rolls follow them in order.
        random.nextInt(800);
        // These draws only advance the stream; their values are already stored in `candidate`.
        random.nextInt(16);
        random.nextInt(16);
        GenerationRandom.betweenInclusive(
                random,
                1,
                20);

        // Mirrors `survivesBiome`, consuming its single draw only in unsuitable biomes so that the
        // canopy rolls line up with the caller's stream.
        if (!isSuitable(biome)) {
            GenerationRandom.chanceInclusive(
                    random,
                    15,
                    100);
        }

        // ---------------------------------------------------------------------------------------
        // 1. Canopy shell
        // ---------------------------------------------------------------------------------------
        List<BlockCoordinate> shellCoords = rawCanopyShellCoordinates(centerX, canopyCenterY, centerZ);
        // One roll decides whether any secondary colour is used. When it fails, the `&&` below
        // short-circuits and no per-block colour draws are made, which changes how many draws the
        // loot roll sees later.
        boolean hasSecondary = GenerationRandom.chanceInclusive(
                random,
                60,
                100);

        Map<BlockCoordinate, String> canopyWoolPlacements = new LinkedHashMap<>();
        // A colour is drawn for every shell block, including those clipped next, so the clip never
        // changes the draw count.
        for (BlockCoordinate coord : shellCoords) {
            boolean isSecondary = hasSecondary
                    && GenerationRandom.chanceInclusive(random, 20, 100);
            String woolColor = isSecondary ? theme.secondaryColor() : theme.primaryColor();
            // Theme colours are prefixes; for example, `LIGHT_BLUE` becomes `LIGHT_BLUE_WOOL`.
            canopyWoolPlacements.put(coord, woolColor + "_WOOL");
        }

        // Final placement-only clip: a physical wool body must never pass through the engine stack.
        canopyWoolPlacements.keySet().removeIf(coord -> isInsideEngineClear(
                coord,
                centerX,
                centerY,
                centerZ));

        // ---------------------------------------------------------------------------------------
        // 2. Basket
        // ---------------------------------------------------------------------------------------

        // 2a. 3x3 floor
        List<Placement> floorPlacements = new ArrayList<>();
        // The clip removes 9 shell blocks: the single bottom block at centerY + 4 and the 8 blocks
        // around the axis at centerY + 5. Without it, wool would coincide with the campfire ring's
        // iron bars. The floor here is a 3x3 at centerY with a crafting table in the middle and
        // theme planks in the other 8 cells.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockCoordinate coord = new BlockCoordinate(centerX + dx, centerY, centerZ + dz);
                if (dx == 0 && dz == 0) {
                    floorPlacements.add(new Placement(coord, BlockMaterial.CRAFTING_TABLE, "CRAFTING_TABLE"));
                } else {
                    floorPlacements.add(new Placement(coord, BlockMaterial.PLANKS, theme.basketPlanks()));
                }
            }
        }

        // Rolls for corner utility blocks (4 corners)
        BlockCoordinate[] cornerCoords = {
                new BlockCoordinate(centerX + 1, centerY + 1, centerZ - 1),
                new BlockCoordinate(centerX - 1, centerY + 1, centerZ - 1),
                new BlockCoordinate(centerX + 1, centerY + 1, centerZ + 1),
                new BlockCoordinate(centerX - 1, centerY + 1, centerZ + 1)
        };

        // Keyed by corner index 0..3, which map to (+1,−1), (−1,−1), (+1,+1) and (−1,+1) at
        // centerY + 1. A later `put` on the same index replaces the utility but keeps that key's
        // original insertion position.
        Map<Integer, CornerUtility> cornerAssignments = new LinkedHashMap<>();
        if (GenerationRandom.chanceInclusive(
                random,
                10,
                100)) {
            // Each utility first rolls its chance and draws a corner index only when that roll
            // passes, so later draws depend on how many of these succeed.
            cornerAssignments.put(random.nextInt(4), CornerUtility.FURNACE);
        }
        if (GenerationRandom.chanceInclusive(
                random,
                2,
                100)) {
            cornerAssignments.put(random.nextInt(4), CornerUtility.BLAST_FURNACE);
        }
        if (GenerationRandom.chanceInclusive(
                random,
                2,
                100)) {
            cornerAssignments.put(random.nextInt(4), CornerUtility.SMOKER);
        }
        if (GenerationRandom.chanceInclusive(
                random,
                1,
                100)) {
            cornerAssignments.put(random.nextInt(4), CornerUtility.CARTOGRAPHY_TABLE);
        }
        if (GenerationRandom.chanceInclusive(
                random,
                1,
                100)) {
            cornerAssignments.put(random.nextInt(4), CornerUtility.SPAWNER);
        }

        int chestCornerIndex = random.nextInt(4);
        // The chest is assigned last and always, so it overwrites whatever utility drew the same
        // corner. For example, a spawner on corner 2 followed by a chest on corner 2 leaves no
        // spawner.
        cornerAssignments.put(chestCornerIndex, CornerUtility.CHEST);
        // These stay empty unless a `SPAWNER` entry survives in the map and is reached in the loop
        // below.
        Optional<BlockCoordinate> spawnerTarget = Optional.empty();
        Optional<String> spawnerMob = Optional.empty();
        BlockCoordinate chestTarget = cornerCoords[chestCornerIndex];

        List<Placement> cornerPlacements = new ArrayList<>();
        // Insertion order only decides the order of `cornerPlacements` before its (z, x) sort;
        // each remaining corner yields exactly one placement.
        for (Map.Entry<Integer, CornerUtility> entry : cornerAssignments.entrySet()) {
            int cornerIndex = entry.getKey();
            CornerUtility utility = entry.getValue();
            BlockCoordinate coord = cornerCoords[cornerIndex];

            switch (utility) {
                case FURNACE ->
                    cornerPlacements.add(new Placement(coord, BlockMaterial.FURNACE, "FURNACE"));
                case BLAST_FURNACE ->
                    cornerPlacements.add(new Placement(coord, BlockMaterial.BLAST_FURNACE, "BLAST_FURNACE"));
                case SMOKER ->
                    cornerPlacements.add(new Placement(coord, BlockMaterial.SMOKER, "SMOKER"));
                case CARTOGRAPHY_TABLE ->
                    cornerPlacements.add(new Placement(coord, BlockMaterial.CARTOGRAPHY_TABLE, "CARTOGRAPHY_TABLE"));
                case SPAWNER -> {
                    cornerPlacements.add(new Placement(coord, BlockMaterial.SPAWNER, "SPAWNER"));
                    // The spawner target and mob are set only here, so they can never refer to a
                    // corner the chest took over.
                    spawnerTarget = Optional.of(coord);
                    spawnerMob = Optional.of(theme.spawnerMob());
                }
                case CHEST ->
                    cornerPlacements.add(new Placement(coord, BlockMaterial.CHEST, "CHEST"));
            }
        }

        // 2c. Chest Loot Draw
        BalloonLootPlan.Manifest lootManifest = BalloonLootPlan.draw(
                random,
                theme.lootTheme(),
                catalogue);

        // 2d. Walls
        List<Placement> wallPlacements = new ArrayList<>();
        // Row -Z y+1: dx=-1,0,1
        for (int dx = -1; dx <= 1; dx++) {
            // Walls are a ring of 12 planks at centerY + 1, two blocks out on each side, around
            // the floor. The four (±2, ±2) corners are left for the fence pillars.
            wallPlacements.add(new Placement(
                    new BlockCoordinate(centerX + dx, centerY + 1, centerZ - 2),
                    BlockMaterial.PLANKS,
                    theme.basketPlanks()));
        }
        // Row +Z y+1: dx=-1,0,1
        for (int dx = -1; dx <= 1; dx++) {
            wallPlacements.add(new Placement(
                    new BlockCoordinate(centerX + dx, centerY + 1, centerZ + 2),
                    BlockMaterial.PLANKS,
                    theme.basketPlanks()));
        }
        // Col +X y+1: dz=-1,0,1
        for (int dz = -1; dz <= 1; dz++) {
            wallPlacements.add(new Placement(
                    new BlockCoordinate(centerX + 2, centerY + 1, centerZ + dz),
                    BlockMaterial.PLANKS,
                    theme.basketPlanks()));
        }
        // Col -X y+1: dz=-1,0,1
        for (int dz = -1; dz <= 1; dz++) {
            wallPlacements.add(new Placement(
                    new BlockCoordinate(centerX - 2, centerY + 1, centerZ + dz),
                    BlockMaterial.PLANKS,
                    theme.basketPlanks()));
        }

        // 2e. Fence Pillars and Top rim
        List<Placement> fencePlacements = new ArrayList<>();
        // Walls tops at y+2: dx=-1,0,1
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX, centerY + 2, centerZ - 2),
                BlockMaterial.FENCE,
                theme.fence()));
        // The y + 2 rim repeats the 12 wall positions in fence, and the pillars below add 4 × 4
        // corner fences, for 28 fence placements in all.
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX, centerY + 2, centerZ + 2),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX + 2, centerY + 2, centerZ),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX - 2, centerY + 2, centerZ),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX + 1, centerY + 2, centerZ - 2),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX - 1, centerY + 2, centerZ - 2),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX + 1, centerY + 2, centerZ + 2),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX - 1, centerY + 2, centerZ + 2),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX + 2, centerY + 2, centerZ + 1),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX + 2, centerY + 2, centerZ - 1),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX - 2, centerY + 2, centerZ + 1),
                BlockMaterial.FENCE,
                theme.fence()));
        fencePlacements.add(new Placement(
                new BlockCoordinate(centerX - 2, centerY + 2, centerZ - 1),
                BlockMaterial.FENCE,
                theme.fence()));

        // 4 Fence corners y+1 to y+4
        for (int y = centerY + 1; y <= centerY + 4; y++) {
            // The pillars rise from centerY + 1 to centerY + 4, ending one block below the
            // engine's centerY + 5 row.
            fencePlacements.add(new Placement(
                    new BlockCoordinate(centerX + 2, y, centerZ - 2),
                    BlockMaterial.FENCE,
                    theme.fence()));
            fencePlacements.add(new Placement(
                    new BlockCoordinate(centerX - 2, y, centerZ - 2),
                    BlockMaterial.FENCE,
                    theme.fence()));
            fencePlacements.add(new Placement(
                    new BlockCoordinate(centerX + 2, y, centerZ + 2),
                    BlockMaterial.FENCE,
                    theme.fence()));
            fencePlacements.add(new Placement(
                    new BlockCoordinate(centerX - 2, y, centerZ + 2),
                    BlockMaterial.FENCE,
                    theme.fence()));
        }

        // ---------------------------------------------------------------------------------------
        // 3. Engine
        // ---------------------------------------------------------------------------------------
        List<Placement> enginePlacements = new ArrayList<>();
        // All six engine blocks lie inside the 3x3x3 engine clear box, which is centred at centerY
        // + 5 and spans centerY + 4..+6.
        enginePlacements.add(new Placement(
                new BlockCoordinate(centerX, centerY + 6, centerZ),
                BlockMaterial.IRON_BARS,
                "IRON_BARS"));
        enginePlacements.add(new Placement(
                new BlockCoordinate(centerX, centerY + 5, centerZ),
                BlockMaterial.CAMPFIRE,
                "CAMPFIRE"));
        enginePlacements.add(new Placement(
                new BlockCoordinate(centerX, centerY + 5, centerZ - 1),
                BlockMaterial.IRON_BARS,
                "IRON_BARS"));
        enginePlacements.add(new Placement(
                new BlockCoordinate(centerX, centerY + 5, centerZ + 1),
                BlockMaterial.IRON_BARS,
                "IRON_BARS"));
        enginePlacements.add(new Placement(
                new BlockCoordinate(centerX + 1, centerY + 5, centerZ),
                BlockMaterial.IRON_BARS,
                "IRON_BARS"));
        enginePlacements.add(new Placement(
                new BlockCoordinate(centerX - 1, centerY + 5, centerZ),
                BlockMaterial.IRON_BARS,
                "IRON_BARS"));

        // Sort placements descending by Y
        List<Placement> canopyPlacements = new ArrayList<>();
        // Wool keeps the shell's map order here and is reordered by the sort below.
        canopyWoolPlacements.forEach((coord, mat) ->
                canopyPlacements.add(new Placement(coord, BlockMaterial.WOOL, mat)));

        // `reversed()` applies only to the y key, so the order is descending y, then ascending z,
        // then ascending x. `List.sort` is stable.
        canopyPlacements.sort(Comparator.comparingInt(
                (Placement p) -> p.coordinate().y()).reversed()
                .thenComparingInt(p -> p.coordinate().z())
                .thenComparingInt(p -> p.coordinate().x()));
        enginePlacements.sort(Comparator.comparingInt(
                (Placement p) -> p.coordinate().y()).reversed()
                .thenComparingInt(p -> p.coordinate().z())
                .thenComparingInt(p -> p.coordinate().x()));
        fencePlacements.sort(Comparator.comparingInt(
                (Placement p) -> p.coordinate().y()).reversed()
                .thenComparingInt(p -> p.coordinate().z())
                .thenComparingInt(p -> p.coordinate().x()));

        // Internal placements sorted deterministic (z, x)
        wallPlacements.sort(Comparator.comparingInt(
                (Placement p) -> p.coordinate().z())
                .thenComparingInt(p -> p.coordinate().x()));
        // Walls, corners and the floor each sit on a single y level, so sorting by (z, x) alone is
        // deterministic.
        cornerPlacements.sort(Comparator.comparingInt(
                (Placement p) -> p.coordinate().z())
                .thenComparingInt(p -> p.coordinate().x()));
        floorPlacements.sort(Comparator.comparingInt(
                (Placement p) -> p.coordinate().z())
                .thenComparingInt(p -> p.coordinate().x()));

        // Concatenation runs top-down: canopy, engine, fence, walls, corners, then the floor.
        List<Placement> allPlacements = new ArrayList<>();
        allPlacements.addAll(canopyPlacements);
        allPlacements.addAll(enginePlacements);
        allPlacements.addAll(fencePlacements);
        allPlacements.addAll(wallPlacements);
        allPlacements.addAll(cornerPlacements);
        allPlacements.addAll(floorPlacements);

        // The terrain height, not the basket height, goes into the record.
        // `Blueprint.engineClearCoordinates` adds 20 + verticalOffset again to get back the basket
        // height.
        return new Blueprint(
                candidate,
                terrainY,
                List.copyOf(allPlacements),
                chestTarget,
                lootManifest,
                spawnerTarget,
                spawnerMob);
    }

    /**
     * Returns a mutable list in dz, dy, dx loop order. Example: (6,0,0) has d² = 36 and is kept,
     * (5,0,0) has d² = 25 and is dropped, and (4,3,1) has d² = 26 and is kept.
     */
    public static List<BlockCoordinate> rawCanopyShellCoordinates(
            int centerX,
            int canopyCenterY,
            int centerZ) {
        int outerRadiusSq = CANOPY_RADIUS * CANOPY_RADIUS; // 36
        int innerRadiusSq = 25;                            // excludes the interior, leaving a one-block shell

        List<BlockCoordinate> coordinates = new ArrayList<>();
        for (int dz = -CANOPY_RADIUS; dz <= CANOPY_RADIUS; dz++) {
            for (int dy = -CANOPY_RADIUS; dy <= CANOPY_RADIUS; dy++) {
                for (int dx = -CANOPY_RADIUS; dx <= CANOPY_RADIUS; dx++) {
                    int distSq = dx * dx + dy * dy + dz * dz;
                    // Only points strictly outside radius 5 and within radius 6 pass, which keeps
                    // the interior of the sphere air.
                    if (distSq <= outerRadiusSq && distSq > innerRadiusSq) {
                        coordinates.add(new BlockCoordinate(
                                centerX + dx,
                                canopyCenterY + dy,
                                centerZ + dz));
                    }
                }
            }
        }
        return coordinates;
    }

    public static boolean isInsideEngineClear(
            BlockCoordinate coord,
            int centerX,
            int centerY,
            int centerZ) {
        // Same 3x3x3 box as `engineClearCoordinates`, tested directly without building a set.
        // `centerY` is the basket height, not the terrain height.
        int engineY = centerY + ENGINE_OFFSET;
        return Math.abs(coord.x() - centerX) <= 1
                && Math.abs(coord.z() - centerZ) <= 1
                && coord.y() >= engineY - 1
                && coord.y() <= engineY + 1;
    }

    /**
     * Yields 27 coordinates. The set is built in dy, dz, dx order but returned through
     * `Set.copyOf`, whose iteration order is unspecified.
     */
    public static Set<BlockCoordinate> engineClearCoordinates(
            int centerX,
            int centerY,
            int centerZ) {
        int engineY = centerY + ENGINE_OFFSET;
        Set<BlockCoordinate> coordinates = new LinkedHashSet<>();
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    coordinates.add(new BlockCoordinate(
                            centerX + dx,
                            engineY + dy,
                            centerZ + dz));
                }
            }
        }
        return Set.copyOf(coordinates);
    }

    private static int comparePriority(Candidate first, Candidate second) {
        // Unsigned comparison treats priorities with the top bit set as the largest values rather
        // than negative ones.
        int priorityComparison = Long.compareUnsigned(first.priority(), second.priority());
        if (priorityComparison != 0) {
            return priorityComparison;
        }

        // Ties fall back to owner X and then Z, so any two distinct owners compare unequal and
        // exactly one of an overlapping pair yields.
        int xComparison = Integer.compare(first.ownerChunkX(), second.ownerChunkX());
        if (xComparison != 0) {
            return xComparison;
        }
        return Integer.compare(first.ownerChunkZ(), second.ownerChunkZ());
    }

    /**
     * Only used to stage corner choices; each value maps to one `BlockMaterial` in `resolve`.
     */
    private enum CornerUtility {
        FURNACE,
        BLAST_FURNACE,
        SMOKER,
        CARTOGRAPHY_TABLE,
        SPAWNER,
        CHEST
    }

    /**
     * Each theme holds a primary and a secondary wool-colour prefix, a plank name, a fence name
     * and a spawner mob name. These strings are copied into placements as given.
     */
    public enum Theme {
        NORMAL("RED", "WHITE", "OAK_PLANKS", "OAK_FENCE", "CREEPER"),
        ARCTIC("LIGHT_BLUE", "WHITE", "SPRUCE_PLANKS", "SPRUCE_FENCE", "STRAY"),
        DESERT("YELLOW", "ORANGE", "ACACIA_PLANKS", "ACACIA_FENCE", "HUSK"),
        JUNGLE("GREEN", "LIME", "JUNGLE_PLANKS", "JUNGLE_FENCE", "CREEPER"),
        MOUNTAIN("GRAY", "LIGHT_GRAY", "DARK_OAK_PLANKS", "DARK_OAK_FENCE", "CREEPER"),
        CHERRY("PINK", "WHITE", "CHERRY_PLANKS", "CHERRY_FENCE", "CREEPER"),
        MUSHROOM("RED", "BROWN", "CRIMSON_PLANKS", "CRIMSON_FENCE", "MOOSHROOM");

        private final String primaryColor;
        private final String secondaryColor;
        private final String basketPlanks;
        private final String fence;
        private final String spawnerMob;

        Theme(
                String primaryColor,
                String secondaryColor,
                String basketPlanks,
                String fence,
                String spawnerMob) {
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.basketPlanks = basketPlanks;
            this.fence = fence;
            this.spawnerMob = spawnerMob;
        }

        public String primaryColor() {
            return primaryColor;
        }

        public String secondaryColor() {
            return secondaryColor;
        }

        public String basketPlanks() {
            return basketPlanks;
        }

        public String fence() {
            return fence;
        }

        public String spawnerMob() {
            return spawnerMob;
        }

        /**
         * `valueOf` on the constant's name requires `BalloonLootPlan.Theme` to declare the same
         * names. A missing name throws `IllegalArgumentException` during `resolve`.
         */
        public BalloonLootPlan.Theme lootTheme() {
            return BalloonLootPlan.Theme.valueOf(name());
        }
    }

    public enum BlockMaterial {
        WOOL,
        PLANKS,
        FENCE,
        CRAFTING_TABLE,
        CHEST,
        SPAWNER,
        FURNACE,
        BLAST_FURNACE,
        SMOKER,
        CARTOGRAPHY_TABLE,
        CAMPFIRE,
        IRON_BARS
    }

    public record HorizontalCoordinate(int x, int z) {
    }

    /**
     * Record value equality lets coordinates serve as map keys and set members, which the wool map
     * and the clip rely on.
     */
    public record BlockCoordinate(int x, int y, int z) {
    }

    /**
     * `material` is the block category, and `materialName` is the concrete name string, such as a
     * theme plank name.
     */
    public record Placement(
            BlockCoordinate coordinate,
            BlockMaterial material,
            String materialName) {
        public Placement {
            Objects.requireNonNull(coordinate, "coordinate");
            Objects.requireNonNull(material, "material");
            Objects.requireNonNull(materialName, "materialName");
        }
    }

    /**
     * One owner's immutable generation candidate. It contains no live random source, so a caller
     * cannot accidentally advance RNG during pure canonical compilation.
     */
    public record Candidate(
            int ownerChunkX,
            int ownerChunkZ,
            long instanceSeed,
            long priority,
            int centerX,
            int centerZ,
            int verticalOffset) {
        /**
         * This range check is the only bound on the height: the basket ends up 21..40 blocks above
         * terrainY.
         */
        public Candidate {
            if (verticalOffset < 1
                    || verticalOffset > 20) {
                throw new IllegalArgumentException(
                        "verticalOffset must be in 1..20: " + verticalOffset);
            }
        }
    }

    /** Plain biome flags used for suitability and theme selection. */
    public record BiomeMembership(
            boolean open,
            boolean mountain,
            boolean beach,
            boolean stonyShore,
            boolean cold,
            boolean dry,
            boolean jungle,
            boolean cherryGrove,
            boolean mushroomFields) {
    }

    /**
     * Pure generation output; centerY holds the terrain height the blueprint was resolved from.
     */
    public record Blueprint(
            Candidate candidate,
            int centerY,
            List<Placement> placements,
            BlockCoordinate chestTarget,
            BalloonLootPlan.Manifest lootManifest,
            Optional<BlockCoordinate> spawnerTarget,
            Optional<String> spawnerMob) {
        public Blueprint {
            Objects.requireNonNull(candidate, "candidate");
            // The defensive copy throws on a null list or null elements and makes the stored
            // placements unmodifiable.
            placements = List.copyOf(placements);
            Objects.requireNonNull(chestTarget, "chestTarget");
            Objects.requireNonNull(lootManifest, "lootManifest");
            Objects.requireNonNull(spawnerTarget, "spawnerTarget");
            Objects.requireNonNull(spawnerMob, "spawnerMob");
        }

        /**
         * Depends only on whether the loot manifest has slots; the chest block is placed either
         * way.
         */
        public boolean hasContainerIntent() {
            return !lootManifest.slots().isEmpty();
        }

        /**
         * A spawner target is present only when a spawner corner survived the chest assignment.
         */
        public boolean emitsAnyIntent() {
            return hasContainerIntent() || spawnerTarget.isPresent();
        }

        public Set<BlockCoordinate> engineClearCoordinates() {
            // Re-derives the basket height with the same formula `resolve` uses, because `centerY`
            // here stores the terrain height.
            int balloonCenterY = centerY + 20 + candidate.verticalOffset();
            return BalloonPlan.engineClearCoordinates(
                    candidate.centerX(),
                    balloonCenterY,
                    candidate.centerZ());
        }
    }
}
