package com.talvalor.FastSurvival.MobIntelligence;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The King Skeleton: a skeleton marked in its persistent data, with 200 health, a crown and a bow.
 * Joining the runtime binds it to its origin, gives it the boss AI and its health bar, which
 * follows its damage and shows to players within 50 blocks.
 */
public final class KingSkeletonBossUtils implements Listener {
    public enum SpellType { BLAZE, ZOMBIE, SKELETON, MINEFIELD }

    private static final double MAX_HEALTH = 200;
    static final double BAR_RANGE = 50;

    private static NamespacedKey bossKey() {
        return new NamespacedKey(FastSurvival.getPlugin(), "king_skeleton");
    }

    public static boolean isBoss(Skeleton skeleton) {
        return skeleton.getPersistentDataContainer().has(bossKey(), PersistentDataType.BYTE);
    }

    public static SpellType getNextSpell() {
        return SpellType.values()[ThreadLocalRandom.current().nextInt(SpellType.values().length)];
    }

    /** The named sword the boss holds while it casts the spell. */
    public static ItemStack getSpellItemStack(SpellType spell) {
        ItemStack sword = new ItemStack(switch (spell) {
            case BLAZE -> Material.GOLDEN_SWORD;
            case ZOMBIE -> Material.IRON_SWORD;
            case SKELETON -> Material.WOODEN_SWORD;
            case MINEFIELD -> Material.DIAMOND_SWORD;
        });
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_RED + switch (spell) {
            case BLAZE -> "Sword of Flames";
            case ZOMBIE -> "Sword of the Dead";
            case SKELETON -> "Sword of Bones";
            case MINEFIELD -> "Sword of the Minefield";
        });
        sword.setItemMeta(meta);
        return sword;
    }

    /** Spawns count mobs on the tree's leaves and the ground within 12 blocks of the centre, after the boss's target. */
    public static void spawnMobsOnTree(Skeleton boss, Location center, EntityType type, int count) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            int x = center.getBlockX() + random.nextInt(-12, 13), z = center.getBlockZ() + random.nextInt(-12, 13);
            Location spot = new Location(center.getWorld(), x + 0.5, center.getWorld().getHighestBlockYAt(x, z) + 1, z + 0.5);
            Entity mob = center.getWorld().spawnEntity(spot, type);
            if (mob instanceof Mob minion) {
                minion.setTarget(boss.getTarget());
            }
        }
    }

    /** Spawns the King Skeleton, tagged before it enters the world, and joins it to the runtime. */
    public static Skeleton spawnGeneratedBoss(Location location, Consumer<? super Skeleton> tagger) {
        Skeleton boss = location.getWorld().spawn(location, Skeleton.class, skeleton -> {
            tagger.accept(skeleton);
            skeleton.getPersistentDataContainer().set(bossKey(), PersistentDataType.BYTE, (byte) 1);
            skeleton.setCustomName(ChatColor.DARK_RED + "King Skeleton");
            skeleton.setMaxHealth(MAX_HEALTH);
            skeleton.setHealth(MAX_HEALTH);
            skeleton.getEquipment().setHelmet(new ItemStack(Material.GOLDEN_HELMET));
            skeleton.getEquipment().setItemInMainHand(new ItemStack(Material.BOW));
        });
        registerGeneratedBoss(boss, location);
        return boss;
    }

    /** Binds a boss (new, or found again on load) to its origin, gives it the AI and shows its bar. */
    public static void registerGeneratedBoss(Skeleton boss, Location origin) {
        BossArenaAccess.attach(boss, origin, null);
        BossAIManager.registerKingSkeletonBoss(boss, origin);
        BossBarManager.createBossBar(boss, ChatColor.DARK_RED + "King Skeleton", BarColor.PURPLE, BarStyle.SOLID);
        BossBarManager.updateBossBar(boss);
        BossBarManager.showToNearbyPlayers(boss, BAR_RANGE);
    }

    /** The bar follows the boss's health once the damage is taken, a tick later. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Skeleton boss && isBoss(boss)) {
            Bukkit.getScheduler().runTask(FastSurvival.getPlugin(), () -> {
                BossBarManager.updateBossBar(boss);
                BossBarManager.showToNearbyPlayers(boss, BAR_RANGE);
            });
        }
    }
}
