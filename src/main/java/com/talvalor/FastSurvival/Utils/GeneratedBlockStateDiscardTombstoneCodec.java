/*
 * Converts discard tombstones to and from configuration sections, with one subsection per
 * operation named by the UUID text. write flattens the record fields, the target's world and
 * coordinates, and the conflict policy into that subsection, then hands the payload to
 * GeneratedBlockStatePayloadCodec. read reverses this on the same section. Any missing or
 * malformed field makes read throw instead of returning a partial tombstone, and the record
 * constructor then validates the values again.
 */
package com.talvalor.FastSurvival.Utils;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

final class GeneratedBlockStateDiscardTombstoneCodec {
    private GeneratedBlockStateDiscardTombstoneCodec() {}

    static void write(ConfigurationSection tombstones, GeneratedBlockStateDiscardTombstone tombstone) {
        Objects.requireNonNull(tombstones, "tombstones");
        Objects.requireNonNull(tombstone, "tombstone");
        // The subsection name is the UUID text, which read parses back as the operation id.
        ConfigurationSection section = tombstones.createSection(tombstone.operationId().toString());
        section.set("discarded-at", tombstone.discardedAt().toString());
        section.set("actor", tombstone.actor());
        section.set("reason", tombstone.reason());
        section.set("terminal-reason", tombstone.terminalReason());
        section.set("original-sequence", tombstone.originalSequence());
        section.set("failure-attempts", tombstone.failureAttempts());
        section.set("last-failure", tombstone.lastFailure());
        // The policy is stored per tombstone so that read can refuse entries written under another
        // policy.
        section.set("intent-conflict-policy", GeneratedBlockStateDiscardTombstone.CONFLICT_POLICY);
        GeneratedBlockStateTarget target = tombstone.target();
        section.set("world-id", target.worldId().toString());
        section.set("world-name", target.worldName());
        section.set("x", target.x());
        section.set("y", target.y());
        section.set("z", target.z());
        section.set("expected-material", target.expectedMaterial());
        // Payload fields go into the same section, and read passes that same section back to the
        // payload codec.
        GeneratedBlockStatePayloadCodec.write(section, tombstone.payload());
    }

    static GeneratedBlockStateDiscardTombstone read(ConfigurationSection tombstones, String idText) {
        Objects.requireNonNull(tombstones, "tombstones");
        ConfigurationSection section = tombstones.getConfigurationSection(idText);
        if (section == null) throw new IllegalArgumentException("Missing discard tombstone section for " + idText);
        // A malformed key makes UUID.fromString throw IllegalArgumentException, the same exception
        // type as every other validation failure in this codec.
        UUID operationId = UUID.fromString(idText);
        String policy = requiredString(section, "intent-conflict-policy");
        // The policy is checked before any other field is parsed, so an entry written under
        // another policy fails on its policy alone.
        if (!GeneratedBlockStateDiscardTombstone.CONFLICT_POLICY.equals(policy)) {
            throw new IllegalArgumentException("Unsupported discard conflict policy " + policy + " for "
                    + operationId);
        }
        final Instant discardedAt;
        try {
            // The timestamp must be in the form Instant.toString writes. DateTimeParseException is
            // rethrown as IllegalArgumentException so callers handle a single exception type.
            discardedAt = Instant.parse(requiredString(section, "discarded-at"));
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException("Invalid discarded-at for " + operationId, exception);
        }
        GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(
                UUID.fromString(requiredString(section, "world-id")),
                requiredString(section, "world-name"), requiredInt(section, "x"), requiredInt(section, "y"),
                requiredInt(section, "z"), requiredString(section, "expected-material"));
        return new GeneratedBlockStateDiscardTombstone(operationId, discardedAt, requiredString(section, "actor"),
                requiredString(section, "reason"), requiredString(section, "terminal-reason"),
                requiredPositiveLong(section, "original-sequence"), nonNegativeInt(section, "failure-attempts"),
                section.getString("last-failure", ""), target, GeneratedBlockStatePayloadCodec.read(section));
    }

    private static String requiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        // Blank values count as missing. Trimming of actor and the two reasons happens later, in
        // the record constructor.
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing required value " + path);
        return value;
    }

    private static int requiredInt(ConfigurationSection section, String path) {
        // isInt checks how the value is stored, so a quoted number is rejected instead of
        // converted.
        if (!section.isInt(path)) throw new IllegalArgumentException("Missing or invalid integer " + path);
        return section.getInt(path);
    }

    private static int nonNegativeInt(ConfigurationSection section, String path) {
        int value = requiredInt(section, path);
        if (value < 0) throw new IllegalArgumentException(path + " must be non-negative");
        return value;
    }

    private static long requiredPositiveLong(ConfigurationSection section, String path) {
        // A value may be held as Integer or Long depending on its size and on how the section was
        // loaded, so both forms are accepted before getLong widens it.
        if (!section.isLong(path) && !section.isInt(path)) {
            throw new IllegalArgumentException("Missing or invalid long " + path);
        }
        long value = section.getLong(path);
        // Zero and negative sequences are rejected here, matching the record's own rule, so the
        // error names the configuration path.
        if (value <= 0L) throw new IllegalArgumentException(path + " must be positive");
        return value;
    }
}
