/*
 * Validates and normalises one chunk's planned block changes, plus any tile-state intents attached
 * to them, under an operation ID derived from world, instance and chunk coordinates. The compact
 * constructor rejects a slice if any change or tile target lies outside its chunk, if a position
 * or intent ID repeats, or if a tile target is not created by the slice's own changes. It then
 * sorts both lists so that equal plans compare equal element by element. `canonicalized` rebuilds
 * the slice with rewritten block data strings, and `samePlan` compares two slices while ignoring
 * their recorded before states.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

/** One durable, chunk-scoped geometry work item. */
public record GeneratedChunkSlice(UUID operationId, UUID worldId, UUID instanceId, String feature, int version,
                                  int chunkX, int chunkZ, List<Change> changes,
                                  List<SerializedTileIntent> tileIntents) {
    /**
     * Upper bound on the number of changes; the constructor also rejects an empty change list.
     */
    public static final int MAX_SLICE_BLOCKS = 16_384;

    public GeneratedChunkSlice(UUID operationId, UUID worldId, UUID instanceId, String feature, int version,
                               int chunkX, int chunkZ, List<Change> changes) {
        // A slice built without tile intents gets an empty intent list.
        this(operationId, worldId, instanceId, feature, version, chunkX, chunkZ, changes, List.of());
    }

    public GeneratedChunkSlice {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(worldId);
        Objects.requireNonNull(instanceId);
        // Feature must be 1 to 64 lowercase letters, digits or hyphens: "ruin-tower" passes, while
        // "Ruin" or an empty string fails. Version must be at least 1.
        if (feature == null || !feature.matches("[a-z0-9-]{1,64}") || version < 1) {
            throw new IllegalArgumentException("Invalid slice identity");
        }
        // The ID depends only on world, instance and chunk, so feature and version do not change
        // it, and two slices for the same instance and chunk share one ID.
        if (!operationId.equals(operationId(worldId, instanceId, chunkX, chunkZ))) {
            throw new IllegalArgumentException("Invalid slice operation ID");
        }
        if (changes.isEmpty() || changes.size() > MAX_SLICE_BLOCKS) {
            throw new IllegalArgumentException("Slice exceeds atomic apply budget");
        }
        Set<ChunkBlueprint.Position> unique = new HashSet<>();
        for (Change change : changes) {
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
            // plain division would give 0. A repeated position fails because the set add returns
            // false.
            if (Math.floorDiv(change.position.x(), 16) != chunkX
                    || Math.floorDiv(change.position.z(), 16) != chunkZ || !unique.add(change.position)) {
                throw new IllegalArgumentException("Slice ownership/uniqueness violation");
            }
        }
        // Changes are kept sorted by position so the commit order is deterministic.
        changes = changes.stream().sorted(Comparator.comparing(Change::position)).toList();
        // Tile intents are kept sorted by operation ID so their order is deterministic.
        tileIntents = tileIntents.stream().sorted(
                Comparator.comparing(intent -> intent.operationId().toString())).toList();
        // At most 128 tile intents; this is checked after sorting but before any per-intent check.
        if (tileIntents.size() > 128) {
            throw new IllegalArgumentException("Too many tile intents in a slice");
        }
        Set<UUID> tileIds = new HashSet<>();
        for (SerializedTileIntent intent : tileIntents) {
            // Each tile intent must be unique and target this slice's world and chunk.
            GeneratedBlockStateTarget target = intent.target();
            if (!tileIds.add(intent.operationId()) || !target.worldId().equals(worldId)
                    || Math.floorDiv(target.x(), 16) != chunkX
                    || Math.floorDiv(target.z(), 16) != chunkZ) {
                throw new IllegalArgumentException("Tile intent ownership/identity violation");
            }
            ChunkBlueprint.Position position = new ChunkBlueprint.Position(
                    target.x(), target.y(), target.z());
            // For expectedMaterial "CHEST" this gives "minecraft:chest". It matches an after state
            // of exactly "minecraft:chest" or "minecraft:chest[facing=north]", but not
            // "minecraft:chest_minecart", because properties must follow a bracket.
            String expected = "minecraft:" + target.expectedMaterial().toLowerCase(Locale.ROOT);
            // The slice itself must place the tile's expected material at the target position.
            boolean createsTarget = changes.stream().anyMatch(candidate -> candidate.position().equals(position)
                    && (candidate.after().equals(expected)
                    || candidate.after().startsWith(expected + "[")));
            if (!createsTarget) {
                throw new IllegalArgumentException("Tile target missing from geometry slice");
            }
        }
    }

    /**
     * Name-based UUID of the string "chunk-slice-v1:<world>:<instance>:<x>:<z>", so the same four
     * inputs always yield the same ID.
     */
    public static UUID operationId(UUID world, UUID instance, int x, int z) {
        return UUID.nameUUIDFromBytes(("chunk-slice-v1:" + world + ":" + instance + ":" + x + ":" + z)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Canonicalizes block data strings, computing each distinct state in the slice once. */
    public GeneratedChunkSlice canonicalized(UnaryOperator<String> canonicalizer) {
        // One memo is shared by before and after strings. A slice of 500 air-to-stone changes
        // calls the canonicalizer only twice.
        Map<String, String> states = new HashMap<>();
        // Going back through the constructor re-validates the slice, so the tile-target check runs
        // again against the canonical after strings.
        return new GeneratedChunkSlice(operationId, worldId, instanceId, feature, version, chunkX, chunkZ,
                changes.stream().map(change -> new Change(change.position(),
                        states.computeIfAbsent(change.before(), canonicalizer),
                        states.computeIfAbsent(change.after(), canonicalizer))).toList(), tileIntents);
    }

    /**
     * Skips operationId, which is derived from fields compared here, and skips before states.
     * Changes are compared index by index, which is only meaningful because the constructor sorts
     * both lists by position.
     */
    public boolean samePlan(GeneratedChunkSlice other) {
        if (!worldId.equals(other.worldId) || !instanceId.equals(other.instanceId)
                || !feature.equals(other.feature) || version != other.version || chunkX != other.chunkX
                || chunkZ != other.chunkZ || changes.size() != other.changes.size()
                || !tileIntents.equals(other.tileIntents)) {
            return false;
        }
        for (int i = 0; i < changes.size(); i++) {
            if (!changes.get(i).position.equals(other.changes.get(i).position)
                    || !changes.get(i).after.equals(other.changes.get(i).after)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both block data strings are checked by ChunkBlueprint.requireBlockData when a change is
     * created.
     */
    public record Change(ChunkBlueprint.Position position, String before, String after) {
        public Change {
            Objects.requireNonNull(position);
            ChunkBlueprint.requireBlockData(before);
            ChunkBlueprint.requireBlockData(after);
        }
    }
}
