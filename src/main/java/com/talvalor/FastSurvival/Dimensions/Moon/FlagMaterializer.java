/*
 * Places a moon flag for one chunk: three stacked birch fences, optionally a redstone lamp or
 * spawner beside the top fence, and for spawners a queued state intent. populate takes the seeded
 * candidate from FlagPlan and drops it if it loses same-feature arbitration or, when asked,
 * clay-spiral precedence. It then finds the surface through RegionAccess, detects an already
 * placed flag, and checks height, region, support and occupancy for every placement. Blocks are
 * set and a SpawnerIntent is handed to StateIntentSink only after all checks pass, so a rejected
 * flag writes nothing.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.util.Optional;
import java.util.UUID;

final class FlagMaterializer {
    /**
     * The feature key and spawner role both feed the operation id, so changing either changes the
     * id computed for the same spawner.
     */
    private static final String FEATURE_KEY = "moon-flag";
    private static final String SPAWNER_ROLE = "zombie-spawner";

    private FlagMaterializer() {
    }

    static void populate(long worldSeed,
                         UUID worldId,
                         String worldName,
                         int worldMinimumHeight,
                         int worldMaximumHeight,
                         int chunkX,
                         int chunkZ,
                         boolean arbitrateWithClaySpiral,
                         RegionAccess region,
                         StateIntentSink stateIntentSink) {
        Optional<FlagPlan.Candidate> candidate = FlagPlan.candidate(worldSeed, chunkX, chunkZ);
        if (candidate.isEmpty()) return;
        FlagPlan.Candidate flag = candidate.get();
        if (!FlagPlan.winsSameFeatureArbitration(worldSeed, flag)
                || (arbitrateWithClaySpiral && !FlagPlan.winsClaySpiralPrecedence(worldSeed, flag))) return;
        // Only the center column is checked here, at the minimum height. Every placement is
        // checked in full further down.
        if (!region.isInRegion(flag.centerX(), worldMinimumHeight, flag.centerZ())) return;

        // Example: if the reported top is 70 and y 69 holds a birch fence, the fences are taken to
        // sit at 67 to 69 and the center becomes 67. Otherwise the center is 70 itself and the
        // support is 69.
        int placedTopY = region.getHighestBlockYAt(flag.centerX(), flag.centerZ());
        int embeddedFlagTopY = placedTopY - 1;
        boolean alignsWithEmbeddedFlag =
                verticallyValid(worldMinimumHeight, worldMaximumHeight, embeddedFlagTopY)
                        && region.isInRegion(flag.centerX(), embeddedFlagTopY, flag.centerZ())
                        && region.getBlock(flag.centerX(), embeddedFlagTopY, flag.centerZ())
                        == ExistingBlock.BIRCH_FENCE;
        // A birch fence just below the reported top marks an already placed flag; realign the plan onto it.
        int flagCenterY = alignsWithEmbeddedFlag ? placedTopY - 3 : placedTopY;
        int supportY = flagCenterY - 1;
        // The support block is read below, so it must also be in range and inside the region.
        if (!verticallyValid(worldMinimumHeight, worldMaximumHeight, supportY)
                || !region.isInRegion(flag.centerX(), supportY, flag.centerZ())) return;
        FlagPlan.Blueprint blueprint = FlagPlan.resolve(flag, flagCenterY);
        // Any placement out of range or outside the region aborts the whole flag, so a flag is
        // never partly written.
        for (FlagPlan.Placement placement : blueprint.placements()) {
            FlagPlan.BlockCoordinate block = placement.coordinate();
            if (!verticallyValid(worldMinimumHeight, worldMaximumHeight, block.y())
                    || !region.isInRegion(block.x(), block.y(), block.z())) return;
        }

        // Flags are never placed on lime stained glass.
        ExistingBlock support = region.getBlock(flag.centerX(), supportY, flag.centerZ());
        if (support == ExistingBlock.LIME_STAINED_GLASS) return;
        // Each target must be AIR; OTHER_AIR and every other state count as occupied. The
        // exception is a realigned flag, where a target may already hold the exact block desired.
        for (FlagPlan.Placement placement : blueprint.placements()) {
            FlagPlan.BlockCoordinate block = placement.coordinate();
            ExistingBlock existing = region.getBlock(block.x(), block.y(), block.z());
            ExistingBlock desired = existingBlockFor(placement.material());
            if (existing != ExistingBlock.AIR && !(alignsWithEmbeddedFlag && existing == desired)) return;
        }
        // Checked before any write, so a spawner flag is not built when its state intent cannot be
        // queued.
        if (blueprint.spawnerTarget().isPresent() && !stateIntentSink.isAcceptingIntents()) return;

        // Blocks that already match, as in a realigned flag, are left alone; only differing blocks
        // are set.
        for (FlagPlan.Placement placement : blueprint.placements()) {
            FlagPlan.BlockCoordinate block = placement.coordinate();
            ExistingBlock existing = region.getBlock(block.x(), block.y(), block.z());
            if (existing != existingBlockFor(placement.material())) {
                region.setBlock(block.x(), block.y(), block.z(), placement.material());
            }
        }
        blueprint.spawnerTarget().ifPresent(target -> {
            GeneratedBlockStateTarget blockTarget = new GeneratedBlockStateTarget(
                    worldId,
                    worldName,
                    target.x(),
                    target.y(),
                    target.z(),
                    "SPAWNER"
            );
            // Computed from the world, feature key, plan version, owner chunk, target and role
            // rather than drawn at random.
            UUID operationId = GeneratedBlockStateOperationId.forFeature(
                    worldId,
                    FEATURE_KEY,
                    FlagPlan.PLAN_VERSION,
                    candidate.get().ownerChunkX(),
                    candidate.get().ownerChunkZ(),
                    blockTarget,
                    SPAWNER_ROLE
            );
            stateIntentSink.queueSpawner(new SpawnerIntent(operationId, blockTarget));
        });
    }

    /**
     * Half-open height range: a y equal to the maximum is rejected.
     */
    private static boolean verticallyValid(int worldMinimumHeight, int worldMaximumHeight, int y) {
        return y >= worldMinimumHeight && y < worldMaximumHeight;
    }

    /**
     * Maps each planned material to the block state that shows it is already present. The switch
     * covers every BlockMaterial constant.
     */
    private static ExistingBlock existingBlockFor(FlagPlan.BlockMaterial material) {
        return switch (material) {
            case BIRCH_FENCE -> ExistingBlock.BIRCH_FENCE;
            case REDSTONE_LAMP -> ExistingBlock.REDSTONE_LAMP;
            case SPAWNER -> ExistingBlock.SPAWNER;
        };
    }

    /**
     * Region view used by populate, which checks isInRegion before each read and write it makes
     * below the surface lookup.
     */
    interface RegionAccess {
        boolean isInRegion(int x, int y, int z);

        int getHighestBlockYAt(int x, int z);

        ExistingBlock getBlock(int x, int y, int z);

        void setBlock(int x, int y, int z, FlagPlan.BlockMaterial material);
    }

    interface StateIntentSink {
        boolean isAcceptingIntents();

        void queueSpawner(SpawnerIntent intent);
    }

    record SpawnerIntent(UUID operationId, GeneratedBlockStateTarget target) {
    }

    /**
     * Block states that populate tells apart. Only AIR counts as free, while BIRCH_FENCE,
     * REDSTONE_LAMP and SPAWNER are compared against planned materials.
     */
    enum ExistingBlock {
        AIR,
        OTHER_AIR,
        BIRCH_FENCE,
        REDSTONE_LAMP,
        SPAWNER,
        LIME_STAINED_GLASS,
        OTHER
    }
}
