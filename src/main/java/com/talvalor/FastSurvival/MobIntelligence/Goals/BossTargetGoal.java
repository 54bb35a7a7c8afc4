/*
 * Gives the boss a player to attack whenever it has none. Each tick call lowers searchCooldown.
 * When the boss lacks a valid, living target and the cooldown is at or below zero, the nearest
 * living player in its world within 50 blocks becomes the target. Searches are then spaced 20
 * calls apart.
 */
package com.talvalor.FastSurvival.MobIntelligence.Goals;

import com.talvalor.FastSurvival.MobIntelligence.KingSkeletonBossUtils;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;

/**
 * GOAL: Búsqueda de jugadors
 * Quan no té objectiu, el mob busca el jugador més proper dins de 50 blocs.
 */
public class BossTargetGoal {

    private final Skeleton boss;
    private int searchCooldown;

    public BossTargetGoal(Skeleton boss) {
        this.boss = boss;
        this.searchCooldown = 0;
    }

    public boolean shouldExecute() {
        if (!KingSkeletonBossUtils.isBoss(boss)) {
            return false;
        }

        LivingEntity currentTarget = boss.getTarget();
        if (currentTarget != null && currentTarget.isValid() && !currentTarget.isDead()) {
            return false;
        }

        return searchCooldown <= 0;
    }

    public void tick() {
        // There is no floor here. The counter keeps falling while a target is held, so a search
        // runs on the first call after the target is lost.
        searchCooldown--;

        if (shouldExecute()) {
            searchCooldown = 20;

            Player nearestPlayer = null;
            double nearestDistance = Double.MAX_VALUE;

            for (Player player : boss.getWorld().getPlayers()) {
                if (player.isDead() || !player.isValid()) {
                    continue;
                }

                double distance = boss.getLocation().distance(player.getLocation());
                // Both limits are strict. With players at 10 and 60 blocks, only the one at 10
                // qualifies; if nobody qualifies, the target is left unchanged.
                if (distance < 50 && distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestPlayer = player;
                }
            }

            if (nearestPlayer != null) {
                boss.setTarget(nearestPlayer);
            }
        }
    }
}
