/*
 * Decides whether a seeded escape-complex candidate can be built against sampled terrain and, if
 * it can, passes its blueprint to the shared target-chunk writer. Callers go through submit, which
 * checks the reservation catalog first, then plan, and finally TargetChunkMaterializer.submit with
 * natural as the per-block terrain test. plan rejects candidates near a mega thruster, candidates
 * touching infrastructure or acid columns, and candidates whose blocks fall outside the world
 * height. reservationSource gives the reservation system the same candidate generator, with the
 * last candidate argument set to false.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster.MegaThrusterLocations;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSlice;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.SerializedTileIntent;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;
import com.talvalor.FastSurvival.NetherStructures.NetherHutLootPlan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.util.Vector;

/** Adapts one escape-complex plan to tile intents and the target chunk write path. */
public final class EscapeComplexMaterializer {
    private EscapeComplexMaterializer() {
    }

    /** First free y and replaceability predicates for one column, both supplied by the caller. */
    public record TerrainColumn(int firstAirY, boolean infrastructure, boolean acid) {
    }

    @FunctionalInterface
    public interface Terrain {
        /** A plan is only accepted when no sampled column is infrastructure or acid. */
        TerrainColumn sample(int x, int z);
    }

    /**
     * Registers the complex with the reservation system. The lambda derives each reservation from
     * the seed and chunk coordinates alone, and yields empty for chunks without a candidate.
     */
    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(GenerationReservations.Feature.MOON_ESCAPE_COMPLEX,
                new GenerationReservations.Rectangle(-32, -49, 76, 42),
                (worldSeed, chunkX, chunkZ) -> EscapeComplexPlan.candidate(worldSeed, chunkX, chunkZ, false)
                        .map(EscapeComplexPlan.Candidate::reservation));
    }

    /**
     * Returns false when any thruster for this seed lies strictly closer than 200 blocks to the
     * candidate at the given floor height. Squared distances avoid a square root: dx 120, dy 0 and
     * dz 150 give 36900, which is below 40000, so that candidate is excluded.
     */
    public static boolean outsideThrusterExclusion(long worldSeed, EscapeComplexPlan.Candidate candidate,
                                                   int nominalFloorY) {
        for (Vector thruster : MegaThrusterLocations.calculateThrusterLocations(worldSeed)) {
            double dx = candidate.x() - thruster.getX();
            double dy = nominalFloorY - thruster.getY();
            double dz = candidate.z() - thruster.getZ();
            if (dx * dx + dy * dy + dz * dz < 200.0 * 200.0) return false;
        }
        return true;
    }

    public static Optional<EscapeComplexPlan.Plan> plan(long worldSeed, EscapeComplexPlan.Candidate candidate,
                                                        int minHeight, int maxHeight, Terrain terrain,
                                                        NetherHutLootPlan.Catalogue catalogue) {
        // The center column is checked on its own before resolving, so a bad site is dropped
        // without sampling the whole footprint. The floor is taken one block below the first air
        // block.
        TerrainColumn center = terrain.sample(candidate.x(), candidate.z());
        if (center.infrastructure() || center.acid()
                || !outsideThrusterExclusion(worldSeed, candidate, center.firstAirY() - 1)) return Optional.empty();
        // Caches terrain samples per column. resolve may ask for a column more than once, and the
        // cache also records every column the plan touched, for the rejection check below.
        Map<EscapeComplexPlan.ColumnPosition, TerrainColumn> samples = new HashMap<>();
        EscapeComplexPlan.Plan plan = EscapeComplexPlan.resolve(candidate, (x, z) -> {
            TerrainColumn sample = samples.computeIfAbsent(new EscapeComplexPlan.ColumnPosition(x, z),
                    ignored -> terrain.sample(x, z));
            // resolve sees only the floor height and a single replaceable flag built from the two
            // predicates.
            return new EscapeComplexPlan.Column(sample.firstAirY(), !sample.infrastructure() && !sample.acid());
        }, catalogue);
        // Any sampled column that is infrastructure or acid rejects the whole plan, even though
        // resolve already treated that column as non-replaceable.
        if (samples.values().stream().anyMatch(sample -> sample.infrastructure() || sample.acid()))
            return Optional.empty();
        // Every placement must fit the half-open range [minHeight, maxHeight); a single block
        // outside it discards the plan.
        for (var placement : plan.blueprint().placements()) {
            int y = placement.position().y();
            if (y < minHeight || y >= maxHeight) return Optional.empty();
        }
        plan.blueprint().slices(EscapeComplexPlan.MAX_SLICE);
        return Optional.of(plan);
    }

    public static boolean submit(EscapeComplexPlan.Candidate candidate, long worldSeed, UUID worldId,
                                 int chunkX, int chunkZ, int minHeight, int maxHeight,
                                 GenerationReservations.Catalog reservations, Terrain terrain,
                                 NetherHutLootPlan.Catalogue catalogue,
                                 TargetChunkMaterializer.Region region,
                                 Function<EscapeComplexPlan.Plan, List<SerializedTileIntent>> payloads,
                                 BiConsumer<GeneratedChunkSlice, String> sink) {
        // The reservation check runs before planning, so a rejected candidate costs no terrain
        // sampling.
        if (!reservations.accepts(worldSeed, candidate.reservation())) return false;
        Optional<EscapeComplexPlan.Plan> plan = plan(worldSeed, candidate, minHeight, maxHeight, terrain, catalogue);
        if (plan.isEmpty()) return false;
        // natural decides for each block whether the existing world data counts as terrain, and
        // payloads supplies the tile intents for this particular plan.
        return TargetChunkMaterializer.submit(plan.get().blueprint(), worldId, chunkX, chunkZ, minHeight, maxHeight,
                EscapeComplexPlan.MAX_SLICE, region, (position, data) -> natural(position, data, terrain),
                payloads.apply(plan.get()), sink);
    }

    /**
     * Air variants always count as natural. Any other block at or above the column's first air y
     * does not. Below that height, only the listed stone, concrete, copper and ore materials
     * count.
     */
    public static boolean natural(ChunkBlueprint.Position position, String data, Terrain terrain) {
        // Drops block-state properties, so minecraft:copper_ore[a=b] is compared as
        // minecraft:copper_ore.
        String material = data.split("\\[")[0];
        if (Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air").contains(material)) return true;
        // Terrain is sampled again on every call; the cache used in plan does not apply here.
        if (position.y() >= terrain.sample(position.x(), position.z()).firstAirY()) return false;
        return Set.of("minecraft:stone", "minecraft:cobblestone",
                "minecraft:tuff", "minecraft:white_concrete",
                "minecraft:white_concrete_powder", "minecraft:tuff_bricks",
                "minecraft:copper_block", "minecraft:oxidized_copper",
                "minecraft:diamond_ore",
                "minecraft:iron_ore", "minecraft:gold_ore", "minecraft:copper_ore",
                "minecraft:deepslate_copper_ore", "minecraft:raw_copper_block").contains(material);
    }
}
