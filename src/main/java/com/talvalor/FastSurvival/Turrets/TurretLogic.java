package com.talvalor.FastSurvival.Turrets;

/**
 * The turret engine's types. ModernTurretData stores these enums by ordinal; the code names no
 * constant of either, and no turret engine exists.
 */
public final class TurretLogic {
    public enum AttackGroups {
    }

    public enum Upgrades {
    }

    private TurretLogic() {
    }
}
