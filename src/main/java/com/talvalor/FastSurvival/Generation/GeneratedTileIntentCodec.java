/*
 * Converts tile-state payloads to and from YAML text held in a SerializedTileIntent, binding each
 * one to its block target. `prepare` writes the payload into a fresh YamlConfiguration through the
 * payload codec and saves it as a string. `decode` parses that string and reads it back through
 * the same codec, turning malformed YAML into IllegalArgumentException.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStatePayloadCodec;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Binds a tile-state payload, encoded as YAML, to one block target. */
public final class GeneratedTileIntentCodec {
    /**
     * Static helpers only; no instances.
     */
    private GeneratedTileIntentCodec() {
    }

    public static SerializedTileIntent prepare(UUID operationId, GeneratedBlockStateTarget target,
                                               GeneratedBlockStateQueue.Payload payload) {
        YamlConfiguration yaml = new YamlConfiguration();
        GeneratedBlockStatePayloadCodec.write(yaml, payload);
        return new SerializedTileIntent(operationId, target, yaml.saveToString());
    }

    public static GeneratedBlockStateQueue.Payload decode(SerializedTileIntent intent) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(intent.payloadYaml());
        } catch (InvalidConfigurationException invalid) {
            // The YAML parse error is kept as the cause.
            throw new IllegalArgumentException("Invalid recorded tile intent", invalid);
        }
        return GeneratedBlockStatePayloadCodec.read(yaml);
    }
}
