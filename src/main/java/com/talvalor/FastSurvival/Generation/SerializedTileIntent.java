/*
 * Holds one tile intent: an operation id, a block-state target and a YAML payload. The constructor
 * rejects nulls, blank payloads, and payloads larger than 1 MiB once encoded as UTF-8.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public record SerializedTileIntent(UUID operationId, GeneratedBlockStateTarget target, String payloadYaml) {
    public static final int MAX_PAYLOAD_BYTES = 1024 * 1024;
    public SerializedTileIntent {
        Objects.requireNonNull(operationId); Objects.requireNonNull(target); Objects.requireNonNull(payloadYaml);
        if (payloadYaml.isBlank() || payloadYaml.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES)
            throw new IllegalArgumentException("Invalid serialized tile payload size");
    }
}
