/*
 * Decides whether a nether hut is built for one chunk and, if so, writes its blocks and queues a
 * loot chest intent. populate gets a candidate from NetherHutPlan and settles its floor height
 * through NetherSiteScanner or a replay search. It then resolves a Blueprint and checks biome,
 * vertical bounds, clearance and every existing block before any write. Only after every check
 * passes and the sink accepts intents does it set blocks and hand a ContainerIntent to the
 * StateIntentSink. RegionAccess and StateIntentSink are the caller's hooks into the world, and
 * ExistingBlock is the one-block snapshot that every check compares against.
 */
package com.talvalor.FastSurvival.NetherStructures;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;
import com.talvalor.FastSurvival.Utils.GenerationBounds;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

public final class NetherHutMaterializer {

    /**
     * FEATURE_KEY and CHEST_ROLE both feed the operation id, so changing either gives different
     * ids for the same chest.
     */
    public static final String FEATURE_KEY = "nether-hut";
    public static final String CHEST_ROLE = "hut-chest";

    private NetherHutMaterializer() {
    }

    /**
     * Returns true only after blocks are set and any chest intent is queued; every false return
     * comes before the first setBlock.
     */
    public static boolean populate(
            long worldSeed,
            UUID worldId,
            String worldName,
            int worldMinHeight,
            int worldMaxHeight,
            int chunkX,
            int chunkZ,
            boolean forced,
            RegionAccess region,
            StateIntentSink stateIntentSink,
            NetherHutLootPlan.Catalogue catalogue) {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(region, "region");
        Objects.requireNonNull(stateIntentSink, "stateIntentSink");
        Objects.requireNonNull(catalogue, "catalogue");

        // The forced flag changes only how the candidate is obtained; arbitration and every check
        // after it still apply.
        Optional<NetherHutPlan.Candidate> candidateResult = forced
                ? NetherHutPlan.forcedCandidate(worldSeed, chunkX, chunkZ)
                : NetherHutPlan.candidate(worldSeed, chunkX, chunkZ);
        if (candidateResult.isEmpty()) {
            return false;
        }
        NetherHutPlan.Candidate candidate = candidateResult.get();
        if (!NetherHutPlan.winsSameFeatureArbitration(worldSeed, candidate)) {
            return false;
        }

        OptionalInt floorResult = NetherSiteScanner.findFloor(
                region,
                candidate.centerX(),
                candidate.centerZ(),
                worldMinHeight,
                worldMaxHeight);
        int centerY;
        NetherHutPlan.Blueprint blueprint;
        boolean replay;
        // With no floor from the scanner, the hut can be built only as a replay found by
        // findMixtureFloorReplay; otherwise the chunk is abandoned.
        if (floorResult.isEmpty()) {
            ReplayResolution recovered = findMixtureFloorReplay(
                    region, candidate, worldMinHeight, worldMaxHeight, catalogue);
            if (recovered == null) {
                return false;
            }
            centerY = recovered.centerY();
            blueprint = recovered.blueprint();
            replay = true;
        } else {
            centerY = floorResult.getAsInt();
            blueprint = NetherHutPlan.resolve(candidate, centerY, catalogue);
            // A replay is declared when the blueprint's anchor block already stands at its spot.
            replay = hasReplayAnchor(region, blueprint);
        }
        // A non-replay site gets one probe a block higher, under the same cap
        // findMixtureFloorReplay uses; if the anchor is there, the centre moves up and the run
        // becomes a replay. For worldMaxHeight 128 the cap is 120, so centerY 119 is probed at 120
        // but centerY 120 gets no probe.
        if (!replay && centerY + 1 <= Math.min(120, worldMaxHeight - 8)) {
            NetherHutPlan.Blueprint displacedBlueprint = NetherHutPlan.resolve(
                    candidate, centerY + 1, catalogue);
            if (hasReplayAnchor(region, displacedBlueprint)) {
                centerY++;
                blueprint = displacedBlueprint;
                replay = true;
            }
        }
        if (!region.isNetherBiome(candidate.centerX(), centerY, candidate.centerZ())) {
            return false;
        }
        // The orElse defaults apply only when the blueprint has no placements.
        int lowestY = blueprint.placements().stream()
                .mapToInt(placement -> placement.coordinate().y()).min().orElse(centerY - 2);
        int highestY = blueprint.placements().stream()
                .mapToInt(placement -> placement.coordinate().y()).max().orElse(centerY + 4);
        if (!GenerationBounds.containsInclusiveVerticalRange(worldMinHeight, worldMaxHeight, lowestY, highestY)) {
            return false;
        }
        // Clearance is checked only when this is not a replay; the widths, xWidth + 1 and 8 are
        // passed as the scanner's sizing arguments.
        if (!replay && !NetherSiteScanner.hasClearance(
                region, candidate.centerX(), centerY, candidate.centerZ(),
                worldMaxHeight, candidate.xWidth(), candidate.zWidth(), candidate.xWidth() + 1, 8)) {
            return false;
        }

        // This validation pass writes nothing. Every placement must be inside the region, and its
        // block must already match or be replaceable, so a rejection leaves the region untouched.
        for (NetherHutPlan.Placement placement : blueprint.placements()) {
            NetherHutPlan.BlockCoordinate coordinate = placement.coordinate();
            if (!region.isInRegion(coordinate.x(), coordinate.y(), coordinate.z())) {
                return false;
            }
            ExistingBlock existing = region.getBlock(coordinate.x(), coordinate.y(), coordinate.z());
            if (existing.matches(placement.materialName())) {
                continue;
            }
            // Below centerY, air or netherrack may be replaced, but at or above it only air may
            // be. With centerY 64, netherrack at y 63 passes, while netherrack at y 64 rejects the
            // whole hut.
            boolean belowCavernFloor = coordinate.y() < centerY;
            if (!((belowCavernFloor && (existing.isAir() || existing.matches("NETHERRACK")))
                    || (!belowCavernFloor && existing.isAir()))) {
                return false;
            }
        }
        // Checked before any write, so a sink that refuses intents stops the build rather than
        // leaving blocks written with no intent queued.
        if (blueprint.hasContainerIntent() && !stateIntentSink.isAcceptingIntents()) {
            return false;
        }
        if (blueprint.hasContainerIntent()) {
            // preflightContainer runs before any block changes; its default does nothing.
            stateIntentSink.preflightContainer(blueprint.lootManifest());
        }

        for (NetherHutPlan.Placement placement : blueprint.placements()) {
            NetherHutPlan.BlockCoordinate coordinate = placement.coordinate();
            // Blocks that already match are skipped, so a replay rewrites only the blocks that
            // differ.
            if (!region.getBlock(coordinate.x(), coordinate.y(), coordinate.z()).matches(placement.materialName())) {
                region.setBlock(coordinate.x(), coordinate.y(), coordinate.z(), placement.materialName());
            }
        }

        if (blueprint.hasContainerIntent()) {
            NetherHutPlan.BlockCoordinate chest = blueprint.chestTarget();
            GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(
                    worldId, worldName, chest.x(), chest.y(), chest.z(), "TRAPPED_CHEST");
            // Every input comes from the world, the candidate's owner chunk and the chest
            // position, so a rerun for the same hut passes identical inputs to forFeature.
            UUID operationId = GeneratedBlockStateOperationId.forFeature(
                    worldId,
                    FEATURE_KEY,
                    1,
                    candidate.ownerChunkX(),
                    candidate.ownerChunkZ(),
                    target,
                    CHEST_ROLE);
            stateIntentSink.queueContainer(new ContainerIntent(operationId, target, blueprint.lootManifest()));
        }
        return true;
    }

