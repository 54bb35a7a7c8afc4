/*
 * Decides whether a chunk gets a hot-air balloon and, if it does, writes its blocks and queues the
 * chest and spawner state intents. populate takes a candidate from BalloonPlan and first tries to
 * recognise a balloon already built over the centre column (a replay). It does this by working out
 * a centre height from the reported top block. If no balloon is recognised, it anchors a new one
 * on the surface. Every placement and every engine-clear coordinate is checked through
 * RegionAccess, and the sink must accept intents, before any block is written. Intents are queued
 * last. isFeatureMaterial is used for the substrate, top and column checks so that balloon blocks
 * are never treated as ground.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.OverworldStructures.BalloonPlan.BiomeMembership;
import com.talvalor.FastSurvival.OverworldStructures.BalloonPlan.BlockCoordinate;
import com.talvalor.FastSurvival.OverworldStructures.BalloonPlan.Blueprint;
import com.talvalor.FastSurvival.OverworldStructures.BalloonPlan.Candidate;
import com.talvalor.FastSurvival.OverworldStructures.BalloonPlan.Placement;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;
import com.talvalor.FastSurvival.Utils.GenerationBounds;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

/**
 * Matérialise un ballon chunk-local dans une région déjà capturée.
 *
 * <p>Seuls des blocs d’air ou, au rejeu, des matériaux appartenant déjà au même ballon
 * sont acceptés aux emplacements du plan. Hors de la région, la matérialisation est
 * rejetée.</p>
 */
public final class BalloonMaterializer {

    /**
     * These keys are inputs to GeneratedBlockStateOperationId.forFeature together with the target,
     * so they help identify each queued intent.
     */
    public static final String FEATURE_KEY = "hot-air-balloon";
    public static final String CHEST_ROLE = "basket-chest";
    public static final String SPAWNER_ROLE = "basket-spawner";

    private BalloonMaterializer() {
    }

