/*
 * Decides whether a graveyard may be built for one chunk, then builds it and queues the block
 * state its chests and spawners need. populate picks a candidate, either forced or seeded, and
 * checks the reservation catalog and the region bounds. resolveAtStableEarthHeight then fixes a
 * center height and a blueprint. Every read and placement coordinate is checked against the blocks
 * already there, and only then does populate write blocks and queue intents, so each false return
 * comes before any setBlock call. Replay mode accepts a graveyard that already partly exists at
 * that spot and tolerates blocks that already match the plan.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;
import com.talvalor.FastSurvival.Utils.GenerationBounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class GraveyardMaterializer {

    /**
     * Part of every operation id built in operationId; the two role strings below keep chest and
     * spawner operations apart.
     */
    public static final String FEATURE_KEY = "graveyard";
    public static final String CHEST_ROLE = "grave-chest";
    public static final String SPAWNER_ROLE = "grave-spawner";

    private GraveyardMaterializer() {
    }

    /**
     * Returns true only after every placement is written and every non-empty chest and spawner
     * intent is queued. Any failed check returns false first.
     */
    public static boolean populate(long worldSeed, UUID worldId, String worldName, int worldMinHeight, int worldMaxHeight,
                                   int chunkX, int chunkZ, boolean forced,
                                   GenerationReservations.Catalog reservations, RegionAccess region,
                                   StateIntentSink stateIntentSink, GraveyardLootPlan.Catalogue catalogue) {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(reservations, "reservations");
        Objects.requireNonNull(region, "region");
        Objects.requireNonNull(stateIntentSink, "stateIntentSink");
        Objects.requireNonNull(catalogue, "catalogue");

        GraveyardPlan.Candidate candidate;
        // A forced candidate skips the seeded selection but still has to pass the reservation,
        // region and terrain checks below.
        if (forced) {
            candidate = GraveyardPlan.forcedCandidate(worldSeed, chunkX, chunkZ);
        } else {
            Optional<GraveyardPlan.Candidate> result = GraveyardPlan.candidate(worldSeed, chunkX, chunkZ);
            if (result.isEmpty()) {
                return false;
            }
            candidate = result.get();
        }

        if (!reservations.accepts(worldSeed, candidate.reservation())) {
            return false;
        }

        // The center column must lie in the region before its highest block is queried.
        if (!region.isInRegion(candidate.centerX(), worldMinHeight, candidate.centerZ())) {
            return false;
        }

        // The reported top may sit up to two blocks above the surface a graveyard was built on, so
        // resolution also tries the two heights below it.
        int reportedHighestY = region.getHighestBlockYAt(candidate.centerX(), candidate.centerZ());
        Resolution resolution = resolveAtStableEarthHeight(candidate, reportedHighestY,
                worldMinHeight, worldMaxHeight, region, catalogue);
        // Null means no tried height fit the world range and region, or the plan did not resolve
        // there.
        if (resolution == null) {
            return false;
        }

        GraveyardPlan.Blueprint blueprint = resolution.blueprint();
        // The block under the center must be replaceable terrain. On replay it may also be any
        // feature material, such as a slab or cobblestone the feature already placed.
        GraveyardPlan.ObservedBlock centerSubstrate = region.getBlock(
                candidate.centerX(), blueprint.centerY() - 1, candidate.centerZ());
        if (!isReplaceableTerrain(centerSubstrate.materialName())
                && (!resolution.replay() || !isFeatureMaterial(centerSubstrate.materialName()))) {
            return false;
        }
        // The build span runs from centerY-4 to centerY+1 and must fit the world; for example,
        // centerY 64 needs 60 through 65 inside the range.
        if (!GenerationBounds.containsInclusiveVerticalRange(
                worldMinHeight, worldMaxHeight, blueprint.centerY() - 4, blueprint.centerY() + 1)) {
            return false;
        }

        // Each read coordinate must be in the region and hold air, replaceable terrain or a
        // feature material; any other block aborts the build.
        for (GraveyardPlan.BlockCoordinate read : blueprint.readCoordinates()) {
            if (!region.isInRegion(read.x(), read.y(), read.z())) {
                return false;
            }
            GraveyardPlan.ObservedBlock existing = region.getBlock(read.x(), read.y(), read.z());
            if (!existing.air()
                    && !isReplaceableTerrain(existing.materialName())
                    && !isFeatureMaterial(existing.materialName())) {
                return false;
            }
        }

        Map<GraveyardPlan.BlockCoordinate, GraveyardPlan.Placement> finalPlacements = blueprint.finalPlacements();
        // An already matching block is accepted only for terrain writes or on replay. Terrain
        // placements may only overwrite replaceable terrain; all other placements need air.
        for (GraveyardPlan.Placement placement : finalPlacements.values()) {
            GraveyardPlan.BlockCoordinate coordinate = placement.coordinate();
            if (!region.isInRegion(coordinate.x(), coordinate.y(), coordinate.z())) {
                return false;
            }
            GraveyardPlan.ObservedBlock existing = region.getBlock(coordinate.x(), coordinate.y(), coordinate.z());
            // Outside replay, a non-terrain block that already matches the plan, for example an
            // existing CHEST, rejects the site.
            if (existing.materialName().equals(placement.materialName())) {
                if (writesTerrain(placement.kind()) || resolution.replay()) {
                    continue;
                }
                return false;
            }
            // A terrain write may replace only replaceable terrain; any other placement needs air.
            if (writesTerrain(placement.kind())) {
                if (!isReplaceableTerrain(existing.materialName())) {
                    return false;
                }
            } else if (!existing.air()) {
                return false;
            }
        }

        // && binds tighter than ||, so the payload is any spawner, or a chest whose manifest has
        // at least one slot.
        boolean emitsPayload = blueprint.tileIntents().stream().anyMatch(intent -> intent instanceof GraveyardPlan.SpawnerIntent
                || intent instanceof GraveyardPlan.ChestIntent chestIntent
                && !chestIntent.manifest().slots().isEmpty());
        // Empty chests stay inert. Populated chests and spawners require the state sink to
        // accept intents before any block is written.
        if (emitsPayload && !stateIntentSink.isAcceptingIntents()) {
            return false;
        }

        // Blocks are re-read and written only where the material differs, so on replay the
        // matching blocks are left as they are.
        for (GraveyardPlan.Placement placement : finalPlacements.values()) {
            GraveyardPlan.BlockCoordinate coordinate = placement.coordinate();
            if (!region.getBlock(coordinate.x(), coordinate.y(), coordinate.z()).materialName()
                    .equals(placement.materialName())) {
                region.setBlock(coordinate.x(), coordinate.y(), coordinate.z(), placement);
            }
        }
        // Intents are queued only after all blocks are written. Empty chests are skipped here as
        // well, matching the emitsPayload test.
        for (GraveyardPlan.TileIntent tileIntent : blueprint.tileIntents()) {
            if (tileIntent instanceof GraveyardPlan.ChestIntent chest) {
                if (chest.manifest().slots().isEmpty()) {
                    continue;
                }
                GeneratedBlockStateTarget target = target(worldId, worldName, chest.coordinate(), "CHEST");
                // The id is built from the world, the feature key, the literal 1, the candidate's
                // owner chunk, the target and the role.
                UUID operationId = operationId(worldId, candidate, target, CHEST_ROLE);
                stateIntentSink.queueContainer(new ContainerIntent(operationId, target, chest.manifest()));
            } else if (tileIntent instanceof GraveyardPlan.SpawnerIntent spawner) {
                GeneratedBlockStateTarget target = target(worldId, worldName, spawner.coordinate(), "SPAWNER");
                UUID operationId = operationId(worldId, candidate, target, SPAWNER_ROLE);
                stateIntentSink.queueSpawner(new SpawnerIntent(operationId, target, spawner.entityTypeName()));
            }
        }
        return true;
    }

    /**
     * Tries center heights at the reported top and at one and two blocks below it, in replay mode.
     * A height counts as a replay when at least one distinct anchor at or above it already matches
     * the plan. The height with the most matches wins, and on a tie Stream.max keeps the first one
     * found, which is the higher height. If no height matches, it falls back to a fresh resolution
     * at the reported top only. Example: with the top at 70 and a graveyard built at 68, offset 2
     * finds the anchors.
     */
    private static Resolution resolveAtStableEarthHeight(GraveyardPlan.Candidate candidate, int reportedHighestY,
                                                         int worldMinHeight, int worldMaxHeight,
                                                         RegionAccess region,
                                                         GraveyardLootPlan.Catalogue catalogue) {
        List<Resolution> replayCandidates = new ArrayList<>();
        for (int offset = 0; offset <= 2; offset++) {
            int centerY = reportedHighestY - offset;
            Optional<GraveyardPlan.Blueprint> blueprint = resolve(candidate, centerY, worldMinHeight,
                    worldMaxHeight, region, catalogue, true);
            if (blueprint.isEmpty()) {
                continue;
            }
            // Count only distinct feature anchors at or above centerY that already match the plan.
            long matchingFeatureBlocks = blueprint.get().finalPlacements().values().stream()
                    .filter(placement -> placement.coordinate().y() >= centerY)
                    .filter(GraveyardMaterializer::isDistinctReplayAnchor)
                    .filter(placement -> region.getBlock(
                            placement.coordinate().x(), placement.coordinate().y(), placement.coordinate().z())
                            .materialName().equals(placement.materialName()))
                    .count();
            // A height with zero matching anchors is not treated as a replay.
            if (matchingFeatureBlocks > 0) {
                replayCandidates.add(new Resolution(blueprint.get(), true, matchingFeatureBlocks));
            }
        }
        if (!replayCandidates.isEmpty()) {
            return replayCandidates.stream()
                    .max(Comparator.comparingLong(Resolution::matchingFeatureBlocks))
                    .orElseThrow();
        }
        // The fallback is not a replay and records zero matches.
        return resolve(candidate, reportedHighestY, worldMinHeight, worldMaxHeight, region, catalogue, false)
                .map(resolved -> new Resolution(resolved, false, 0))
                .orElse(null);
    }

    /**
     * Checks the same vertical span as populate and that the center is in the region. It then
     * reads the biome at the center and passes GraveyardPlan a block reader backed by the region.
     * The replay flag is passed through unchanged.
     */
    private static Optional<GraveyardPlan.Blueprint> resolve(GraveyardPlan.Candidate candidate, int centerY,
                                                             int worldMinHeight, int worldMaxHeight,
                                                             RegionAccess region,
                                                             GraveyardLootPlan.Catalogue catalogue,
                                                             boolean normalizeReplayFeatureAir) {
        if (!GenerationBounds.containsInclusiveVerticalRange(
                worldMinHeight, worldMaxHeight, centerY - 4, centerY + 1)
                || !region.isInRegion(candidate.centerX(), centerY, candidate.centerZ())) {
            return Optional.empty();
        }
        GraveyardPlan.BiomeProfile biome = region.getBiome(candidate.centerX(), centerY, candidate.centerZ());
        return GraveyardPlan.resolve(candidate, centerY, biome,
                coordinate -> region.getBlock(coordinate.x(), coordinate.y(), coordinate.z()), catalogue,
                normalizeReplayFeatureAir);
    }

    /**
     * The expected material name is recorded with the coordinates of the block whose state is
     * queued.
     */
    private static GeneratedBlockStateTarget target(UUID worldId, String worldName,
                                                    GraveyardPlan.BlockCoordinate coordinate,
                                                    String expectedMaterial) {
        return new GeneratedBlockStateTarget(worldId, worldName, coordinate.x(), coordinate.y(),
                coordinate.z(), expectedMaterial);
    }

    private static UUID operationId(UUID worldId, GraveyardPlan.Candidate candidate,
                                    GeneratedBlockStateTarget target, String role) {
        return GeneratedBlockStateOperationId.forFeature(
                worldId, FEATURE_KEY, 1, candidate.ownerChunkX(), candidate.ownerChunkZ(), target, role);
    }

    /**
     * Placements of these kinds may overwrite replaceable terrain and may find their own material
     * already present. All other kinds need air outside replay.
     */
    static boolean writesTerrain(GraveyardPlan.PlacementKind kind) {
        return switch (kind) {
            case PATH, FOUNDATION, CHEST, SPAWNER -> true;
            default -> false;
        };
    }

    /**
     * Selects the placements whose presence marks an existing build for replay detection. PATH,
     * FOUNDATION and other kinds fall to the default and never count. A HEADSTONE counts only when
     * it is a coal, gold or quartz block or any stairs.
     */
    private static boolean isDistinctReplayAnchor(GraveyardPlan.Placement placement) {
        return switch (placement.kind()) {
            case CHEST, SPAWNER, SLAB, DECORATION, SKULL, FENCE, LANTERN -> true;
            case HEADSTONE -> switch (placement.materialName()) {
                case "COAL_BLOCK", "GOLD_BLOCK", "QUARTZ_BLOCK" -> true;
                default -> placement.materialName().endsWith("_STAIRS");
            };
            default -> false;
        };
    }

    /**
     * Null returns false. The names are matched exactly as the uppercase strings listed, with no
     * case folding.
     */
    public static boolean isReplaceableTerrain(String material) {
        if (material == null) {
            return false;
        }
        return switch (material) {
            case "GRASS_BLOCK", "DIRT", "COARSE_DIRT", "PODZOL", "MYCELIUM", "ROOTED_DIRT",
                 "MUD", "MUDDY_MANGROVE_ROOTS", "STONE", "DEEPSLATE", "TUFF", "ANDESITE",
                 "DIORITE", "GRANITE", "SAND", "RED_SAND", "SANDSTONE", "RED_SANDSTONE",
                 "GRAVEL", "CLAY", "SNOW_BLOCK", "SNOW", "ICE", "PACKED_ICE", "BLUE_ICE",
                 "DIRT_PATH", "BLACKSTONE", "BASALT", "SOUL_SAND", "SOUL_SOIL" -> true;
            default -> false;
        };
    }

    /**
     * Covers all replaceable terrain, any name ending in _SLAB or _STAIRS, and the listed blocks.
     * Null returns false.
     */
    public static boolean isFeatureMaterial(String material) {
        if (material == null) {
            return false;
        }
        if (isReplaceableTerrain(material)) {
            return true;
        }
        if (material.endsWith("_SLAB") || material.endsWith("_STAIRS")) {
            return true;
        }
        return switch (material) {
            case "COBBLESTONE", "STONE_BRICKS", "COAL_BLOCK", "GOLD_BLOCK", "QUARTZ_BLOCK",
                 "CHEST", "SPAWNER", "WITHER_ROSE", "BLUE_ORCHID", "POPPY", "DANDELION",
                 "AZURE_BLUET", "CANDLE", "BLACK_CANDLE", "WHITE_CANDLE", "GRAY_CANDLE",
                 "COBWEB", "MOSS_CARPET", "SKELETON_SKULL", "ZOMBIE_HEAD",
                 "WITHER_SKELETON_SKULL", "IRON_BARS", "LANTERN", "SOUL_LANTERN" -> true;
            default -> false;
        };
    }

    /**
     * Queued through StateIntentSink.queueContainer for each chest whose manifest has at least one
     * slot. All three components must be non-null.
     */
    public record ContainerIntent(UUID operationId, GeneratedBlockStateTarget target,
                                  GraveyardLootPlan.Manifest manifest) {
        public ContainerIntent {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(manifest, "manifest");
        }

    }

    /**
     * Queued through StateIntentSink.queueSpawner for each spawner in the blueprint, with the
     * entity type kept as a plain name. All three components must be non-null.
     */
    public record SpawnerIntent(UUID operationId, GeneratedBlockStateTarget target,
                                String entityTypeName) {
        public SpawnerIntent {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(entityTypeName, "entityTypeName");
        }

    }

    /**
     * Serves every block, height and biome read that populate makes, and setBlock is its only
     * write.
     */
    public interface RegionAccess {
        boolean isInRegion(int x, int y, int z);

        int getHighestBlockYAt(int x, int z);

        GraveyardPlan.BiomeProfile getBiome(int x, int y, int z);

        GraveyardPlan.ObservedBlock getBlock(int x, int y, int z);

        void setBlock(int x, int y, int z, GraveyardPlan.Placement placement);
    }

    /**
     * populate checks isAcceptingIntents before writing any block, whenever the blueprint has a
     * spawner or a non-empty chest.
     */
    public interface StateIntentSink {
        boolean isAcceptingIntents();

        void queueContainer(ContainerIntent intent);

        void queueSpawner(SpawnerIntent intent);
    }

    /**
     * Holds the chosen blueprint, whether it came from replay detection, and the matching-anchor
     * count used to rank heights.
     */
    private record Resolution(GraveyardPlan.Blueprint blueprint, boolean replay, long matchingFeatureBlocks) {
    }
}
