/*
 * Holds one turret's state in package-visible fields, with only iId public, and exposes it through
 * getters alone. The list getters return the very lists the fields hold, so changes a caller makes
 * to them land in this turret.
 */
package com.talvalor.FastSurvival.Turrets;

import java.util.ArrayList;

import org.bukkit.Location;

/** A turret in the old format: the values ModernTurretData.migrateFromOld copies; it exists when it holds an id. */
public class TurretData {
    Location location;
    /**
     * -1 is the only value that reads as no turret in exists(); 0 or any other negative value
     * counts as an existing turret.
     */
    public int iId = -1;
    /**
     * These flags start false and the counters below start at 0 until package code fills them.
     */
    boolean active, built, enabled, noPlayers;
    int tier, health, maxHealth, elapsedRegenTicks, kills;
    long lastTimeModified, ticks, normalShots;
    /**
     * Starts as an empty string rather than null, so a turret with no owner still returns a usable
     * string.
     */
    String owner = "";
    /**
     * Each list starts empty, never null, in a fresh instance.
     */
    ArrayList<String> friendlyPlayers = new ArrayList<>();
    ArrayList<TurretLogic.AttackGroups> attackGroups = new ArrayList<>();
    ArrayList<TurretLogic.Upgrades> upgrades = new ArrayList<>();

    public Boolean exists() {
        return iId != -1;
    }

    public Location getLocation() {
        return location;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getBuilt() {
        return built;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getNoPlayers() {
        return noPlayers;
    }

    public int getTier() {
        return tier;
    }

    public int getHealth() {
        return health;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    public int getElapsedRegenTicks() {
        return elapsedRegenTicks;
    }

    public long getLastTimeModified() {
        return lastTimeModified;
    }

    public int getKills() {
        return kills;
    }

    public long getTicks() {
        return ticks;
    }

    public long getNormalShots() {
        return normalShots;
    }

    public String getOwner() {
        return owner;
    }

    public ArrayList<String> getFriendlyPlayers() {
        return friendlyPlayers;
    }

    public ArrayList<TurretLogic.AttackGroups> getAttackGroups() {
        return attackGroups;
    }

    public ArrayList<TurretLogic.Upgrades> getUpgrades() {
        return upgrades;
    }
}
