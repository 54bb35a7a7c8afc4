/*
 * Captures, for one chunk being populated, the block currently at each position a blueprint will
 * change, and passes the result to a consumer as a slice of old and new block data plus the tile
 * intents for that chunk. submit first checks every placement in the blueprint against the height
 * range. It then takes this chunk's share from blueprint.slices(maxChanges) and reads each
 * position through Region. It returns false without calling the consumer when a check fails. A
 * block rejected by swapEligible does not stop the slice; it only yields a problem message passed
 * alongside it.
 */
package com.talvalor.FastSurvival.Generation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import org.bukkit.generator.LimitedRegion;

public final class TargetChunkMaterializer {
    private TargetChunkMaterializer() {}

    /**
     * Lets submit read block data without depending on LimitedRegion directly.
     */
    public interface Region {
        boolean contains(int x, int y, int z);
        String blockData(int x, int y, int z);

        /** The populated chunk's LimitedRegion, its block data as strings. */
        static Region of(LimitedRegion region) {
            return new Region() {
                @Override
                public boolean contains(int x, int y, int z) {
                    return region.isInRegion(x, y, z);
                }

                @Override
                public String blockData(int x, int y, int z) {
                    // This serialized form is what gets stored as the change's original block.
                    return region.getBlockData(x, y, z).getAsString();
                }
            };
        }
    }

    public static boolean submit(ChunkBlueprint blueprint, UUID world, int cx, int cz,
                                 int minY, int maxY, int maxChanges, Region region,
                                 BiPredicate<ChunkBlueprint.Position, String> swapEligible,
                                 BiConsumer<GeneratedChunkSlice, String> consumer) {
        // Same as the full overload, but with no tile intents to attach.
        return submit(blueprint, world, cx, cz, minY, maxY, maxChanges, region, swapEligible, List.of(), consumer);
    }

    public static boolean submit(ChunkBlueprint blueprint, UUID world, int cx, int cz,
                                 int minY, int maxY, int maxChanges, Region region,
                                 BiPredicate<ChunkBlueprint.Position, String> swapEligible,
                                 List<SerializedTileIntent> tiles,
                                 BiConsumer<GeneratedChunkSlice, String> consumer) {
        for (ChunkBlueprint.Placement placement : blueprint.placements()) {
            // Checks the whole blueprint, not only this chunk, so one out-of-range placement
            // anywhere rejects every chunk; maxY is exclusive, so with maxY 320 a placement at y
            // 320 fails.
            if (placement.position().y() < minY || placement.position().y() >= maxY) return false;
        }
        List<ChunkBlueprint.Placement> selected = blueprint.slices(maxChanges)
                .get(new ChunkBlueprint.ChunkCoordinate(cx, cz));
        // No placements for this chunk returns false and the consumer is never called.
        if (selected == null) return false;
        List<GeneratedChunkSlice.Change> changes = new ArrayList<>();
        String problem = null;
        for (ChunkBlueprint.Placement placement : selected) {
            var p = placement.position();
            // One position outside the region abandons the whole slice; changes gathered so far
            // are dropped and the consumer is not called.
            if (!region.contains(p.x(), p.y(), p.z())) return false;
            String original = region.blockData(p.x(), p.y(), p.z());
            // The change is still recorded; only the message of the last rejected block survives,
            // since each one overwrites the previous.
            if (!swapEligible.test(p, original)) problem = "Foreign block during population at " + p;
            changes.add(new GeneratedChunkSlice.Change(p, original, placement.blockData()));
        }
        // Tile intents are filtered down to this chunk's coordinates; problem stays null when
        // every block passed swapEligible.
        consumer.accept(new GeneratedChunkSlice(
                GeneratedChunkSlice.operationId(world, blueprint.instanceId(), cx, cz), world,
                blueprint.instanceId(), blueprint.feature(), blueprint.version(), cx, cz, changes,
                tiles.stream().filter(tile -> tile.target().chunkX() == cx && tile.target().chunkZ() == cz).toList()), problem);
        return true;
    }
}
