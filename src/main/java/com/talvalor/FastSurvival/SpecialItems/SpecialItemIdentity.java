package com.talvalor.FastSurvival.SpecialItems;

/** Maps stored class IDs to item classes, including trusted legacy signatures. */
public final class SpecialItemIdentity {
    private SpecialItemIdentity() {}

    /** Class 9 at tier 2 is recorded as class 10. */
    public static int deferredClassId(int classId, int tier) {
        // Only class 9 with tier 2 changes, to 10. Any other pair keeps its class ID.
        return classId == 9 && tier == 2 ? 10 : classId;
    }

    /**
     * Resolves class 9 by its stored identity tier, or by the legacy name and protection
     * signature; -1 when neither matches.
     */
    public static int existingClassId(int classId, Integer identityTier, String legacyName,
            int protectionTier) {
        if (classId != 9) {
            return classId;
        }
        // A stored tier resolves class 9 only at tier 1. Tier 2 or 3 gives -1, never 10, so a
        // stored tier cannot stand in for the legacy signature.
        if (identityTier != null) {
            return identityTier == 1 ? 9 : -1;
        }
        // Both the exact name and the protection level must match. A mismatch in either gives -1.
        if (protectionTier == 1 && "Low-end damage deflector".equals(legacyName)) {
            return 9;
        }
        if (protectionTier == 2 && "Powered damage deflector".equals(legacyName)) {
            return 10;
        }
        return -1;
    }
}
