/*
 * Keeps the boss skeleton tied to a stored throne position. storeSpawnOrigin writes that position
 * into the boss's persistent data, and getSpawnOrigin reads it back. Each tick call checks whether
 * the boss is more than 5 blocks below the origin or more than 30 blocks from it. If so,
 * executeRecovery throws TNT at the target, launches the boss upward and schedules a teleport back
 * 20 ticks later. While that task is pending, isRecovering blocks new checks, and a 100-tick
 * cooldown spaces out attempts.
 */
package com.talvalor.FastSurvival.MobIntelligence.Goals;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.MobIntelligence.BossArenaAccess;
import com.talvalor.FastSurvival.MobIntelligence.BossWeapons;
import com.talvalor.FastSurvival.MobIntelligence.KingSkeletonBossUtils;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * BOSS AVANÇAT: Recuperació després de caiguda
 *
 * El Boss:
 * 1. Detecta si ha caigut del tron (Y < spawn - 5)
 * 2. Llança TNT als jugadors abans de tornar al tron
 * 3. Es teletransporta al spawn original
 * 4. Emet partícules i sons espectaculars
 */
public class BossFallRecoveryGoal {

    private final Skeleton boss;
    /**
     * Stores the encoded origin string on the entity, so it stays with the boss rather than with
     * this goal object.
     */
    private final NamespacedKey spawnOriginKey;
    /**
     * Number of tick calls left before the fall check may run again; executeRecovery sets it to
     * 100.
     */
    private int fallCheckCooldown;
    /**
     * Set from the start of executeRecovery until the delayed teleport task finishes;
     * shouldExecute returns false the whole time.
     */
    private boolean isRecovering;

    public BossFallRecoveryGoal(Skeleton boss) {
        this.boss = boss;
        this.spawnOriginKey = FastSurvival.getKey("boss_spawn_origin_v1");
        this.fallCheckCooldown = 0;
        this.isRecovering = false;
    }

    /**
     * Emmagatzema la posició d'origen (tron)
     */
    public void storeSpawnOrigin(Location center) {
        PersistentDataContainer data = boss.getPersistentDataContainer();
        // The origin is rebuilt later in the boss's current world, so a center from another world
        // is refused with an exception instead of being stored.
        if (!BossArenaAccess.sameWorld(boss.getLocation(), center)) {
            throw new IllegalArgumentException("Boss spawn origin world mismatch");
        }
        String centerData = BossArenaAccess.encodeOrigin(center);
        data.set(spawnOriginKey, PersistentDataType.STRING, centerData);
    }

    /**
     * Obté la posició d'origen (tron)
     */
    public Location getSpawnOrigin() {
        PersistentDataContainer data = boss.getPersistentDataContainer();
        String centerData = data.get(spawnOriginKey, PersistentDataType.STRING);
        // Decoding is keyed by the boss's current world UID; an empty result becomes null, which
        // both callers treat as having no origin.
        return BossArenaAccess.decodeOrigin(boss.getWorld().getUID(), centerData)
                .map(origin -> new Location(boss.getWorld(), origin.x(), origin.y(), origin.z()))
                .orElse(null);
    }

    /**
     * Comprova si el Boss ha caigut del tron
     * Criteris:
     * - Y < spawn - 5 blocks
     * - O distància > 30 blocks del centre
     */
    public boolean shouldExecute() {
        if (!KingSkeletonBossUtils.isBoss(boss) || isRecovering) {
            return false;
        }

        Location arenaCenter = getSpawnOrigin();
        if (arenaCenter == null) {
            return false;
        }

        Location bossLoc = boss.getLocation();

        // The distance is three-dimensional, so a drop counts toward it too. With the origin at
        // y=64 and the boss at y=60 in the same column, distance is 4 and y is not below 59, so no
        // recovery; at y=58 fellBelow is true.
        double distanceFromCenter = bossLoc.distance(arenaCenter);
        boolean fellBelow = bossLoc.getY() < arenaCenter.getY() - 5;
        boolean tooFarFromCenter = distanceFromCenter > 30;

        return fellBelow || tooFarFromCenter;
    }

    /**
     * Executa el desplaçament espectacular
     */
    public void tick() {
        if (fallCheckCooldown > 0) {
            fallCheckCooldown--;
        }

        // Right after a recovery this stays false for 100 calls, whatever the boss's position.
        if (fallCheckCooldown == 0 && shouldExecute()) {
            executeRecovery();
        }
    }

    /**
     * Execució dramàtica del desplaçament
     */
    private void executeRecovery() {
        isRecovering = true;
        // Both flags are set before anything else. If the origin is missing, only isRecovering is
        // cleared and the cooldown still applies.
        fallCheckCooldown = 100; // 5 segons cooldown

        Location arenaCenter = getSpawnOrigin();
        if (arenaCenter == null) {
            isRecovering = false;
            return;
        }

        // 1. Llança TNT explosiu als jugadors
        LivingEntity target = boss.getTarget();
        // TNT and the growl need a valid target; the lift and the teleport back run without one.
        if (target != null && target.isValid()) {
            BossWeapons.throwTNTBarrage(
                boss.getLocation().add(0, 2, 0),
                target,
                3,
                2.0f,
                boss
            );

            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.8f);
        }

        // 2. Efecte d'aixecada
        Vector upwardVelocity = new Vector(0, 1.5, 0);
        // The launch happens now, and the teleport one second later lands the boss on the throne
        // wherever the lift took it.
        boss.setVelocity(upwardVelocity);

        boss.getWorld().spawnParticle(
            Particle.EXPLOSION,
            boss.getLocation(),
            5,
            1.0, 1.0, 1.0, 0.0
        );

        boss.getWorld().spawnParticle(
            Particle.CLOUD,
            boss.getLocation(),
            20,
            2.0, 2.0, 2.0, 0.3
        );

        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.8f);

        // 3. Temporitzador per tornar al tron després de 20 ticks (1 segon)
        BossArenaAccess.OwnerToken token = BossArenaAccess.capture(boss);
        // The token is captured before scheduling and checked when the task runs, so the teleport
        // only happens if BossArenaAccess.canAct still accepts the boss, the token and the center.
        boss.getServer().getScheduler().runTaskLater(
            FastSurvival.getPlugin(),
            () -> {
                if (BossArenaAccess.canAct(boss, token, arenaCenter)) {
                    // Teletransporta al tron
                    Location throneLocation = arenaCenter.clone();
                    boss.teleport(throneLocation);

                    // Efecte d'arribada
                    boss.getWorld().spawnParticle(
                        Particle.PORTAL,
                        throneLocation,
                        30,
                        2.0, 2.0, 2.0, 1.0
                    );

                    boss.getWorld().spawnParticle(
                        Particle.DRAGON_BREATH,
                        throneLocation,
                        10,
                        1.0, 1.0, 1.0, 0.1
                    );

                    boss.getWorld().playSound(throneLocation, Sound.ENTITY_ENDERMAN_TELEPORT, 2.0f, 0.6f);
                    boss.getWorld().playSound(throneLocation, Sound.ENTITY_WITHER_SPAWN, 1.0f, 1.2f);
                }
                // This is outside the check, so a refused teleport still clears the flag and lets
                // later fall checks run.
                isRecovering = false;
            },
            20L // 1 segon
        );
    }

    /**
     * Comprova si el Boss està en procés de recuperació
     */
    public boolean isRecovering() {
        return isRecovering;
    }
}
