/*
 * Holds a validated snapshot of one feature instance's columns and height span in a world, and
 * groups those columns by chunk. The constructor rejects a bad identity or anything beyond the
 * fixed budgets, and stores the columns sorted by x then z.
 */
package com.talvalor.FastSurvival.Generation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** Complete bounded owner snapshot; impossible snapshots are never constructed. */
public record PopulationSite(UUID worldId, UUID instanceId, String feature, int version,
        long worldSeed, int anchorX, int anchorZ, int minY, int maxY, List<Column> columns) {
    public static final int MAX_CHUNKS = 25, MAX_COLUMNS = 4096, MAX_HEIGHT = 1024, MAX_CELLS = 4_000_000;

    public record Column(int x, int z) implements Comparable<Column> {
        public ChunkBlueprint.ChunkCoordinate chunk() {
            // floorDiv rounds down, so x = -1 falls in chunk -1 and x = 16 in chunk 1.
            return new ChunkBlueprint.ChunkCoordinate(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }
        @Override public int compareTo(final Column other) {
            int order = Integer.compare(x, other.x);
            return order != 0 ? order : Integer.compare(z, other.z);
        }
    }

    public PopulationSite {
        Objects.requireNonNull(worldId); Objects.requireNonNull(instanceId);
        if (feature == null || !feature.matches("[a-z0-9-]{1,64}") || version < 1) {
            throw new IllegalArgumentException("Invalid site identity");
        }
        // Computed in long so extreme minY and maxY values cannot overflow.
        long height = (long) maxY - minY;
        // For example, height 1024 with 3906 columns gives 3,999,744 cells and passes, while 4096
        // columns gives 4,194,304 and fails.
        if (height < 1 || height > MAX_HEIGHT || columns.isEmpty() || columns.size() > MAX_COLUMNS
                || height * columns.size() > MAX_CELLS) {
            throw new IllegalArgumentException("Whole site exceeds snapshot budget");
        }
        // The TreeSet drops duplicates, so a smaller size reveals one; the anchor column must also
        // be among the columns.
        TreeSet<Column> ordered = new TreeSet<>(columns);
        if (ordered.size() != columns.size() || !ordered.contains(new Column(anchorX, anchorZ))) {
            throw new IllegalArgumentException("Duplicate columns or missing anchor");
        }
        if (ordered.stream().map(Column::chunk).distinct().count() > MAX_CHUNKS) {
            throw new IllegalArgumentException("Whole site exceeds chunk budget");
        }
        columns = List.copyOf(ordered);
    }

    public List<Column> columnsIn(final ChunkBlueprint.ChunkCoordinate target) {
        return columns.stream().filter(column -> column.chunk().equals(target)).toList();
    }

    /**
     * Chunks appear in the order of their first column, following the sorted column list.
     */
    public Set<ChunkBlueprint.ChunkCoordinate> targets() {
        Set<ChunkBlueprint.ChunkCoordinate> targets = new LinkedHashSet<>();
        for (Column column : columns) targets.add(column.chunk());
        return Collections.unmodifiableSet(targets);
    }
}
