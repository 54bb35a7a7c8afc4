/*
 * Buffers the block reads and writes made while populating a site. For each position touched, it
 * keeps the first value read and the latest value written, and it also collects tile intents.
 * slices groups every touched position by chunk into slices holding before and after pairs plus
 * that chunk's tiles. Budgets cap the whole set at 100,000 positions and each chunk at 16,384
 * changes.
 */
package com.talvalor.FastSurvival.Generation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class PopulationWriteSet {
    /**
     * Public, so callers can tell budget overflows apart from other argument errors.
     */
    public static final class BudgetExceeded extends IllegalArgumentException {
        public BudgetExceeded(String message) { super(message); }
    }

    @FunctionalInterface
    public interface Reader { String blockData(ChunkBlueprint.Position position); }

    private final Reader reader;
    /**
     * before holds each position's first read value and after its latest value. Both use
     * first-touch order, which the changes in each slice follow.
     */
    private final Map<ChunkBlueprint.Position, String> before = new LinkedHashMap<>(), after = new LinkedHashMap<>();
    private final List<SerializedTileIntent> tiles = new ArrayList<>();
    private boolean written;

    public PopulationWriteSet(Reader reader) { this.reader = Objects.requireNonNull(reader); }

    /**
     * The first touch loads from the reader; later touches return the buffered value, so earlier
     * writes are visible.
     */
    public String read(ChunkBlueprint.Position position) {
        if (!before.containsKey(position)) {
            // Checked only for new positions, so re-reading a recorded position never trips the
            // budget.
            if (before.size() >= 100_000) throw new BudgetExceeded("Population capture exceeds whole-site budget");
            String data = reader.blockData(position);
            ChunkBlueprint.requireBlockData(data);
            before.put(position, data); after.put(position, data);
        }
        return after.get(position);
    }

    public void write(ChunkBlueprint.Position position, String data) {
        ChunkBlueprint.requireBlockData(data);
        // Reading first captures the original value before it is replaced; writing an unchanged
        // value still sets written.
        read(position); after.put(position, data); written = true;
    }

    public boolean written() { return written; }
    public void tile(SerializedTileIntent intent) {
        // Touching the tile's position ensures its chunk gets a slice even when no block there
        // changes.
        read(new ChunkBlueprint.Position(intent.target().x(), intent.target().y(), intent.target().z()));
        tiles.add(intent);
    }

    public List<GeneratedChunkSlice> slices(UUID world, UUID instance, String feature, int version) {
        // Reads alone produce no slices.
        if (!written && tiles.isEmpty()) return List.of();
        Map<ChunkBlueprint.ChunkCoordinate, List<GeneratedChunkSlice.Change>> targets = new LinkedHashMap<>();
        // Every touched position becomes a change, including those whose before and after are
        // equal.
        for (Map.Entry<ChunkBlueprint.Position, String> entry : before.entrySet()) {
            ChunkBlueprint.Position position = entry.getKey();
            ChunkBlueprint.ChunkCoordinate target = new ChunkBlueprint.ChunkCoordinate(
                    Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16));
            targets.computeIfAbsent(target, ignored -> new ArrayList<>())
                    .add(new GeneratedChunkSlice.Change(position, entry.getValue(), after.get(position)));
        }
        if (tiles.stream().anyMatch(tile -> !tile.target().worldId().equals(world)))
            throw new IllegalArgumentException("Foreign tile world");
        List<GeneratedChunkSlice> result = new ArrayList<>();
        for (Map.Entry<ChunkBlueprint.ChunkCoordinate, List<GeneratedChunkSlice.Change>> target : targets.entrySet()) {
            ChunkBlueprint.ChunkCoordinate chunk = target.getKey();
            // Exceeding this per-chunk cap throws instead of producing an oversized slice.
            if (target.getValue().size() > 16_384) throw new BudgetExceeded("Population capture exceeds whole-target budget");
            result.add(new GeneratedChunkSlice(
                    GeneratedChunkSlice.operationId(world, instance, chunk.x(), chunk.z()), world, instance,
                    feature, version, chunk.x(), chunk.z(), target.getValue(), tiles.stream()
                    .filter(tile -> tile.target().chunkX() == chunk.x() && tile.target().chunkZ() == chunk.z()).toList()));
        }
        return List.copyOf(result);
    }
}
