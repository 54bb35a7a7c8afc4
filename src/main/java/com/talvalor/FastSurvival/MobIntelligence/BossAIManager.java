package com.talvalor.FastSurvival.MobIntelligence;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.MobIntelligence.Goals.BossFallRecoveryGoal;
import com.talvalor.FastSurvival.MobIntelligence.Goals.BossSpellCastGoal;
import com.talvalor.FastSurvival.MobIntelligence.Goals.BossTargetGoal;
import com.talvalor.FastSurvival.MobIntelligence.Goals.MinionSummonGoal;
import com.talvalor.FastSurvival.MobIntelligence.Goals.TeleportEscapeGoal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Skeleton;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Manages all active boss entities and coordinates their AI goals
 * This is the main controller that runs custom AI for special bosses
 */
public class BossAIManager {

    /**
     * Keyed by entity UUID. Registering the same boss again replaces its BossAI.
     */
    private static final Map<UUID, BossAI> activeBosses = new HashMap<>();
    private static BukkitRunnable aiTickTask;

    /**
     * Represents a boss with all its AI goals
     */
    public static class BossAI {
        private final Mob boss;
        private BossTargetGoal targetGoal;
        private BossFallRecoveryGoal fallRecoveryGoal;
        private BossSpellCastGoal spellGoal;
        private MinionSummonGoal minionGoal;
        private TeleportEscapeGoal teleportGoal;

        public BossAI(Mob boss) {
            this.boss = boss;
        }

        public void tick() {
            // Dead or invalid bosses do nothing, even when tick is called outside the manager's
            // task.
            if (!boss.isValid() || boss.isDead()) {
                return;
            }

            // Check if recovering from fall
            if (fallRecoveryGoal != null) {
                fallRecoveryGoal.tick();
                // While recovering, every other goal is skipped for this tick.
                if (fallRecoveryGoal.isRecovering()) {
                    return; // Don't run other AI while falling
                }
            }

            // Run all goals
            if (targetGoal != null) targetGoal.tick();
            if (spellGoal != null) spellGoal.tick();
            if (minionGoal != null) minionGoal.tick();
            if (teleportGoal != null) teleportGoal.tick();
        }

        public void setTargetGoal(BossTargetGoal goal) {
            this.targetGoal = goal;
        }

        public void setFallRecoveryGoal(BossFallRecoveryGoal goal) {
            this.fallRecoveryGoal = goal;
        }

        public void setSpellGoal(BossSpellCastGoal goal) {
            this.spellGoal = goal;
        }

        public void setMinionGoal(MinionSummonGoal goal) {
            this.minionGoal = goal;
        }

        public void setTeleportGoal(TeleportEscapeGoal goal) {
            this.teleportGoal = goal;
        }
    }

    /**
     * Initialize the AI manager and start the tick task
     */
    public static void initialize() {
        // Cancels any earlier task so repeated initialize calls do not tick bosses twice.
        if (aiTickTask != null) {
            aiTickTask.cancel();
        }

        aiTickTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Clean up invalid bosses
                activeBosses.values().removeIf(ai -> !ai.boss.isValid() || ai.boss.isDead());

                // Tick all active boss AIs, and show each one's bar to the players now within its range
                activeBosses.values().forEach(BossAI::tick);
                activeBosses.values().forEach(ai -> BossBarManager.showToNearbyPlayers(ai.boss, KingSkeletonBossUtils.BAR_RANGE));
            }
        };

        // Run every tick
        aiTickTask.runTaskTimer(FastSurvival.getPlugin(), 0L, 1L);
    }

    /**
     * Register a King Skeleton boss for custom AI
     */
    public static void registerKingSkeletonBoss(Skeleton boss) {
        // Reuses the stored spawn origin. Null when the boss has no binding in its current world,
        // and then fall recovery gets no origin.
        registerKingSkeletonBoss(boss, BossArenaAccess.origin(boss));
    }

    public static void registerKingSkeletonBoss(Skeleton boss, Location spawnOrigin) {
        // Non-bosses are ignored, and any existing entry stays as it is.
        if (!KingSkeletonBossUtils.isBoss(boss)) {
            return; // Not a boss!
        }

        BossAI ai = new BossAI(boss);

        // Add all the goals
        ai.setTargetGoal(new BossTargetGoal(boss));

        BossFallRecoveryGoal fallRecovery = new BossFallRecoveryGoal(boss);
        if (spawnOrigin != null) {
            fallRecovery.storeSpawnOrigin(spawnOrigin);
        }
        ai.setFallRecoveryGoal(fallRecovery);

        ai.setSpellGoal(new BossSpellCastGoal(boss));
        ai.setMinionGoal(new MinionSummonGoal(boss, EntityType.SKELETON, 5, 10.0));
        ai.setTeleportGoal(new TeleportEscapeGoal(boss, 15.0, 0.5));

        // Replaces any earlier BossAI for this boss.
        activeBosses.put(boss.getUniqueId(), ai);
    }

    /**
     * Remove a boss from AI management
     */
    public static void removeBoss(LivingEntity boss) {
        activeBosses.remove(boss.getUniqueId());
        // Also drops the arena binding. The boss bar is not removed here, unlike in removeWorld.
        BossArenaAccess.detach(boss);
    }

    public static void removeWorld(UUID worldId) {
        // removeIf on the values view removes the map entries. Boss bars are removed only for
        // bosses in this world.
        activeBosses.values().removeIf(boss -> {
            if (!boss.boss.getWorld().getUID().equals(worldId)) return false;
            BossBarManager.removeBossBar(boss.boss);
            return true;
        });
        // Drops this world's bindings even for bosses that have no AI entry.
        BossArenaAccess.detachWorld(worldId);
    }

    /**
     * Check if an entity is a registered custom AI boss
     */
    public static boolean isBossRegistered(LivingEntity entity) {
        return activeBosses.containsKey(entity.getUniqueId());
    }

    /**
     * Stops the tick task and clears all boss state
     */
    public static void shutdown() {
        if (aiTickTask != null) {
            aiTickTask.cancel();
            aiTickTask = null;
        }
        activeBosses.clear();
        BossArenaAccess.clear();
    }
}
