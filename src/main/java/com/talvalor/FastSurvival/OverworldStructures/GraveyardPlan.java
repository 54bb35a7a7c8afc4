/*
 * Plans a graveyard deterministically from a world seed and an owning chunk. Candidate derivation
 * rolls whether the chunk hosts a graveyard and where its center sits, and the candidate exposes a
 * square reservation. Resolve later rebuilds the same random stream from the candidate's instance
 * seed to lay out paths, grave rows, chests, spawners and ambient props. Resolve sees terrain only
 * through a TerrainView, and the private Planner overlays planned blocks on it, keeps one
 * placement per coordinate with the last write winning, and records every coordinate queried. Many
 * draws happen only after a terrain check passes, so the same terrain answers are needed to
 * reproduce the same blueprint.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

public final class GraveyardPlan {
    public static final int PLAN_VERSION = 1;
    public static final long FEATURE_SALT = 5139241963569628209L;
    public static final long PRIORITY_SALT = 5787769076156290137L;
    /**
     * Largest horizontal distance from the center that resolve touches. Grave size tops out at 16
     * and the iron-bar fence sits at size plus 2, giving 18; the reservation square uses this
     * radius.
     */
    public static final int MAXIMUM_HORIZONTAL_REACH = 18;
    /**
     * Centers are drawn at chunk-local 2 to 13. Subtracting the reach of 18 gives the lowest local
     * coordinate, -16, and adding it gives the highest, 15 + 16 = 31, so this pair bounds every
     * footprint relative to the owning chunk's origin.
     */
    public static final int MINIMUM_LOCAL_COORDINATE = -(MAXIMUM_HORIZONTAL_REACH - 2);
    public static final int MAXIMUM_LOCAL_COORDINATE = 15 + MAXIMUM_HORIZONTAL_REACH - 2;
    /**
     * Vertical span relative to centerY: spawners go down to 4 below, while skulls, decorations
     * and lanterns sit 1 above.
     */
    public static final int MINIMUM_Y_OFFSET = -4;
    public static final int MAXIMUM_Y_OFFSET = 1;

    /**
     * Picked by random.nextInt over the list size, so changing the contents or order of these
     * lists changes which material a given seed picks.
     */
    private static final List<String> GRAVE_STONES = List.of("COBBLESTONE", "STONE", "STONE_BRICKS",
            "ANDESITE", "GRANITE", "DIORITE", "BLACKSTONE", "DEEPSLATE");
    private static final List<String> GRAVE_SLABS = List.of("STONE_SLAB", "STONE_BRICK_SLAB",
            "COBBLESTONE_SLAB", "ANDESITE_SLAB", "BLACKSTONE_SLAB", "DEEPSLATE_BRICK_SLAB");
    private static final List<String> GRAVE_STAIRS = List.of("COBBLESTONE_STAIRS", "STONE_BRICK_STAIRS",
            "ANDESITE_STAIRS", "BLACKSTONE_STAIRS", "DEEPSLATE_BRICK_STAIRS");

    private GraveyardPlan() {
    }

    /**
     * Chosen by themeFor; each theme carries the foundation block laid under grave lines.
     */
    public enum Theme {
        NORMAL("COBBLESTONE"),
        SPOOKY("BLACKSTONE"),
        COLD("PACKED_ICE"),
        DESERT("SANDSTONE");

        private final String foundationMaterial;

        Theme(String foundationMaterial) {
            this.foundationMaterial = foundationMaterial;
        }

        public String foundationMaterial() {
            return foundationMaterial;
        }
    }

    public enum PlacementKind {
        PATH,
        FOUNDATION,
        SLAB,
        DECORATION,
        CHEST,
        SPAWNER,
        HEADSTONE,
        SKULL,
        FENCE,
        LANTERN
    }

    /**
     * Absolute world block position; offset returns a new instance rather than changing this one.
     */
    public record BlockCoordinate(int x, int y, int z) {
        public BlockCoordinate offset(int offsetX, int offsetY, int offsetZ) {
            return new BlockCoordinate(x + offsetX, y + offsetY, z + offsetZ);
        }
    }

    /**
     * Snapshot of a terrain block as the planner sees it; airBlock and solid each set exactly one
     * of the air and solid flags, while other sets neither.
     */
    public record ObservedBlock(String materialName, boolean air, boolean solid, boolean liquid) {
        public ObservedBlock {
            Objects.requireNonNull(materialName, "materialName");
        }

        public static ObservedBlock airBlock() {
            return new ObservedBlock("AIR", true, false, false);
        }

        public static ObservedBlock solid(String material) {
            return new ObservedBlock(material, false, true, false);
        }

        public static ObservedBlock other(String material) {
            return new ObservedBlock(material, false, false, false);
        }
    }

    /**
     * Terrain lookup the planner calls for each queried coordinate; it must not return null,
     * because the planner rejects null with a NullPointerException.
     */
    @FunctionalInterface
    public interface TerrainView {
        ObservedBlock blockAt(BlockCoordinate coordinate);
    }

    /**
     * Biome flags read by survivesBiome, themeFor, mobForBiome and the loot draw.
     */
    public record BiomeProfile(String biomeName, boolean suitable, boolean darkForest, boolean soulSandValley,
                               boolean cold, boolean dry, boolean swamp, boolean mangroveSwamp) {
        public BiomeProfile {
            Objects.requireNonNull(biomeName, "biomeName");
        }
    }

    /**
     * Result of the chunk roll: instanceSeed seeds resolve's random stream, priority is handed to
     * the reservation system, and the center lies inside the owning chunk.
     */
    public record Candidate(int ownerChunkX, int ownerChunkZ, long instanceSeed, long priority,
                            int centerX, int centerZ) {
        /**
         * Claims the square from center minus 18 to center plus 18 on both axes, tagged with the
         * graveyard feature, PLAN_VERSION and the owner chunk; a center at x 50 spans 32 to 68.
         */
        public GenerationReservations.Reservation reservation() {
            return new GenerationReservations.Reservation(
                    new GenerationReservations.Instance(GenerationReservations.Feature.GRAVEYARD, PLAN_VERSION,
                            ownerChunkX, ownerChunkZ, "site"),
                    priority,
                    List.of(new GenerationReservations.Rectangle(
                            centerX - MAXIMUM_HORIZONTAL_REACH, centerZ - MAXIMUM_HORIZONTAL_REACH,
                            centerX + MAXIMUM_HORIZONTAL_REACH, centerZ + MAXIMUM_HORIZONTAL_REACH)));
        }
    }

    /**
     * One planned block write; kind tells the caller what role the material plays.
     */
    public record Placement(BlockCoordinate coordinate, String materialName, PlacementKind kind) {
        public Placement {
            Objects.requireNonNull(coordinate, "coordinate");
            Objects.requireNonNull(materialName, "materialName");
            Objects.requireNonNull(kind, "kind");
        }
    }

    /**
     * Blocks that need setup beyond their material once placed: chests carry a loot manifest and
     * spawners an entity type.
     */
    public sealed interface TileIntent permits ChestIntent, SpawnerIntent {
        BlockCoordinate coordinate();
    }

    public record ChestIntent(BlockCoordinate coordinate, GraveyardLootPlan.Manifest manifest) implements TileIntent {
        public ChestIntent {
            Objects.requireNonNull(coordinate, "coordinate");
            Objects.requireNonNull(manifest, "manifest");
        }
    }

    public record SpawnerIntent(BlockCoordinate coordinate, String entityTypeName) implements TileIntent {
        public SpawnerIntent {
            Objects.requireNonNull(coordinate, "coordinate");
            Objects.requireNonNull(entityTypeName, "entityTypeName");
        }
    }

    /**
     * Finished plan; the compact constructor makes unmodifiable copies of the three collections,
     * which also rejects null elements.
     */
    public record Blueprint(Candidate candidate, int centerY, Theme theme, boolean gravesRunNorthSouth, int size,
                            List<Placement> placements, List<TileIntent> tileIntents,
                            Set<BlockCoordinate> readCoordinates) {
        public Blueprint {
            Objects.requireNonNull(candidate, "candidate");
            Objects.requireNonNull(theme, "theme");
            placements = List.copyOf(Objects.requireNonNull(placements, "placements"));
            tileIntents = List.copyOf(Objects.requireNonNull(tileIntents, "tileIntents"));
            readCoordinates = Set.copyOf(Objects.requireNonNull(readCoordinates, "readCoordinates"));
        }

        /**
         * Indexes placements by coordinate, so a later entry overwrites an earlier one at the same
         * position. Planner already keeps one placement per coordinate, and the returned map is
         * unmodifiable and keeps no order.
         */
        public Map<BlockCoordinate, Placement> finalPlacements() {
            Map<BlockCoordinate, Placement> result = new LinkedHashMap<>();
            for (Placement placement : this.placements) {
                result.put(placement.coordinate(), placement);
            }
            return Map.copyOf(result);
        }
    }

    /**
     * Empty unless the chunk's trigger roll hits; see deriveCandidate.
     */
    public static Optional<Candidate> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        return deriveCandidate(worldSeed, ownerChunkX, ownerChunkZ, false);
    }

    /**
     * Skips the trigger test and always yields a candidate, with the same center and priority an
     * unforced hit would get for that chunk.
     */
    public static Candidate forcedCandidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        return deriveCandidate(worldSeed, ownerChunkX, ownerChunkZ, true).orElseThrow();
    }

    private static Optional<Candidate> deriveCandidate(long worldSeed, int ownerChunkX, int ownerChunkZ,
                                                       boolean forced) {
        // The result depends only on the world seed and the chunk, so every query about the same
        // chunk yields the same candidate.
        long instanceSeed = GenerationRandom.featureSeed(worldSeed, FEATURE_SALT, ownerChunkX, ownerChunkZ);
        Random random = new Random(instanceSeed);
        // The trigger is drawn even when forced, so the center draws keep their stream positions.
        // Only values 0 and 1 out of 180 pass, about one chunk in ninety.
        int trigger = random.nextInt(180);
        if (!forced && trigger > 1) {
            return Optional.empty();
        }
        // Chunk 3 starts at block 48, so its centers land on 50 through 61, which is chunk-local 2
        // to 13.
        int centerX = (ownerChunkX << 4) + 2 + random.nextInt(12);
        int centerZ = (ownerChunkZ << 4) + 2 + random.nextInt(12);
        // Priority is mixed from the instance seed instead of being drawn from random, so it does
        // not shift the stream that resolve replays.
        long priority = GenerationRandom.mix64(instanceSeed ^ 0x5052494f52495459L);
        return Optional.of(new Candidate(ownerChunkX, ownerChunkZ, instanceSeed, priority, centerX, centerZ));
    }

    /**
     * The rectangle is the local bounds that any candidate's square can cover, and the function
     * maps a chunk to its reservation, or to empty when the roll misses.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(GenerationReservations.Feature.GRAVEYARD,
                new GenerationReservations.Rectangle(MINIMUM_LOCAL_COORDINATE, MINIMUM_LOCAL_COORDINATE,
                        MAXIMUM_LOCAL_COORDINATE, MAXIMUM_LOCAL_COORDINATE),
                (worldSeed, ownerChunkX, ownerChunkZ) -> candidate(worldSeed, ownerChunkX, ownerChunkZ)
                        .map(Candidate::reservation));
    }

    /**
     * Builds a catalog whose only source is the graveyard, with an empty second list.
     */
    public static GenerationReservations.Catalog standaloneCatalog() {
        return new GenerationReservations.Catalog(List.of(reservationSource()), List.of());
    }

    public static Optional<Blueprint> resolve(Candidate candidate, int centerY, BiomeProfile biome,
                                              TerrainView terrain, GraveyardLootPlan.Catalogue catalogue) {
        // Live generation path: no block in the terrain is treated as the feature's own output.
        return resolve(candidate, centerY, biome, terrain, catalogue, false);
    }

    // Replay of an already accepted feature treats its own air-conditional decorations as air.
    static Optional<Blueprint> resolve(Candidate candidate, int centerY, BiomeProfile biome,
                                       TerrainView terrain, GraveyardLootPlan.Catalogue catalogue,
                                       boolean normalizeReplayFeatureAir) {
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(biome, "biome");
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(catalogue, "catalogue");

        // Seeding from instanceSeed and discarding the three candidate draws leaves the stream
        // exactly where deriveCandidate stopped. Every draw below is part of the layout, so
        // adding, removing or reordering any of them changes all later choices.
        Random random = new Random(candidate.instanceSeed());
        replayCandidateDraws(random);
        if (!survivesBiome(random, biome)) {
            return Optional.empty();
        }
        // themeFor draws nothing; orientation and then size follow in fixed order.
        Theme theme = themeFor(biome);
        boolean northSouth = !chance(random, 50);
        int size = GenerationRandom.betweenInclusive(random, 5, 16);
        Planner planner = new Planner(terrain, normalizeReplayFeatureAir);
        BlockCoordinate center = new BlockCoordinate(candidate.centerX(), centerY, candidate.centerZ());
        // The path runs one block below the center line and is laid only over solid blocks.
        if (chance(random, 30)) {
            createPath(planner, center, northSouth, size, random);
        }

        // Flipped at the start of each step, so grave lines fall on -size, -size+2 and so on. With
        // size 5, the eleven lines from -5 to 5 get graves at -5, -3, -1, 1, 3 and 5, and the
        // lines between get at most a foundation.
        boolean makeGraves = false;
        List<TileIntent> tileIntents = new ArrayList<>();
        for (int step = -size; step <= size; step++) {
            makeGraves = !makeGraves;
            BlockCoordinate line = northSouth ? center.offset(0, 0, step) : center.offset(step, 0, 0);
            // Graves extend perpendicular to the line: east and west when lines run north-south,
            // otherwise north and south.
            int[][] faces = northSouth
                    ? new int[][]{{1, 0}, {-1, 0}}
                    : new int[][]{{0, -1}, {0, 1}};
            for (int[] face : faces) {
                for (int distance = 0; distance <= 4; distance++) {
                    BlockCoordinate block = line.offset(face[0] * distance, 0, face[1] * distance);
                    // The support under the headstone end is checked at every distance, so when it
                    // is not solid the whole side of this line is abandoned before anything is
                    // placed.
                    BlockCoordinate endSupport = line.offset(face[0] * 4, -1, face[1] * 4);
                    if (!planner.get(endSupport).solid()) {
                        break;
                    }
                    // On a 95 roll, a foundation goes one below the line only if two below is
                    // solid, and otherwise the side is skipped. If the roll fails, the grave
                    // continues without a foundation.
                    if (distance == 0 && chance(random, 95)) {
                        if (!planner.get(block.offset(0, -2, 0)).solid()) {
                            break;
                        }
                        planner.place(block.offset(0, -1, 0), theme.foundationMaterial(), PlacementKind.FOUNDATION);
                    }
                    // Non-grave lines stop here after the foundation, and a grave line can also be
                    // cut short at any distance, leaving a partial grave.
                    if (!makeGraves || chance(random, 8)) {
                        break;
                    }
                    // Slabs cover distances 2 and 3 and need solid ground directly below. A chest
                    // takes that ground position, while a spawner is buried 1 to 4 blocks down and
                    // can replace whatever was planned there.
                    if (distance == 2 || distance == 3) {
                        if (!planner.get(block.offset(0, -1, 0)).solid()) {
                            break;
                        }
                        String slab = GRAVE_SLABS.get(random.nextInt(GRAVE_SLABS.size()));
                        planner.place(block, slab, PlacementKind.SLAB);
                        // The roll is evaluated before the distance test, so it runs at distance 3
                        // as well.
                        if (chance(random, 20) && distance == 2) {
                            addDecoration(planner, block.offset(0, 1, 0), theme, random);
                        }
                        if (chance(random, 85)) {
                            if (chance(random, 48)) {
                                BlockCoordinate chest = block.offset(0, -1, 0);
                                planner.place(chest, "CHEST", PlacementKind.CHEST);
                                GraveyardLootPlan.Manifest manifest = GraveyardLootPlan.draw(
                                        random, biome, catalogue);
                                tileIntents.add(new ChestIntent(chest, manifest));
                            } else {
                                BlockCoordinate spawner = block.offset(
                                        0, -GenerationRandom.betweenInclusive(random, 1, 4), 0);
                                planner.place(spawner, "SPAWNER", PlacementKind.SPAWNER);
                                tileIntents.add(new SpawnerIntent(spawner, mobForBiome(biome, random)));
                            }
                        }
                    }
                    // The base headstone can be replaced by coal, gold, quartz or stairs. Each
                    // successful roll overwrites the previous one at the same coordinate, so the
                    // last success decides the block.
                    if (distance == 4) {
                        String headstone = GRAVE_STONES.get(random.nextInt(GRAVE_STONES.size()));
                        planner.place(block, headstone, PlacementKind.HEADSTONE);
                        if (chance(random, 5)) {
                            planner.place(block, "COAL_BLOCK", PlacementKind.HEADSTONE);
                        }
                        if (chance(random, 2)) {
                            planner.place(block, "GOLD_BLOCK", PlacementKind.HEADSTONE);
                        }
                        if (chance(random, 2)) {
                            planner.place(block, "QUARTZ_BLOCK", PlacementKind.HEADSTONE);
                        }
                        if (chance(random, 3)) {
                            planner.place(block, GRAVE_STAIRS.get(random.nextInt(GRAVE_STAIRS.size())), PlacementKind.HEADSTONE);
                        }
                        if (chance(random, 15)) {
                            BlockCoordinate skull = block.offset(0, 1, 0);
                            // Placed only when the block above is air; the skull type falls
                            // through a 70 roll for skeleton and a 20 roll for zombie, otherwise
                            // wither skeleton.
                            if (planner.isAirForConditionalWrite(skull)) {
                                String skullMaterial;
                                if (chance(random, 70)) {
                                    skullMaterial = "SKELETON_SKULL";
                                } else if (chance(random, 20)) {
                                    skullMaterial = "ZOMBIE_HEAD";
                                } else {
                                    skullMaterial = "WITHER_SKELETON_SKULL";
                                }
                                planner.place(skull, skullMaterial, PlacementKind.SKULL);
                            }
                        }
                    }
                }
            }
        }

        // Ambient features run last, so their air checks see the graves already planned.
        addAmbientFeatures(planner, center, size, theme, random);
        return Optional.of(new Blueprint(candidate, centerY, theme, northSouth, size,
                planner.placements(), tileIntents, planner.readCoordinates()));
    }

    /**
     * Suitable, dark forest and soul sand valley biomes always pass without a roll; any other
     * biome survives only on a 10 roll, the one case that consumes randomness here.
     */
    static boolean survivesBiome(Random random, BiomeProfile biome) {
        if (!biome.suitable() && !biome.darkForest() && !biome.soulSandValley()) {
            return chance(random, 10);
        }
        return true;
    }

    /**
     * Checks run in order, so a cold swamp becomes COLD rather than SPOOKY, and a soul sand valley
     * with no other flag gets NORMAL.
     */
    static Theme themeFor(BiomeProfile biome) {
        if (biome.cold()) {
            return Theme.COLD;
        }
        if (biome.darkForest() || biome.swamp() || biome.mangroveSwamp()) {
            return Theme.SPOOKY;
        }
        if (biome.dry()) {
            return Theme.DESERT;
        }
        return Theme.NORMAL;
    }

    /**
     * Must mirror deriveCandidate one for one: the trigger, then the two center offsets.
     */
    private static void replayCandidateDraws(Random random) {
        random.nextInt(180);
        random.nextInt(12);
        random.nextInt(12);
    }

    /**
     * Covers the full line from -size to size, one below center; each solid position rolls 70 for
     * dirt path against gravel.
     */
    private static void createPath(Planner planner, BlockCoordinate center, boolean northSouth,
                                   int size, Random random) {
        for (int offset = -size; offset <= size; offset++) {
            BlockCoordinate coordinate = northSouth
                    ? center.offset(0, -1, offset)
                    : center.offset(offset, -1, 0);
            if (planner.get(coordinate).solid()) {
                planner.place(coordinate, chance(random, 70) ? "DIRT_PATH" : "GRAVEL", PlacementKind.PATH);
            }
        }
    }

    /**
     * Returns before drawing if the spot is not air, so the terrain decides whether the choice
     * draw happens at all. Choice 0 to 29 gives a flower, 30 to 44 a candle, 45 to 54 a cobweb, 55
     * to 64 moss carpet, and 65 to 99 nothing.
     */
    private static void addDecoration(Planner planner, BlockCoordinate coordinate, Theme theme, Random random) {
        if (!planner.isAirForConditionalWrite(coordinate)) {
            return;
        }
        int choice = random.nextInt(100);
        if (choice < 30) {
            String flower;
            if (theme == Theme.SPOOKY) {
                flower = "WITHER_ROSE";
            } else if (theme == Theme.COLD) {
                flower = "BLUE_ORCHID";
            } else {
                List<String> flowers = List.of("POPPY", "DANDELION", "AZURE_BLUET");
                flower = flowers.get(random.nextInt(flowers.size()));
            }
            planner.place(coordinate, flower, PlacementKind.DECORATION);
        } else if (choice < 45) {
            List<String> candles = List.of("CANDLE", "BLACK_CANDLE", "WHITE_CANDLE", "GRAY_CANDLE");
            planner.place(coordinate, candles.get(random.nextInt(candles.size())), PlacementKind.DECORATION);
        } else if (choice < 55) {
            planner.place(coordinate, "COBWEB", PlacementKind.DECORATION);
        } else if (choice < 65) {
            planner.place(coordinate, "MOSS_CARPET", PlacementKind.DECORATION);
        }
    }

    /**
     * Fence posts go every 3 blocks along x at z = center ±(size+2), on both sides whatever the
     * grave orientation; with size 5 they sit at x offsets -5, -2, 1 and 4. A lantern may then go
     * one above a random spot inside the square.
     */
    private static void addAmbientFeatures(Planner planner, BlockCoordinate center, int size, Theme theme,
                                           Random random) {
        if (chance(random, 40)) {
            for (int offset = -size; offset <= size; offset += 3) {
                BlockCoordinate north = center.offset(offset, 0, -size - 2);
                if (planner.isAirForConditionalWrite(north)) {
                    planner.place(north, "IRON_BARS", PlacementKind.FENCE);
                }
                BlockCoordinate south = center.offset(offset, 0, size + 2);
                if (planner.isAirForConditionalWrite(south)) {
                    planner.place(south, "IRON_BARS", PlacementKind.FENCE);
                }
            }
        }
        if (chance(random, 30)) {
            BlockCoordinate lantern = center.offset(
                    GenerationRandom.betweenInclusive(random, -size, size), 1,
                    GenerationRandom.betweenInclusive(random, -size, size));
            if (planner.isAirForConditionalWrite(lantern)) {
                planner.place(lantern, theme == Theme.SPOOKY ? "SOUL_LANTERN" : "LANTERN", PlacementKind.LANTERN);
            }
        }
    }

    /**
     * Rolls fall through zombie, then skeleton, then the biome mobs, then phantom, defaulting to
     * zombie. Each biome flag is tested before its roll, so a biome that is not cold makes no
     * stray roll.
     */
    private static String mobForBiome(BiomeProfile biome, Random random) {
        if (chance(random, 60)) {
            return "ZOMBIE";
        }
        if (chance(random, 30)) {
            return "SKELETON";
        }
        if (biome.cold() && chance(random, 50)) {
            return "STRAY";
        }
        if (biome.dry() && chance(random, 50)) {
            return "HUSK";
        }
        if (biome.soulSandValley() && chance(random, 20)) {
            return "WITHER_SKELETON";
        }
        if (chance(random, 5)) {
            return "PHANTOM";
        }
        return "ZOMBIE";
    }

    /**
     * Every percentage roll in the plan goes through here against the same scale of 100.
     */
    private static boolean chance(Random random, int threshold) {
        return GenerationRandom.chanceInclusive(random, threshold, 100);
    }

    /**
     * Lists the materials that resolve only writes into air. In replay mode, finding one of them
     * in the terrain counts as air, so re-resolving over a graveyard that is already built makes
     * the same decisions as the first pass.
     */
    private static boolean isAirConditionalFeature(String material) {
        return switch (material) {
            case "WITHER_ROSE", "BLUE_ORCHID", "POPPY", "DANDELION", "AZURE_BLUET",
                    "CANDLE", "BLACK_CANDLE", "WHITE_CANDLE", "GRAY_CANDLE",
                    "COBWEB", "MOSS_CARPET", "SKELETON_SKULL", "ZOMBIE_HEAD",
                    "WITHER_SKELETON_SKULL", "IRON_BARS", "LANTERN", "SOUL_LANTERN" -> true;
            default -> false;
        };
    }

    private static final class Planner {
        private final TerrainView terrain;
        private final boolean normalizeReplayFeatureAir;
        /**
         * A put on an existing key replaces the placement but keeps the key's first insertion
         * position, so a coordinate stays where it first appeared with its latest material.
         */
        private final Map<BlockCoordinate, Placement> placed = new LinkedHashMap<>();
        private final Set<BlockCoordinate> read = new LinkedHashSet<>();

        private Planner(TerrainView terrain, boolean normalizeReplayFeatureAir) {
            this.terrain = terrain;
            this.normalizeReplayFeatureAir = normalizeReplayFeatureAir;
        }

        /**
         * Records the read, then reports any planned block as solid whatever its material, so
         * later support checks treat earlier foundations, slabs and chests as ground.
         */
        private ObservedBlock get(BlockCoordinate coordinate) {
            this.read.add(coordinate);
            Placement placement = this.placed.get(coordinate);
            if (placement != null) {
                return ObservedBlock.solid(placement.materialName());
            }
            return Objects.requireNonNull(this.terrain.blockAt(coordinate), "terrain block");
        }

        /**
         * A coordinate already planned never counts as air, so skulls, decorations, fences and
         * lanterns never overwrite the feature's own blocks. Unlike get, the air test consults the
         * terrain directly.
         */
        private boolean isAirForConditionalWrite(BlockCoordinate coordinate) {
            this.read.add(coordinate);
            if (this.placed.containsKey(coordinate)) {
                return false;
            }
            ObservedBlock existing = Objects.requireNonNull(this.terrain.blockAt(coordinate), "terrain block");
            return existing.air()
                    || this.normalizeReplayFeatureAir && isAirConditionalFeature(existing.materialName());
        }

        private void place(BlockCoordinate coordinate, String material, PlacementKind kind) {
            this.placed.put(coordinate, new Placement(coordinate, material, kind));
        }

        /**
         * Copies the placements in map order, one per coordinate.
         */
        private List<Placement> placements() {
            return List.copyOf(this.placed.values());
        }

        private Set<BlockCoordinate> readCoordinates() {
            return Set.copyOf(this.read);
        }
    }
}