    /**
     * Place le ballon du chunk s’il existe et que la région le permet.
     *
     * @return {@code true} uniquement lorsque le ballon à été créé
     */
    public static boolean populate(long worldSeed,
                                   UUID worldId,
                                   String worldName,
                                   int worldMinHeight, int worldMaxHeight, int chunkX, int chunkZ, boolean forced, RegionAccess region,
                                   StateIntentSink stateIntentSink, BalloonLootPlan.Catalogue catalogue) {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(region, "region");
        Objects.requireNonNull(stateIntentSink, "stateIntentSink");
        Objects.requireNonNull(catalogue, "catalogue");
        Candidate candidate;
        // A forced candidate skips BalloonPlan.candidate's optional filtering. The arbitration,
        // region and space checks below still apply to it.
        if (forced) {
            candidate = BalloonPlan.forcedCandidate(worldSeed, chunkX, chunkZ);
        } else {
            Optional<Candidate> candidateResult = BalloonPlan.candidate(worldSeed, chunkX, chunkZ);
            if (candidateResult.isEmpty()) return false;
            candidate = candidateResult.get();
        }
        if (!BalloonPlan.winsSameFeatureArbitration(worldSeed, candidate)) return false;
        // The centre column is checked at the world minimum height. This confirms that its chunk
        // is inside the region before any height is queried.
        if (!region.isInRegion(candidate.centerX(), worldMinHeight, candidate.centerZ())) return false;
        int reportedHighestY = region.getHighestBlockYAt(candidate.centerX(), candidate.centerZ());
        // getHighestBlockYAt returns the highest block's Y plus one, so subtracting one gives the
        // highest block itself. On a replay, that block would be the balloon's topmost placement.
        int possibleReplayTopY = reportedHighestY - 1;
        // The top is assumed to sit 16 + 20 + verticalOffset above the centre. For example, a
        // reported value of 120 gives a top of 119. With offset 5, the centre is 119 - 36 - 5 = 78
        // and the substrate is 77.
        int reconstructedCenterY =
                possibleReplayTopY - 16 - 20 - candidate.verticalOffset();
        int reconstructedSubstrateY = reconstructedCenterY - 1;
        boolean replayAnchor = false;
        Blueprint blueprint = null;
        ExistingBlock actualTopBlock = null;
        // A replay is only considered when both the top and the reconstructed substrate lie within
        // the world's height limits and inside the region.
        if (GenerationBounds.containsInclusiveVerticalRange(worldMinHeight, worldMaxHeight,
                reconstructedSubstrateY, possibleReplayTopY)
                && region.isInRegion(candidate.centerX(), possibleReplayTopY, candidate.centerZ())
                && region.isInRegion(candidate.centerX(), reconstructedSubstrateY, candidate.centerZ())) {
            BiomeMembership reconstructedBiome = region.getBiomeMembership(
                    candidate.centerX(), reconstructedCenterY, candidate.centerZ()
            );
            Blueprint possibleReplayBlueprint = BalloonPlan.resolve(
                    candidate, reconstructedBiome, reconstructedCenterY, catalogue
            );
            Placement expectedTop = possibleReplayBlueprint.placements().getFirst();
            actualTopBlock = region.getBlock(candidate.centerX(), possibleReplayTopY, candidate.centerZ());
            ExistingBlock reconstructedSubstrate = region.getBlock(
                    candidate.centerX(), reconstructedSubstrateY, candidate.centerZ()
            );
            // A replay is accepted only when the top block has the expected material and the block
            // under the reconstructed centre is solid, not liquid, and not balloon material.
            // Otherwise, populate falls through to a fresh placement.
            if (actualTopBlock.matches(expectedTop.materialName())
                    && reconstructedSubstrate.isSolid()
                    && !reconstructedSubstrate.isLiquid()
                    && !isFeatureMaterial(reconstructedSubstrate.materialName())) {
                replayAnchor = true;
                blueprint = possibleReplayBlueprint;
            }
        }
        int centerY;
        if (replayAnchor) {
            centerY = reconstructedCenterY;
        } else {
            // For a fresh placement, the centre sits directly on the surface, and the surface
            // block becomes the substrate.
            centerY = reportedHighestY;
            int substrateY = centerY - 1;
            if (!GenerationBounds.containsInclusiveVerticalRange(
                    worldMinHeight, worldMaxHeight, substrateY, substrateY
            )) return false;
            if (!region.isInRegion(candidate.centerX(), substrateY, candidate.centerZ())) return false;
            ExistingBlock substrate = region.getBlock(candidate.centerX(), substrateY, candidate.centerZ());
            if (!substrate.isSolid() || substrate.isLiquid() || isFeatureMaterial(substrate.materialName())) {
                return false;
            }
            // actualTopBlock is non-null only when the replay branch was examined. If the column's
            // top holds balloon material that did not match a replay, placement is refused instead
            // of building on top of it.
            if (actualTopBlock != null && isFeatureMaterial(actualTopBlock.materialName())) return false;
            BiomeMembership biome = region.getBiomeMembership(candidate.centerX(), centerY, candidate.centerZ());
            // Four values are drawn and discarded from a Random seeded with instanceSeed.
            // survivesBiome therefore reads from the fifth position of that stream, so changing
            // the number of draws or their bounds changes which value it sees.
            Random checkRandom = new Random(candidate.instanceSeed());
            checkRandom.nextInt(800);
            checkRandom.nextInt(16);
            checkRandom.nextInt(16);
            GenerationRandom.betweenInclusive(checkRandom, 1, 20);
            if (!BalloonPlan.survivesBiome(checkRandom, biome)) return false;
            blueprint = BalloonPlan.resolve(candidate, biome, centerY, catalogue);
        }
        // The vertical span runs from the substrate up to the top placement, and all of it must
        // fit within the world's height limits.
        int lowestY = centerY - 1;
        int highestY = blueprint.placements().getFirst().coordinate().y();
        if (!GenerationBounds.containsInclusiveVerticalRange(
                worldMinHeight, worldMaxHeight, lowestY, highestY
        )) return false;

        // Each placement must be inside the region and hold plain air. On a replay it may instead
        // already hold its own material. Cave or void air reports isAir as false, so it rejects
        // the placement.
        for (Placement placement : blueprint.placements()) {
            BlockCoordinate coord = placement.coordinate();
            if (!region.isInRegion(coord.x(), coord.y(), coord.z())) return false;
            ExistingBlock existing = region.getBlock(coord.x(), coord.y(), coord.z());
            if (!existing.isAir()
                    && !(replayAnchor && existing.matches(placement.materialName()))) return false;
        }
        for (BlockCoordinate cavityCoord : blueprint.engineClearCoordinates()) {
            if (!region.isInRegion(cavityCoord.x(), cavityCoord.y(), cavityCoord.z()))
                return false;
            ExistingBlock existing = region.getBlock(cavityCoord.x(), cavityCoord.y(), cavityCoord.z());
            // Une coordonnée à dégager ne peut être occupée que si le ballon y place lui-même un bloc.
            if (!existing.isAir()) {
                boolean isPlacementCoord = false;
                // This is a linear scan of the placements for each occupied cavity coordinate.
                for (Placement p : blueprint.placements()) {
                    if (p.coordinate().equals(cavityCoord)) {
                        isPlacementCoord = true;
                        break;
                    }
                }
                if (!isPlacementCoord) return false;
            }
        }
        // Hors rejeu, la colonne centrale ne doit contenir aucun matériau de ballon.
        if (!replayAnchor) {
            // Column positions outside the region are skipped rather than rejected.
            for (int y = lowestY + 1; y <= highestY; y++) {
                if (region.isInRegion(candidate.centerX(), y, candidate.centerZ())) {
                    ExistingBlock block = region.getBlock(candidate.centerX(), y, candidate.centerZ());
                    if (isFeatureMaterial(block.materialName())) return false;
                }
            }
        }

        // Les intentions sont vérifiées avant l’écriture du moindre bloc.
        if (blueprint.emitsAnyIntent() && !stateIntentSink.isAcceptingIntents()) return false;
        if (blueprint.hasContainerIntent()) {
            // Preflight runs before any setBlock call. If it throws, no block has been written
            // yet. The interface's default does nothing.
            stateIntentSink.preflightContainer(blueprint.lootManifest());
        }
        // Each block is read again and written only if its material differs. A complete replay
        // therefore writes no blocks but still queues its intents.
        for (Placement placement : blueprint.placements()) {
            BlockCoordinate coord = placement.coordinate();
            ExistingBlock existing = region.getBlock(coord.x(), coord.y(), coord.z());
            if (!existing.matches(placement.materialName())) {
                region.setBlock(coord.x(), coord.y(), coord.z(), placement);
            }
        }

        if (blueprint.hasContainerIntent()) {
            BlockCoordinate chestCoord = blueprint.chestTarget();
            GeneratedBlockStateTarget chestTarget = new GeneratedBlockStateTarget(
                    worldId, worldName, chestCoord.x(), chestCoord.y(), chestCoord.z(), "CHEST"
            );
            // The id is built from the owner chunk recorded on the candidate, not from the chunkX
            // and chunkZ being populated.
            UUID chestOperationId = GeneratedBlockStateOperationId.forFeature(
                    worldId, FEATURE_KEY, 1, candidate.ownerChunkX(), candidate.ownerChunkZ(),
                    chestTarget, CHEST_ROLE
            );
            stateIntentSink.queueContainer(new ContainerIntent(
                    chestOperationId, chestTarget, blueprint.lootManifest()
            ));
        }
        if (blueprint.spawnerTarget().isPresent()) {
            BlockCoordinate spawnerCoord = blueprint.spawnerTarget().get();
            GeneratedBlockStateTarget spawnerTarget = new GeneratedBlockStateTarget(
                    worldId,
                    worldName,
                    spawnerCoord.x(),
                    spawnerCoord.y(),
                    spawnerCoord.z(),
                    "SPAWNER"
            );
            UUID spawnerOperationId = GeneratedBlockStateOperationId.forFeature(
                    worldId, FEATURE_KEY, 1, candidate.ownerChunkX(), candidate.ownerChunkZ(),
                    spawnerTarget, SPAWNER_ROLE
            );
            stateIntentSink.queueSpawner(new SpawnerIntent(
                    spawnerOperationId,
                    spawnerTarget,
                    blueprint.spawnerMob().orElse("CREEPER")
            ));
        }
        return true;
    }