    private static boolean hasReplayAnchor(RegionAccess region, NetherHutPlan.Blueprint blueprint) {
        NetherHutPlan.Placement anchor = blueprint.replayAnchor();
        NetherHutPlan.BlockCoordinate coordinate = anchor.coordinate();
        // Returns false when the anchor lies outside the region, so such an anchor never marks a
        // replay.
        return region.isInRegion(coordinate.x(), coordinate.y(), coordinate.z())
                && region.getBlock(coordinate.x(), coordinate.y(), coordinate.z()).matches(anchor.materialName());
    }

    /**
     * Scans upward for the lowest centre whose block below is nether quartz ore or magma and whose
     * own block is air, and returns the first height where the resolved blueprint's anchor is
     * present, or null. The start is max(worldMinHeight + 1, 1), so both -64 and 0 give 1; the end
     * is min(120, worldMaxHeight - 8).
     */
    private static ReplayResolution findMixtureFloorReplay(
            RegionAccess region,
            NetherHutPlan.Candidate candidate,
            int worldMinHeight,
            int worldMaxHeight,
            NetherHutLootPlan.Catalogue catalogue) {
        int maximumCenterY = Math.min(120, worldMaxHeight - 8);
        for (int centerY = Math.max(worldMinHeight + 1, 1); centerY <= maximumCenterY; centerY++) {
            // Both the substrate and the centre must be in the region before getBlock reads them.
            if (!region.isInRegion(candidate.centerX(), centerY - 1, candidate.centerZ())
                    || !region.isInRegion(candidate.centerX(), centerY, candidate.centerZ())) {
                continue;
            }
            ExistingBlock substrate = region.getBlock(candidate.centerX(), centerY - 1, candidate.centerZ());
            if (!(substrate.matches("NETHER_QUARTZ_ORE") || substrate.matches("MAGMA_BLOCK"))
                    || !region.getBlock(candidate.centerX(), centerY, candidate.centerZ()).isAir()) {
                continue;
            }
            // The blueprint is resolved again at each height that qualifies, and its anchor is
            // checked there.
            NetherHutPlan.Blueprint blueprint = NetherHutPlan.resolve(candidate, centerY, catalogue);
            if (hasReplayAnchor(region, blueprint)) {
                return new ReplayResolution(centerY, blueprint);
            }
        }
        return null;
    }

