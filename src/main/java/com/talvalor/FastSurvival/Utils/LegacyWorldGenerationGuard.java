package com.talvalor.FastSurvival.Utils;

import com.talvalor.FastSurvival.FastSurvival;

/**
 * Centralised opt-in guard for legacy cross-chunk populators.
 *
 * <p>These populators stay paused unless a server operator explicitly enables them in the configuration.</p>
 */
public final class LegacyWorldGenerationGuard {
    public static final String CONFIGURATION_PREFIX = "worldGeneration.unsafeLegacyCrossChunkPopulators.";

    private LegacyWorldGenerationGuard() {
    }

    /**
     * @param configurationKey final segment below {@value #CONFIGURATION_PREFIX}
     * @param featureName human-readable feature for the warning
     * @return true only when a server operator has explicitly accepted the unsafe behaviour
     */
    public static boolean shouldAttach(FastSurvival plugin, String configurationKey, String featureName) {
        // A missing key reads as false, so each populator stays off until explicitly enabled.
        boolean enabled = plugin.getConfig().getBoolean(CONFIGURATION_PREFIX + configurationKey, false);
        // A warning is logged on every call in both branches, so each feature's attach decision is
        // visible in the server log.
        if (enabled) {
            plugin.getLogger().warning("Unsafe legacy " + featureName + " automatic generation is explicitly enabled; its legacy callback leaves the source chunk and can recursively generate neighboring chunks on Paper 26.2.");
            return true;
        }
        plugin.getLogger().warning("Legacy " + featureName + " automatic generation is paused on Paper 26.2 pending a LimitedRegion port; existing blocks remain, but automatic new generation for this feature is paused.");
        return false;
    }
}
