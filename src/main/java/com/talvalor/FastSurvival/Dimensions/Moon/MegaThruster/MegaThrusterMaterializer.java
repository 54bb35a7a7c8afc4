/*
 * Hands mega thruster blueprints to TargetChunkMaterializer for one chunk, with a replacement
 * policy that decides which existing blocks may be built over. Single-plan submission checks the
 * reservation catalog, then resolves the plan, and treats an IllegalArgumentException from
 * resolving as a quiet rejection. Each populate overload adds one default, first the plan resolver
 * and then the terrain-based policy, before reaching the one that scans every candidate site. The
 * natural checks judge a block by its material key against the column's first air Y.
 */
package com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster;

import com.talvalor.FastSurvival.Dimensions.Moon.MoonChunkGenerator;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSlice;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.bukkit.Material;

/** Generation adapter that proves natural context before enqueueing. */
public final class MegaThrusterMaterializer {
    /**
     * Materials accepted at or above a column's first air Y.
     */
    private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");
    /**
     * Materials accepted below the first air Y, along with everything in INFRASTRUCTURE.
     */
    private static final Set<String> TERRAIN = Set.of("minecraft:stone", "minecraft:cobblestone", "minecraft:tuff",
            "minecraft:white_concrete", "minecraft:white_concrete_powder", "minecraft:tuff_bricks",
            "minecraft:copper_block", "minecraft:oxidized_copper", "minecraft:diamond_ore", "minecraft:iron_ore",
            "minecraft:gold_ore", "minecraft:copper_ore", "minecraft:deepslate_copper_ore",
            "minecraft:raw_copper_block", "minecraft:polished_andesite", "minecraft:sea_lantern",
            "minecraft:gray_concrete", "minecraft:light_gray_concrete", "minecraft:lime_stained_glass",
            "minecraft:green_stained_glass", "minecraft:lava", "minecraft:bedrock");
    /**
     * Accepted below the surface in any column, but above it only where the column sample reports
     * infrastructureReserved.
     */
    private static final Set<String> INFRASTRUCTURE = Set.of("minecraft:oak_planks", "minecraft:redstone_wire",
            "minecraft:redstone_block", "minecraft:stone_bricks", "minecraft:blackstone", "minecraft:iron_block",
            "minecraft:gilded_blackstone", "minecraft:smooth_stone", "minecraft:repeater", "minecraft:rail",
            "minecraft:powered_rail", "minecraft:polished_blackstone", "minecraft:waxed_cut_copper",
            "minecraft:waxed_oxidized_copper", "minecraft:gray_concrete", "minecraft:sea_lantern");

    private MegaThrusterMaterializer() {
    }

    /**
     * Returns false without building anything when the catalog refuses the reservation or when
     * resolve throws IllegalArgumentException, for example when the structure leaves the height
     * range; other exceptions propagate.
     */
    public static boolean submit(MegaThrusterPlan.Candidate candidate, long seed, UUID worldId, int chunkX,
            int chunkZ, int minY, int maxY, GenerationReservations.Catalog catalog,
            MegaThrusterPlan.Terrain terrain, TargetChunkMaterializer.Region region,
            BiConsumer<GeneratedChunkSlice, String> sink) {
        // Runs first so that a refused site never builds the full block map in resolve.
        if (!catalog.accepts(seed, candidate.reservation()))
            return false;
        MegaThrusterPlan.Plan plan;
        try {
            plan = MegaThrusterPlan.resolve(seed, candidate, minY, maxY, terrain);
        } catch (IllegalArgumentException rejected) {
            // Unsafe candidates are not admitted or represented.
            return false;
        }
        return submitResolved(plan, worldId, chunkX, chunkZ, minY, maxY, terrain, region, sink);
    }

    /**
     * Uses MegaThrusterPlan.resolve with this seed, height range and terrain as the source of
     * plans.
     */
    public static int populate(long seed, UUID worldId, int minY, int maxY, int chunkX, int chunkZ,
            GenerationReservations.Catalog catalog, MegaThrusterPlan.Terrain terrain,
            TargetChunkMaterializer.Region region, BiConsumer<GeneratedChunkSlice, String> sink) {
        return populate(seed, worldId, minY, maxY, chunkX, chunkZ, catalog, terrain, region,
                candidate -> MegaThrusterPlan.resolve(seed, candidate, minY, maxY, terrain), sink);
    }

