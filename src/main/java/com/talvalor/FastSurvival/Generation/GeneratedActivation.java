/*
 * Describes an action of kind KING_SKELETON or MISSILE_SILO tied to one generated structure
 * instance, together with the chunk slice operations its geometry refers to and the block states
 * that guard it. The constructor validates and canonicalises every field: the action ID must be
 * the name-based UUID of world, instance and role, proof and guard counts are bounded, duplicates
 * are rejected, and both lists are stored sorted. create derives the ID itself, so it is the
 * normal way to build one.
 */
package com.talvalor.FastSurvival.Generation;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record GeneratedActivation(UUID actionId, UUID worldId, UUID instanceId, String role, Kind kind,
                                  ChunkBlueprint.Position target, List<GeometryProof> geometry, List<Guard> guards) {
    public enum Kind {
        KING_SKELETON, MISSILE_SILO
    }

    /**
     * Refers to a chunk slice operation and its chunk coordinates; only the operation ID is
     * null-checked.
     */
    public record GeometryProof(UUID operationId, int chunkX, int chunkZ) {
        public GeometryProof {
            Objects.requireNonNull(operationId);
        }
    }

    /**
     * Pairs a position with its expected block state, and the string is checked by
     * ChunkBlueprint.requireBlockData.
     */
    public record Guard(ChunkBlueprint.Position position, String blockData) {
        public Guard {
            Objects.requireNonNull(position);
            ChunkBlueprint.requireBlockData(blockData);
        }
    }

    public GeneratedActivation(UUID actionId, UUID worldId, UUID instanceId, String role, Kind kind,
                               ChunkBlueprint.Position target, List<GeometryProof> geometry,
                               List<Guard> guards) {
        Objects.requireNonNull(actionId);
        Objects.requireNonNull(worldId);
        Objects.requireNonNull(instanceId);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(target);
        // A role has 1 to 64 characters, each a lowercase letter, digit or hyphen, so "core"
        // passes and "Core" fails.
        if (role == null || !role.matches("[a-z0-9-]{1,64}")) {
            throw new IllegalArgumentException("Invalid activation role");
        }
        // A hand-picked ID is rejected, so the same world, instance and role always yield the same
        // action ID.
        if (!actionId.equals(actionId(worldId, instanceId, role))) {
            throw new IllegalArgumentException("Invalid activation ID");
        }
        // There must be 1 to 256 proofs and 1 to 32 guards, and a null list throws
        // NullPointerException here.
        if (geometry.isEmpty() || geometry.size() > 256 || guards.isEmpty() || guards.size() > 32) {
            throw new IllegalArgumentException("Activation proof/guard budget exceeded");
        }
        // Proofs must name distinct operations, and guards must name distinct positions.
        Set<UUID> operations = new HashSet<>();
        for (GeometryProof proof : geometry) {
            if (!operations.add(proof.operationId)) {
                throw new IllegalArgumentException("Duplicate geometry proof");
            }
        }
        Set<ChunkBlueprint.Position> guardPositions = new HashSet<>();
        for (Guard guard : guards) {
            if (!guardPositions.add(guard.position)) {
                throw new IllegalArgumentException("Duplicate activation guard");
            }
        }
        // A silo needs a guard at its own target position, while king skeleton activations have no
        // such rule.
        if (kind == Kind.MISSILE_SILO && guards.stream().noneMatch(guard -> guard.position.equals(target))) {
            throw new IllegalArgumentException("Silo activation must guard its core");
        }
        // Sorting makes the stored lists independent of input order, so records built from the
        // same proofs and guards in any order are equal; toList returns unmodifiable lists.
        geometry = geometry.stream().sorted(Comparator.comparing(GeometryProof::operationId)).toList();
        guards = guards.stream().sorted(Comparator.comparing(Guard::position)).toList();
        this.actionId = actionId;
        this.worldId = worldId;
        this.instanceId = instanceId;
        this.role = role;
        this.kind = kind;
        this.target = target;
        this.geometry = geometry;
        this.guards = guards;
    }

    public static UUID actionId(UUID worldId, UUID instanceId, String role) {
        return UUID.nameUUIDFromBytes(("generated-activation-v1:" + worldId + ":" + instanceId + ":" + role)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds an activation with its derived ID, so the constructor's ID check always passes.
     */
    public static GeneratedActivation create(UUID worldId, UUID instanceId, String role, Kind kind,
                                             ChunkBlueprint.Position target, List<GeometryProof> geometry,
                                             List<Guard> guards) {
        return new GeneratedActivation(actionId(worldId, instanceId, role), worldId, instanceId, role, kind,
                target, geometry, guards);
    }
}