    private record ReplayResolution(int centerY, NetherHutPlan.Blueprint blueprint) {
    }

    /**
     * Adds block reads, writes and a biome test to the scanner's interface. The two defaults
     * answer the scanner's queries through getBlock, so one getBlock implementation serves both.
     */
    public interface RegionAccess extends NetherSiteScanner.RegionAccess {
        boolean isNetherBiome(int x, int y, int z);

        ExistingBlock getBlock(int x, int y, int z);

        void setBlock(int x, int y, int z, String materialName);

        @Override
        default boolean isAir(int x, int y, int z) {
            return getBlock(x, y, z).isAir();
        }

        @Override
        default boolean matches(int x, int y, int z, String materialName) {
            return getBlock(x, y, z).matches(materialName);
        }
    }

    /**
     * isAcceptingIntents is checked before any block is written, preflightContainer follows it,
     * and queueContainer is called last, after the blocks are set.
     */
    public interface StateIntentSink {
        boolean isAcceptingIntents();

        default void preflightContainer(NetherHutLootPlan.Manifest manifest) {
        }

        void queueContainer(ContainerIntent intent);
    }

    /**
     * The three flags are independent fields, and each factory below sets at most one of them.
     */
    public record ExistingBlock(String materialName, boolean isAir, boolean isLiquid, boolean isSolid) {
        public ExistingBlock {
            Objects.requireNonNull(materialName, "materialName");
        }

        public static ExistingBlock air() {
            return new ExistingBlock("AIR", true, false, false);
        }

        public static ExistingBlock solid(String material) {
            return new ExistingBlock(material, false, false, true);
        }

        public static ExistingBlock liquid(String material) {
            return new ExistingBlock(material, false, true, false);
        }

        public static ExistingBlock other(String material) {
            return new ExistingBlock(material, false, false, false);
        }

        public boolean matches(String expectedMaterial) {
            // Exact, case-sensitive name comparison that ignores the flags, so an air block
            // matches only the name AIR.
            return materialName.equals(expectedMaterial);
        }
    }

    public record ContainerIntent(
            UUID operationId,
            GeneratedBlockStateTarget target,
            NetherHutLootPlan.Manifest manifest
    ) {
        /**
         * All three parts are required, and populate passes the same manifest that
         * preflightContainer received.
         */
        public ContainerIntent {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(manifest, "manifest");
        }
    }
}
