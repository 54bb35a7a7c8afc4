/*
 * Decides whether a mini maze fits at a chunk and, if it does, writes it through a RegionAccess
 * and queues the loot for its chest. populate picks a forced or seeded candidate, checks the
 * generation reservation, samples terrain at the four corners, rejects reserved or uneven ground,
 * and derives a base Y. It then checks that every clearing, floor and chest position is inside the
 * region and holds only air, natural terrain or the intended block. Blocks are written only after
 * every check and the intent sink's acceptance pass, skipping blocks that are already correct, and
 * one container intent follows. It returns true only when the maze was placed.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class MiniMazeMaterializer {
    /**
     * Passed as the role when the chest's operation id is derived.
     */
    public static final String CONTAINER_ROLE = "abandoned-supplies";

    private MiniMazeMaterializer() {
    }

    @FunctionalInterface
    public interface TerrainHeightSampler {
        TerrainColumn sample(int x, int z);
    }

    /**
     * firstAirY is the lowest air Y in the column; infrastructureReserved rejects a maze whenever
     * any corner reports it.
     */
    public record TerrainColumn(int firstAirY, boolean infrastructureReserved) {
    }

    /**
     * The flags classify a block for populate; each factory sets at most one, and feature and
     * foreign build equal values with all flags false, so both fail the air and natural checks and
     * only matches can accept them.
     */
    public record ExistingBlock(
            String materialName,
            boolean isAir,
            boolean isOtherAir,
            boolean isLiquid,
            boolean isNaturalMoonTerrain
    ) {
        public ExistingBlock {
            Objects.requireNonNull(materialName, "materialName");
        }

        /**
         * The name AIR is used only for matches; populate's air tests read the isAir flag.
         */
        public static ExistingBlock air() {
            return new ExistingBlock("AIR", true, false, false, false);
        }

        public static ExistingBlock otherAir(String materialName) {
            return new ExistingBlock(materialName, false, true, false, false);
        }

        public static ExistingBlock liquid(String materialName) {
            return new ExistingBlock(materialName, false, false, true, false);
        }

        public static ExistingBlock natural(String materialName) {
            return new ExistingBlock(materialName, false, false, false, true);
        }

        public static ExistingBlock feature(String materialName) {
            return new ExistingBlock(materialName, false, false, false, false);
        }

        public static ExistingBlock foreign(String materialName) {
            return new ExistingBlock(materialName, false, false, false, false);
        }

        /**
         * Exact, case-sensitive comparison; populate passes enum constant names, CHEST or
         * LIME_STAINED_GLASS.
         */
        public boolean matches(String expectedMaterial) {
            return materialName.equals(expectedMaterial);
        }
    }

    public interface RegionAccess {
        boolean isInRegion(int x, int y, int z);

        ExistingBlock getBlock(int x, int y, int z);

        void setBlock(int x, int y, int z, MiniMazePlan.BlockMaterial material);
    }

    /**
     * populate asks isAcceptingIntents once, after validation and before any write; false leaves
     * the region untouched.
     */
    public interface StateIntentSink {
        boolean isAcceptingIntents();

        void queueContainer(ContainerIntent intent);
    }

    public record ContainerIntent(
            UUID operationId,
            GeneratedBlockStateTarget target,
            List<MiniMazePlan.LootStack> loot
    ) {
        /**
         * List.copyOf also throws on a null loot list or null entries.
         */
        public ContainerIntent {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(target, "target");
            loot = List.copyOf(loot);
        }
    }

    /**
     * Every false return happens before the first setBlock, so a rejected candidate never leaves
     * partial blocks behind.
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
            GenerationReservations.Catalog reservations,
            TerrainHeightSampler terrain,
            RegionAccess region,
        StateIntentSink stateIntentSink
    ) {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(reservations, "reservations");
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(region, "region");
        Objects.requireNonNull(stateIntentSink, "stateIntentSink");

        MiniMazePlan.Candidate candidate;
        // A forced candidate skips the seeded roll but still has to pass the reservation, terrain
        // and region checks.
        if (forced) {
            candidate = MiniMazePlan.forcedCandidate(worldSeed, chunkX, chunkZ);
        } else {
            Optional<MiniMazePlan.Candidate> candidateResult = MiniMazePlan.candidate(worldSeed, chunkX, chunkZ);
            if (candidateResult.isEmpty()) {
                return false;
            }
            candidate = candidateResult.get();
        }

        GenerationReservations.Reservation reservation = MiniMazePlan.reservation(candidate);
        if (!reservations.accepts(worldSeed, reservation)) {
            return false;
        }

        // The cache lets the origin sample reuse the northwest corner, which has the same
        // coordinates.
        Map<HorizontalCoordinate, TerrainColumn> sampled = new HashMap<>();
        int minimumX = candidate.startX();
        int minimumZ = candidate.startZ();
        // The corners are sideLength apart, not sideLength - 1: start 100 and side 9 sample x 100
        // and 109.
        int maximumX = minimumX + candidate.sideLength();
        int maximumZ = minimumZ + candidate.sideLength();
        TerrainColumn northWest = sample(terrain, sampled, minimumX, minimumZ);
        TerrainColumn southWest = sample(terrain, sampled, minimumX, maximumZ);
        TerrainColumn northEast = sample(terrain, sampled, maximumX, minimumZ);
        TerrainColumn southEast = sample(terrain, sampled, maximumX, maximumZ);
        if (northWest.infrastructureReserved()
                || southWest.infrastructureReserved()
                || northEast.infrastructureReserved()
                || southEast.infrastructureReserved()) {
            return false;
        }
        // Each corner appears twice, so the mean equals the mean of the four corners, but the
        // spread uses eight values and divides by seven.
        double[] legacyHighestOccupied = {
                northWest.firstAirY() - 1.0,
                southWest.firstAirY() - 1.0,
                northWest.firstAirY() - 1.0,
                southWest.firstAirY() - 1.0,
                northEast.firstAirY() - 1.0,
                southEast.firstAirY() - 1.0,
                northEast.firstAirY() - 1.0,
                southEast.firstAirY() - 1.0
        };
        double average = average(legacyHighestOccupied);
        // Example: top heights of 64, 64, 64 and 65 give values averaging 64.25 with squared
        // deviations summing to 1.5, so the variance is 1.5 / 7, about 0.214, and the deviation
        // 0.463 passes; raising that corner to 66 gives 6 / 7 and 0.926, which rejects.
        if (Math.sqrt(sampleVariance(legacyHighestOccupied)) > 0.5) {
            return false;
        }
        // Subtracting 0.4 before flooring sinks the maze: an average of 64.25 gives floor(63.85) =
        // 63, and a flat 64 gives 63 as well.
        int baseY = (int) Math.floor(average - 0.4);
        // Keeps baseY - 1 through baseY + 3 inside the world height.
        if (baseY - 1 < worldMinHeight || baseY + 3 >= worldMaxHeight) {
            return false;
        }

        TerrainColumn originTerrain = sample(terrain, sampled, candidate.startX(), candidate.startZ());
        // Reads one below the top occupied block at the start corner; the maze is skipped if that
        // block is outside the region or is lime stained glass.
        int legacyInitialCheckY = originTerrain.firstAirY() - 2;
        if (!region.isInRegion(candidate.startX(), legacyInitialCheckY, candidate.startZ())
                || region.getBlock(candidate.startX(), legacyInitialCheckY, candidate.startZ()).matches("LIME_STAINED_GLASS")) {
            return false;
        }

        MiniMazePlan.Blueprint blueprint = MiniMazePlan.resolve(candidate, baseY);
        // This pass and the next two are read-only; a clearing position may hold only air or
        // natural Moon terrain.
        for (MiniMazePlan.BlockCoordinate coordinate : blueprint.clearingCoordinates()) {
            if (!region.isInRegion(coordinate.x(), coordinate.y(), coordinate.z())) {
                return false;
            }
            ExistingBlock existing = region.getBlock(coordinate.x(), coordinate.y(), coordinate.z());
            if (!existing.isAir() && !existing.isNaturalMoonTerrain()) {
                return false;
            }
        }
        for (MiniMazePlan.Placement placement : blueprint.floorPlacements()) {
            MiniMazePlan.BlockCoordinate coordinate = placement.coordinate();
            if (!region.isInRegion(coordinate.x(), coordinate.y(), coordinate.z())) {
                return false;
            }
            ExistingBlock existing = region.getBlock(coordinate.x(), coordinate.y(), coordinate.z());
            // A floor position may already hold its intended material, so population that finds
            // the maze already present still passes.
            if (!existing.matches(placement.material().name())
                    && !existing.isAir()
                    && !existing.isNaturalMoonTerrain()) {
                return false;
            }
        }
        MiniMazePlan.BlockCoordinate chestCoordinate = blueprint.chestCoordinate();
        if (!region.isInRegion(chestCoordinate.x(), chestCoordinate.y(), chestCoordinate.z())) {
            return false;
        }
        ExistingBlock existingChest = region.getBlock(chestCoordinate.x(), chestCoordinate.y(), chestCoordinate.z());
        // Unlike the other positions, the chest position rejects plain air; only an existing chest
        // or natural terrain passes.
        if (!existingChest.matches("CHEST")
                && !existingChest.isNaturalMoonTerrain()) {
            return false;
        }
        if (!stateIntentSink.isAcceptingIntents()) {
            return false;
        }

        // Writes run as clearing, then floor, then chest, and each skips blocks already in the
        // wanted state; if coordinates overlap, the later pass decides the final block.
        for (MiniMazePlan.BlockCoordinate coordinate : blueprint.clearingCoordinates()) {
            if (!region.getBlock(coordinate.x(), coordinate.y(), coordinate.z()).isAir()) {
                region.setBlock(coordinate.x(), coordinate.y(), coordinate.z(), MiniMazePlan.BlockMaterial.AIR);
            }
        }
        for (MiniMazePlan.Placement placement : blueprint.floorPlacements()) {
            MiniMazePlan.BlockCoordinate coordinate = placement.coordinate();
            if (!region.getBlock(coordinate.x(), coordinate.y(), coordinate.z()).matches(placement.material().name())) {
                region.setBlock(coordinate.x(), coordinate.y(), coordinate.z(), placement.material());
            }
        }
        if (!region.getBlock(chestCoordinate.x(), chestCoordinate.y(), chestCoordinate.z()).matches("CHEST")) {
            region.setBlock(chestCoordinate.x(), chestCoordinate.y(), chestCoordinate.z(), MiniMazePlan.BlockMaterial.CHEST);
        }

        GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(worldId, worldName,
                chestCoordinate.x(), chestCoordinate.y(), chestCoordinate.z(), "CHEST");
        // The id is derived from the world, the mini-maze feature name, version 1, the candidate's
        // owner chunk, the chest target and the container role.
        UUID operationId = GeneratedBlockStateOperationId.forFeature(worldId, "mini-maze",
            1, candidate.ownerChunkX(), candidate.ownerChunkZ(), target,
                MiniMazeMaterializer.CONTAINER_ROLE);
        stateIntentSink.queueContainer(new ContainerIntent(operationId, target, blueprint.loot()));
        return true;
    }

    /**
     * Memoizes samples by column within one populate call, so a sampler is asked at most once per
     * x and z.
     */
    private static TerrainColumn sample(TerrainHeightSampler sampler,
            Map<HorizontalCoordinate, TerrainColumn> sampled, int x, int z) {
        return sampled.computeIfAbsent(new HorizontalCoordinate(x, z),
                coordinate -> sampler.sample(coordinate.x(), coordinate.z()));
    }

    /**
     * Plain mean; an empty array would give NaN, but populate always passes eight values.
     */
    private static double average(double[] values) {
        double sum = 0.0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    /**
     * Computes the variance in one pass by updating a running mean and sum of squared deviations
     * per value, then divides by count - 1; with eight values the divisor is seven, and a single
     * value would give 0 / 0.
     */
    private static double sampleVariance(double[] values) {
        double count = 0.0;
        double mean = 0.0;
        double secondMoment = 0.0;
        for (double value : values) {
            count++;
            double delta = value - mean;
            mean += delta / count;
            secondMoment += delta * (value - mean);
        }
        return secondMoment / (count - 1.0);
    }

    private record HorizontalCoordinate(int x, int z) {
    }
}
