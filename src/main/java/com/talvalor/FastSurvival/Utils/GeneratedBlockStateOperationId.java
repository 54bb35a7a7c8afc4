/*
 * Derives a deterministic operation UUID for one feature's block-state change, so the same world,
 * plan, owner chunk, target and role produce the same id each time and the journal can recognise a
 * repeated enqueue. The inputs are validated, joined into one identity string and hashed.
 */
package com.talvalor.FastSurvival.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** Deterministic operation identity derived from the generation plan and owner chunk. */
public final class GeneratedBlockStateOperationId {
    private static final String DOMAIN = "fastsurvival:generated-block-state:v1";
    private GeneratedBlockStateOperationId() {}

    public static UUID forFeature(UUID worldId, String featureKey, int planVersion, int ownerChunkX,
                                  int ownerChunkZ, GeneratedBlockStateTarget target, String payloadRole) {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(target, "target");
        // The world is identified by UUID only; the target's worldName does not take part in the
        // identity.
        if (!worldId.equals(target.worldId())) {
            throw new IllegalArgumentException("Operation world UUID must match target world UUID");
        }
        // planVersion must be 1 or more, and a different version produces a different id for the
        // same feature.
        if (planVersion <= 0) throw new IllegalArgumentException("planVersion must be positive");
        featureKey = requireKey(featureKey, "featureKey");
        payloadRole = requireKey(payloadRole, "payloadRole");
        // Domain-prefixed, pipe-joined identity hashed into a name-based UUID.
        String identity = DOMAIN + '|' + worldId + '|' + featureKey + '|' + planVersion + '|' + ownerChunkX + '|'
                + ownerChunkZ + '|' + target.x() + '|' + target.y() + '|' + target.z() + '|'
                + target.expectedMaterial() + '|' + payloadRole;
        // nameUUIDFromBytes produces an MD5-based version 3 UUID, so changing the domain text, the
        // field order or the separator would give existing features different ids.
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    private static String requireKey(String value, String name) {
        Objects.requireNonNull(value, name);
        // A key must start with a lowercase letter or digit and may contain only lowercase
        // letters, digits, dots, underscores and hyphens. Because '|' is excluded, the pipe-joined
        // identity cannot be split into fields in more than one way.
        if (!value.matches("[a-z0-9][a-z0-9._-]*")) {
            throw new IllegalArgumentException(name + " must be a lowercase stable key");
        }
        return value;
    }
}
