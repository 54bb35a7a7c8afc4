/*
 * Holds one chunk target's share of a population site as run-length encoded block-data columns.
 * capture reads each site column in the chunk from minY up to, but not including, maxY and merges
 * equal neighbouring blocks into runs. validate then confirms that the columns exactly match the
 * site's footprint in that chunk and that each column covers the full height. The constructors
 * keep the form canonical: columns are sorted and unique, every column belongs to the target, and
 * no two adjacent runs are equal.
 */
package com.talvalor.FastSurvival.Generation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public record PopulationSnapshot(ChunkBlueprint.ChunkCoordinate target, List<ColumnData> columns) {
    /**
     * A run covers 1 to 1024 consecutive blocks.
     */
    public record Run(int length, String blockData) {
        public Run { if (length < 1 || length > 1024)
            throw new IllegalArgumentException("Invalid vertical run"); ChunkBlueprint.requireBlockData(blockData); }
    }

    public record ColumnData(PopulationSite.Column column, List<Run> runs) {
        public ColumnData { Objects.requireNonNull(column); runs = List.copyOf(runs);
            // No two adjacent runs may share block data, so each column has only one valid
            // encoding.
            if (runs.isEmpty() || runs.size() > 1024)
                throw new IllegalArgumentException("Invalid column runs");
            for (int i = 1; i < runs.size(); i++) if (runs.get(i - 1).blockData.equals(runs.get(i).blockData))
                throw new IllegalArgumentException("Noncanonical adjacent runs"); }
        /**
         * Example: with runs of 3 stone then 2 dirt, offset 4 passes the stone run, leaving 1,
         * which falls inside the dirt run; offset 5 throws "Above snapshot".
         */
        public String atOffset(int offset) { if (offset < 0) throw new IllegalArgumentException("Below snapshot");
            for (Run run : runs) { if (offset < run.length) return run.blockData; offset -= run.length; }
            throw new IllegalArgumentException("Above snapshot"); }
    }

    @FunctionalInterface
    public interface BlockReader { String blockData(int x, int y, int z); }

    public PopulationSnapshot {
        Objects.requireNonNull(target);
        if (columns.isEmpty() || columns.size() > 256)
            throw new IllegalArgumentException("Invalid target footprint");
        // The TreeMap sorts columns by their natural order, and a non-null result from put reveals
        // a duplicate column.
        TreeMap<PopulationSite.Column, ColumnData> ordered = new TreeMap<>();
        for (ColumnData column : columns)
            if (!column.column.chunk().equals(target) || ordered.put(column.column, column) != null)
                throw new IllegalArgumentException("Invalid target column ownership");
        columns = List.copyOf(ordered.values());
    }

    public void validate(PopulationSite site) {
        // This is list equality, so the order must also match columnsIn's order.
        if (!columns.stream().map(ColumnData::column).toList().equals(site.columnsIn(target)))
            throw new IllegalArgumentException("Incomplete target footprint");
        for (ColumnData column : columns) {
            // Heights count minY inclusive and maxY exclusive; minY -64 with maxY 320 needs runs
            // totalling 384.
            if (column.runs.stream().mapToInt(Run::length).sum() != site.maxY() - site.minY())
                throw new IllegalArgumentException("Incomplete vertical snapshot");
        }
    }

    public static PopulationSnapshot capture(PopulationSite site, ChunkBlueprint.ChunkCoordinate target, BlockReader reader) {
        List<ColumnData> result = new ArrayList<>();
        for (PopulationSite.Column column : site.columnsIn(target)) {
            // previous starts as null so that the first block always opens a new run.
            List<Run> runs = new ArrayList<>(); String previous = null; int length = 0;
            for (int y = site.minY(); y < site.maxY(); y++) {
                String data = reader.blockData(column.x(), y, column.z());
                ChunkBlueprint.requireBlockData(data);
                if (data.equals(previous)) length++;
                else {
                    if (previous != null) runs.add(new Run(length, previous));
                    previous = data; length = 1;
                }
            }
            // Flushes the last run. If minY equals maxY, the length is 0 and the Run constructor
            // throws.
            runs.add(new Run(length, previous));
            result.add(new ColumnData(column, runs));
        }
        PopulationSnapshot snapshot = new PopulationSnapshot(target, result);
        snapshot.validate(site);
        return snapshot;
    }
}
