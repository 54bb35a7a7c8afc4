package com.talvalor.FastSurvival.Utils;

import java.util.Objects;
import java.util.UUID;

/** The block a generated tile state goes to, and the material it must still be. */
public record GeneratedBlockStateTarget(UUID worldId, String worldName, int x, int y, int z, String expectedMaterial) {
    public GeneratedBlockStateTarget {
        Objects.requireNonNull(worldId, "worldId");
        if (worldName == null || worldName.isBlank() || expectedMaterial == null || expectedMaterial.isBlank()) {
            throw new IllegalArgumentException("World name and expected material must not be blank");
        }
    }

    public int chunkX() {
        return Math.floorDiv(x, 16);
    }

    public int chunkZ() {
        return Math.floorDiv(z, 16);
    }
}
