/*
 * Summons helper mobs around a wounded boss. Each tick call runs execute, which first asks
 * shouldExecute. shouldExecute burns one cooldown step or counts nearby minions and checks the
 * boss's target and health. When allowed, up to three minions of the configured type spawn on the
 * surface within summonRange and take the boss's target; a new random cooldown then starts.
 */
package com.talvalor.FastSurvival.MobIntelligence.Goals;

import com.talvalor.FastSurvival.Utils.Utils;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/**
 * GOAL: Invocació de minions
 * El mob invoca ràpidament minions guerrers a prop de si mateix
 * quan la seva salut baixa del 75%
 */
public class MinionSummonGoal {

    private final Mob boss;
    private final EntityType minionType;
    private final int maxMinions;
    private final double summonRange;

    private int summonCooldown;
    private int activeMinions;

    public MinionSummonGoal(Mob boss, EntityType minionType, int maxMinions, double summonRange) {
        this.boss = boss;
        this.minionType = minionType;
        this.maxMinions = maxMinions;
        this.summonRange = summonRange;
        this.summonCooldown = 0;
        this.activeMinions = 0;
    }

    public boolean shouldExecute() {
        if (summonCooldown > 0) {
            // Returning early while cooling down means the target check and the minion count are
            // skipped until the cooldown reaches zero.
            summonCooldown--;
            return false;
        }

        LivingEntity target = boss.getTarget();
        if (target == null || !target.isValid()) {
            return false;
        }

        // Compta els minions actius a prop
        activeMinions = (int) boss.getNearbyEntities(20, 10, 20).stream()
                .filter(e -> e instanceof LivingEntity)
                .filter(e -> ((LivingEntity) e).getCustomName() != null)
                .filter(e -> ((LivingEntity) e).getCustomName().equals("Minion"))
                .count();

        // Minions are living entities named exactly "Minion" within 20, 10, 20 blocks of the boss.
        // Summoning needs fewer than maxMinions of them and health below 75% of maximum; for a
        // maximum of 200, that means below 150.
        return activeMinions < maxMinions && boss.getHealth() < (boss.getMaxHealth() * 0.75);
    }

    public void execute() {
        if (!shouldExecute()) {
            return;
        }

        // Caps each wave at three. With maxMinions 5 and 4 already active, only 1 spawns.
        int toSummon = Math.min(3, maxMinions - activeMinions);
        for (int i = 0; i < toSummon; i++) {
            Location spawnLoc = getRandomLocationNear(boss.getLocation(), summonRange);
            LivingEntity minion = (LivingEntity) boss.getWorld().spawnEntity(spawnLoc, minionType);
            minion.setCustomName("Minion");

            // Assigna el mateix objectiu que el boss
            if (minion instanceof Mob) {
                ((Mob) minion).setTarget(boss.getTarget());
            }
        }

        // The cooldown is only reset after a wave, so failed checks do not delay the next attempt.
        summonCooldown = 200 + Utils.NombreEntre(0, 100);
    }

    private Location getRandomLocationNear(Location center, double range) {
        double angle = Math.random() * Math.PI * 2;
        double distance = Math.random() * range;

        double x = center.getX() + Math.cos(angle) * distance;
        double z = center.getZ() + Math.sin(angle) * distance;
        // The height is one above the highest block in the floored column, which places the minion
        // on the surface even if the boss is underground or in the air.
        double y = center.getWorld().getHighestBlockYAt((int) Math.floor(x), (int) Math.floor(z)) + 1;

        return new Location(center.getWorld(), x, y, z);
    }

    public void tick() {
        // execute checks shouldExecute once, which also counts the cooldown down once.
        execute();
    }
}
