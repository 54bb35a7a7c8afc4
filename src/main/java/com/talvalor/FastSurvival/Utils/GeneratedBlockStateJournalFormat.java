package com.talvalor.FastSurvival.Utils;

import java.util.List;

/**
 * Supported durable journal format versions. Format 2 is the legacy format;
 * format 3 adds UUID-indexed discard tombstones.
 */
final class GeneratedBlockStateJournalFormat {
    static final int LEGACY_FORMAT = 2;
    static final int TOMBSTONE_FORMAT = 3;
    private GeneratedBlockStateJournalFormat() {}

    /**
     * Any other version, older or newer, is unsupported.
     */
    static boolean supports(int version) {
        return version == LEGACY_FORMAT || version == TOMBSTONE_FORMAT;
    }

    static List<Integer> supportedVersions() {
        return List.of(LEGACY_FORMAT, TOMBSTONE_FORMAT);
    }
}
