/*
 * Holds a validated, immutable plan of block placements for one feature instance and splits it
 * into per-chunk lists. The constructor checks the identity fields, limits the plan size, rejects
 * repeated positions and stores the placements sorted by x, then y, then z. Each chunk slice
 * therefore keeps that order, and chunks appear in the order of their first placement.
 */
package com.talvalor.FastSurvival.Generation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/** Coordinate-sorted plan; each coordinate holds at most one placement. */
public record ChunkBlueprint(
        UUID instanceId,
        String feature,
        int version,
        List<Placement> placements) {
    public static final int MAX_PLAN_BLOCKS = 100_000;

    public record ChunkCoordinate(int x, int z) {}

    public record Position(int x, int y, int z) implements Comparable<Position> {
        public ChunkCoordinate chunk() {
            // floorDiv rounds toward negative infinity: x = -1 maps to chunk -1 and x = 16 to
            // chunk 1, whereas truncating division would put -1 in chunk 0.
            return new ChunkCoordinate(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }
        @Override
        public int compareTo(Position o) {
            int value = Integer.compare(x, o.x);
            if (value != 0) return value;
            value = Integer.compare(y, o.y);
            return value != 0 ? value : Integer.compare(z, o.z);
        }
    }

    public record Placement(Position position, String blockData) {
        public Placement {
            Objects.requireNonNull(position);
            requireBlockData(blockData);
        }
    }

    public ChunkBlueprint {
        Objects.requireNonNull(instanceId);
        // The feature must be 1 to 64 characters of lowercase letters, digits or hyphens, and the
        // version must be at least 1.
        if (feature == null || !feature.matches("[a-z0-9-]{1,64}") || version < 1)
            throw new IllegalArgumentException("Invalid plan identity");
        if (placements.isEmpty() || placements.size() > MAX_PLAN_BLOCKS)
            throw new IllegalArgumentException("Invalid plan size");
        TreeMap<Position, Placement> sorted = new TreeMap<>();
        for (Placement placement : placements)
            if (sorted.put(placement.position, placement) != null)
                throw new IllegalArgumentException("Duplicate blueprint coordinate");
        // Reassigning the parameter stores the sorted, unmodifiable copy in the record field.
        placements = List.copyOf(sorted.values());
    }

    /** Groups placements by chunk; one oversized slice rejects the whole plan. */
    public Map<ChunkCoordinate, List<Placement>> slices(int maximumSliceBlocks) {
        // Any plan is non-empty, so a maximumSliceBlocks of 0 or less rejects every plan.
        Map<ChunkCoordinate, List<Placement>> slices = new LinkedHashMap<>();
        for (Placement placement : placements)
            slices.computeIfAbsent(placement.position.chunk(), ignored -> new ArrayList<>())
                    .add(placement);
        Map<ChunkCoordinate, List<Placement>> immutable = new LinkedHashMap<>();
        for (Map.Entry<ChunkCoordinate, List<Placement>> entry : slices.entrySet()) {
            if (entry.getValue().size() > maximumSliceBlocks)
                throw new IllegalArgumentException("Whole plan rejected: oversized chunk slice");
            immutable.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return Collections.unmodifiableMap(immutable);
    }

    /**
     * The length check runs before the regex. "minecraft:oak_stairs[facing=north,half=top]"
     * passes; uppercase letters, spaces or any other namespace are rejected.
     */
    static void requireBlockData(String data) {
        if (data == null || data.length() > 2048 || !data.matches("minecraft:[a-z0-9_]+(?:\\[[a-z0-9_=,]+\\])?"))
            throw new IllegalArgumentException("Invalid block data");
    }
}