    /**
     * Reconnaît les matériaux qu’un ballon peut placer.
     */
    public static boolean isFeatureMaterial(String materialName) {
        // Null or blank names are never treated as balloon material.
        if (materialName == null || materialName.isBlank()) return false;
        // The suffix tests cover every colour of wool, every planks type and every fence. A name
        // ending in _FENCE_GATE does not match.
        if (materialName.endsWith("_WOOL") || materialName.equals("WOOL")) return true;
        if (materialName.endsWith("_PLANKS")) return true;
        if (materialName.endsWith("_FENCE")) return true;
        return switch (materialName) {
            case "CHEST", "SPAWNER", "FURNACE", "BLAST_FURNACE", "SMOKER",
                 "CRAFTING_TABLE", "CARTOGRAPHY_TABLE", "CAMPFIRE", "IRON_BARS" -> true;
            default -> false;
        };
    }

    /**
     * Représentation compacte du bloc occupant une coordonnée avant matérialisation.
     *
     * @param materialName nom canonique du matériau Bukkit
     * @param isAir        {@code true} si c’est {@code Material.AIR} strict
     * @param isOtherAir   {@code true} pour les autres matériaux “air-like” (void/cave air)
     * @param isLiquid     {@code true} pour l’eau et la lave
     * @param isSolid      {@code true} pour les blocs solides
     */
    public record ExistingBlock(
            String materialName, boolean isAir, boolean isOtherAir, boolean isLiquid, boolean isSolid
    ) {
        /**
         * Only the name is validated here. The flags are not checked against each other, although
         * each factory below sets at most one of them.
         */
        public ExistingBlock {
            Objects.requireNonNull(materialName, "materialName");
        }

        public static ExistingBlock air() {
            return new ExistingBlock("AIR", true, false, false, false);
        }

        public static ExistingBlock otherAir(String name) {
            return new ExistingBlock(name, false, true, false, false);
        }

        public static ExistingBlock liquid(String name) {
            return new ExistingBlock(name, false, false, true, false);
        }

        public static ExistingBlock solid(String name) {
            return new ExistingBlock(name, false, false, false, true);
        }

        public static ExistingBlock other(String name) {
            return new ExistingBlock(name, false, false, false, false);
        }

        /**
         * This is an exact, case-sensitive comparison of material names.
         */
        public boolean matches(String expectedMaterial) {
            return materialName.equals(expectedMaterial);
        }
    }

