package com.talvalor.FastSurvival.MobIntelligence.Goals;

import com.talvalor.FastSurvival.Utils.Utils;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;

/**
 * GOAL: Fugida per teleportació
 * El mob es teletransporta ràpidament a algún lloc quan:
 * - Està just al costat del seu objectiu i té la salut per sota del llindar
 * - Li queda poca salut (< 20%), només una vegada
 */
public class TeleportEscapeGoal {

    private final Mob entity;
    private final double teleportRange;
    private final double healthThreshold;

    private int teleportCooldown;
    private boolean hasTriggeredLowHealth;

    public TeleportEscapeGoal(Mob entity, double teleportRange, double healthThreshold) {
        this.entity = entity;
        this.teleportRange = teleportRange;
        this.healthThreshold = healthThreshold;
        this.teleportCooldown = 0;
        this.hasTriggeredLowHealth = false;
    }

    public boolean shouldExecute() {
        if (teleportCooldown > 0) {
            teleportCooldown--;
            return false;
        }

        LivingEntity target = entity.getTarget();
        if (target == null) {
            return false;
        }

        // healthThreshold is a fraction of max health: with 0.5 and 40 max health, 18 health
        // (0.45) inside 3 blocks triggers.
        double healthPercent = entity.getHealth() / entity.getMaxHealth();
        double distance = entity.getLocation().distance(target.getLocation());

        // Teleport quan al costat i amb poca salut
        if (distance < 3 && healthPercent < healthThreshold) {
            return true;
        }

        // Teleport si ha baixat molta salut
        if (healthPercent < 0.2 && !hasTriggeredLowHealth) {
            // Reporting the low-health escape uses it up, so when no safe spot is found it is not
            // tried again.
            hasTriggeredLowHealth = true;
            return true;
        }

        return false;
    }

    public void execute() {
        if (!shouldExecute()) {
            return;
        }

        Location originalLoc = entity.getLocation();
        Location teleportLoc = getEscapeLocation();

        if (teleportLoc != null) {
            // Particles de sortida
            entity.getWorld().spawnParticle(
                    Particle.PORTAL,
                    originalLoc,
                    30,
                    0.5, 1.0, 0.5
            );
            entity.getWorld().playSound(originalLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);

            // Teleport
            entity.teleport(teleportLoc);

            // Particles d'entrada
            entity.getWorld().spawnParticle(
                    Particle.PORTAL,
                    teleportLoc,
                    30,
                    0.5, 1.0, 0.5
            );
            entity.getWorld().playSound(teleportLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.8f);

            // The cooldown is set only after a successful teleport; when no spot is found, the
            // check repeats on the next tick.
            teleportCooldown = 100 + Utils.NombreEntre(0, 100);
        }
    }

    private Location getEscapeLocation() {
        LivingEntity target = entity.getTarget();
        if (target == null) {
            return null;
        }

        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();

        // Calcula la direcció de fugida (lluny de l'objectiu)
        Vector awayDirection = entityLoc.toVector().subtract(targetLoc.toVector()).normalize();

        // Prova diferentes direccions múltiples veces
        for (int i = 0; i < 8; i++) {
            // There are eight tries 45 degrees apart, starting straight away from the target. Each
            // try rolls a new distance between half and all of teleportRange.
            double angle = (2 * Math.PI * i) / 8;
            Vector rotated = rotateVector(awayDirection, angle);

            double distance = teleportRange * (0.5 + Math.random() * 0.5);
            // Y is replaced next, so only the horizontal offset matters; a steep away direction
            // shortens it.
            Location testLoc = entityLoc.clone().add(rotated.multiply(distance));

            // Ajusta a la superfície
            testLoc.setY(testLoc.getWorld().getHighestBlockYAt(testLoc) + 1);

            // Comprova si és una ubicació segura
            if (isSafeLocation(testLoc)) {
                return testLoc;
            }
        }

        return null;
    }

    private Vector rotateVector(Vector vector, double angle) {
        // This rotates around the vertical axis and keeps Y: a quarter turn maps (1, 0, 0) to (0,
        // 0, 1).
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        double x = vector.getX() * cos - vector.getZ() * sin;
        double z = vector.getX() * sin + vector.getZ() * cos;

        return new Vector(x, vector.getY(), z);
    }

    /**
     * Block.isEmpty is true only for air, so liquid below counts as ground.
     */
    private boolean isSafeLocation(Location loc) {
        // Comprova que la ubicació i el bloc de sobre són buits i que hi ha terra a sota
        return loc.getBlock().isEmpty() &&
                loc.clone().add(0, 1, 0).getBlock().isEmpty() &&
                !loc.clone().subtract(0, 1, 0).getBlock().isEmpty();
    }

    public void tick() {
        // execute checks shouldExecute once, which also counts the cooldown down once.
        execute();
    }

    public void reset() {
        teleportCooldown = 0;
        hasTriggeredLowHealth = false;
    }
}