    /**
     * Uses natural against the same terrain as the replacement policy.
     */
    public static int populate(long seed, UUID worldId, int minY, int maxY, int chunkX, int chunkZ,
            GenerationReservations.Catalog catalog, MegaThrusterPlan.Terrain terrain,
            TargetChunkMaterializer.Region region, Function<MegaThrusterPlan.Candidate, MegaThrusterPlan.Plan> plans,
            BiConsumer<GeneratedChunkSlice, String> sink) {
        return populate(seed, worldId, minY, maxY, chunkX, chunkZ, catalog, terrain, region, plans,
                (position, data) -> natural(position, data, terrain), sink);
    }

    /**
     * Largest mega sites are tiled by slices for bounded memory, but their geometry and
     * deterministically selected material remain one owner instance in the read-only xz
     * projection.
     */
    public static int populate(long seed, UUID worldId, int minY, int maxY, int chunkX, int chunkZ,
            GenerationReservations.Catalog catalog, MegaThrusterPlan.Terrain terrain,
            TargetChunkMaterializer.Region region, Function<MegaThrusterPlan.Candidate, MegaThrusterPlan.Plan> plans,
            BiPredicate<ChunkBlueprint.Position, String> replacementPolicy,
            BiConsumer<GeneratedChunkSlice, String> sink) {
        // multiplyExact and addExact throw ArithmeticException instead of wrapping. For chunk (-2,
        // 3) the target covers blocks x -32..-17 and z 48..63.
        int blockMinX = Math.multiplyExact(chunkX, 16);
        int blockMinZ = Math.multiplyExact(chunkZ, 16);
        GenerationReservations.Rectangle target = new GenerationReservations.Rectangle(blockMinX, blockMinZ,
                Math.addExact(blockMinX, 15), Math.addExact(blockMinZ, 15));
        int submitted = 0;
        for (MegaThrusterPlan.Candidate candidate : MegaThrusterPlan.candidates(seed)) {
            // The envelope test runs before the catalog lookup, so sites that don't reach this
            // chunk never consult the catalog.
            if (!candidate.reservation().envelope().intersects(target)
                    || !catalog.accepts(seed, candidate.reservation()))
                continue;
            MegaThrusterPlan.Plan plan;
            try {
                // Only an IllegalArgumentException skips a candidate, and the remaining sites are
                // still tried.
                plan = plans.apply(candidate);
            } catch (IllegalArgumentException rejected) {
                continue;
            }
            if (TargetChunkMaterializer.submit(plan.blueprint(), worldId, chunkX, chunkZ, minY, maxY,
                    MegaThrusterPlan.MAX_SLICE_BLOCKS, region, replacementPolicy, sink))
                submitted++;
        }
        return submitted;
    }

    /**
     * Does no catalog check, so the caller must have done it already.
     */
    public static boolean submitResolved(MegaThrusterPlan.Plan plan, UUID worldId, int chunkX, int chunkZ,
            int minY, int maxY, MegaThrusterPlan.Terrain terrain, TargetChunkMaterializer.Region region,
            BiConsumer<GeneratedChunkSlice, String> sink) {
        return TargetChunkMaterializer.submit(plan.blueprint(), worldId, chunkX, chunkZ, minY, maxY,
                MegaThrusterPlan.MAX_SLICE_BLOCKS, region, (position, data) -> natural(position, data, terrain), sink);
    }

    /**
     * A reserved infrastructure block overrides the terrain sets entirely. Elsewhere, the
     * generator's natural terrain sample drives the same test as the Terrain overload.
     */
    public static boolean natural(ChunkBlueprint.Position position, String data, MoonChunkGenerator generator,
            long seed) {
        // Where the generator reserves an infrastructure block, only that exact key, such as
        // "minecraft:stone", is natural. Any block state is stripped before the comparison.
        Material reserved = generator.infrastructureBlockAt(seed, position.x(), position.y(), position.z());
        if (reserved != null)
            return data.split("\\[", 2)[0].equals(reserved.getKey().toString());
        return natural(position, data,
                (x, z) -> generator.sampleNaturalTerrainColumn(seed, x, z));
    }

    /**
     * Below firstAirY, terrain or infrastructure passes. At or above it, a block must be air, or
     * infrastructure in a reserved column, because && binds tighter than ||. With firstAirY 64,
     * stone at y 63 passes, while oak_planks at y 64 passes only in a reserved column.
     */
    public static boolean natural(ChunkBlueprint.Position position, String data, MegaThrusterPlan.Terrain terrain) {
        // Drops any block state, so "minecraft:rail[shape=north_south]" is checked as
        // "minecraft:rail".
        String material = data.split("\\[", 2)[0];
        MoonChunkGenerator.TerrainColumn column = terrain.sample(position.x(), position.z());
        if (position.y() < column.firstAirY()) return TERRAIN.contains(material) || INFRASTRUCTURE.contains(material);
        return AIR.contains(material) || column.infrastructureReserved() && INFRASTRUCTURE.contains(material);
    }
}
