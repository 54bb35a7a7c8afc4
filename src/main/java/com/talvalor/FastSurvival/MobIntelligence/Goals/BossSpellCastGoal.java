package com.talvalor.FastSurvival.MobIntelligence.Goals;

import com.talvalor.FastSurvival.MobIntelligence.BossWeapons;
import com.talvalor.FastSurvival.MobIntelligence.KingSkeletonBossUtils;
import com.talvalor.FastSurvival.Utils.Utils;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * BOSS AVANÇAT: Invocació de minions en arbres del bioma
 *
 * El Boss:
 * 1. Canvia d'arma per llançar espases màgiques (invocacions)
 * 2. Invoca Blazes, Zombies, o Skeletons EN ARBRES del bioma
 * 3. Les espases tenen cooldown
 * 4. El nombre de mobs depén de la salut (més baixa = més mobs)
 */
public class BossSpellCastGoal {

    private final Skeleton boss;
    private int spellCooldown;
    private int currentSpellPhase;

    public BossSpellCastGoal(Skeleton boss) {
        this.boss = boss;
        this.spellCooldown = 0;
        this.currentSpellPhase = 0;
    }

    /**
     * Comprova si el Boss pot executar el hechizo
     */
    public boolean shouldExecute() {
        if (!KingSkeletonBossUtils.isBoss(boss)) {
            return false;
        }

        LivingEntity target = boss.getTarget();
        if (target == null || !target.isValid()) {
            return false;
        }

        // A cast needs a valid target closer than 30 blocks and an expired cooldown. Whenever this
        // fails, the phase sequence below stalls without resetting.
        return spellCooldown <= 0 && boss.getLocation().distance(target.getLocation()) < 30;
    }

    /**
     * Inicia l'execució del hechizo
     */
    public void start() {
        // The 100-tick cooldown delays the first cast; phases only advance after it reaches zero.
        currentSpellPhase = 0;
        spellCooldown = 100;
    }

    /**
     * Executa el hechizo pas a pas
     */
    public void tick() {
        // This counts down on every tick, even when no cast is possible.
        if (spellCooldown > 0) {
            spellCooldown--;
        }

        if (!shouldExecute()) {
            return;
        }

        boss.getEquipment().getItemInMainHand();

        // Fase 0: Preparació
        if (currentSpellPhase == 0 && Utils.Possibilitat(10)) {
            // Reached only on ticks where Possibilitat(10) passes, so the wind-up starts at a
            // random moment.
            boss.getWorld().playSound(boss.getEyeLocation(), Sound.ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR, 2.0f, 1.1f);
            boss.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2));
            currentSpellPhase = 1;
        }
        // Fase 1: Executa el hechizo
        else if (currentSpellPhase == 1 && Utils.Possibilitat(15)) {
            // Canvia a espasa
            KingSkeletonBossUtils.SpellType spell = KingSkeletonBossUtils.getNextSpell();
            // The spell is picked and the item swapped only on ticks where Possibilitat(15)
            // passes. Phase 2 follows on the next eligible tick.
            ItemStack spellSword = KingSkeletonBossUtils.getSpellItemStack(spell);
            boss.getEquipment().setItemInMainHand(spellSword);

            boss.getWorld().playSound(boss.getEyeLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 2.5f, 1.2f);

            executeSpell(spell);
            currentSpellPhase = 2;
        }
        // Fase 2: Reset (posa una perla d'Ender a la mà)
        else if (currentSpellPhase == 2) {
            boss.getEquipment().setItemInMainHand(new ItemStack(Material.ENDER_PEARL));
            currentSpellPhase = 0;
            // This is the only cooldown between casts: 100 ticks plus a NombreEntre(0, 60) extra.
            spellCooldown = 100 + Utils.NombreEntre(0, 60);
        }
    }

    /**
     * Executa el hechizo segons el tipus
     */
    private void executeSpell(KingSkeletonBossUtils.SpellType spell) {
        // The bonus is read at cast time, so it follows the boss's current health.
        int bonus = calculateHealthBonus();

        // With a bonus of 0 to 4, the counts are 4–8 blazes, 7–11 zombies and 5–9 skeletons.
        switch (spell) {
            case BLAZE:
                KingSkeletonBossUtils.spawnMobsOnTree(boss, boss.getLocation(), EntityType.BLAZE, 4 + bonus);
                break;

            case ZOMBIE:
                KingSkeletonBossUtils.spawnMobsOnTree(boss, boss.getLocation(), EntityType.ZOMBIE, 7 + bonus);
                break;

            case SKELETON:
                KingSkeletonBossUtils.spawnMobsOnTree(boss, boss.getLocation(), EntityType.SKELETON, 5 + bonus);
                break;

            case MINEFIELD:
                if (boss.getTarget() != null) {
                    int tntCount = 2 + bonus;
                    // Example: bonus 4 gives 6 TNT at yield 2.3; bonus 0 gives 2 TNT at yield 1.5.
                    float tntYield = 1.5f + (bonus * 0.2f);
                    BossWeapons.throwTNTBarrage(
                        boss.getLocation().add(0, 2, 0),
                        boss.getTarget(),
                        tntCount,
                        tntYield,
                        boss
                    );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Calcula el bonus basat en la salut baixa del Boss
     */
    private int calculateHealthBonus() {
        int bonus = 0;
        double health = boss.getHealth();

        // Thresholds are absolute health points and add up: health 150 gives 0, 50 gives 1, 25
        // gives 3, and 10 gives 4, the maximum.
        if (health < 100) bonus += 1;
        if (health < 30) bonus += 2;
        if (health < 20) bonus += 1;

        return bonus;
    }

    /**
     * Reseteja l'estat de la hechiceria
     */
    public void reset() {
        // A zero cooldown lets the next eligible tick start casting at once.
        spellCooldown = 0;
        currentSpellPhase = 0;
    }
}