    /**
     * Implementations are expected to report false from isInRegion for positions populate must not
     * touch. populate checks isInRegion before each read of a placement or cavity position.
     */
    public interface RegionAccess {
        boolean isInRegion(int x, int y, int z);

        /** @return Y du bloc le plus haut + 1. */
        int getHighestBlockYAt(int x, int z);

        /** @return classification transmise à {@link BalloonPlan#survivesBiome} */
        BiomeMembership getBiomeMembership(int x, int y, int z);

        ExistingBlock getBlock(int x, int y, int z);

        void setBlock(int x, int y, int z, Placement placement);
    }

    public interface StateIntentSink {
        boolean isAcceptingIntents();
        /**
         * The default preflight does nothing, so sinks without container checks need not override
         * it.
         */
        default void preflightContainer(BalloonLootPlan.Manifest manifest) {}

        void queueContainer(ContainerIntent intent);

        void queueSpawner(SpawnerIntent intent);
    }

    public record ContainerIntent(
            UUID operationId, GeneratedBlockStateTarget target, BalloonLootPlan.Manifest manifest
    ) {
        public ContainerIntent {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(manifest, "manifest");
        }
    }

    public record SpawnerIntent(
            UUID operationId, GeneratedBlockStateTarget target, String entityTypeName
    ) {
        public SpawnerIntent {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(entityTypeName, "entityTypeName");
        }
    }
}
