package com.talvalor.FastSurvival.MobIntelligence;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Gestor de BossBar para mostrar la barra de vida de los bosses
 */
public class BossBarManager {
    
    /**
     * One bar per boss, keyed by entity UUID. An entry stays until removeBossBar is called.
     */
    private static final Map<UUID, BossBar> bossBars = new HashMap<>();
    
    /**
     * Color each bar was created with, keyed by entity UUID, restored when health is high again.
     */
    private static final Map<UUID, BarColor> bossColors = new HashMap<>();
    
    /**
     * Crea una nueva BossBar para un boss
     */
    public static BossBar createBossBar(LivingEntity boss, String title, BarColor color, BarStyle style) {
        // Repeated calls return the existing bar unchanged and ignore the new title, color and
        // style.
        if (bossBars.containsKey(boss.getUniqueId())) {
            return bossBars.get(boss.getUniqueId());
        }
        
        BossBar bossBar = Bukkit.createBossBar(title, color, style, new BarFlag[0]);
        bossBar.setProgress(1.0);
        bossBar.setVisible(true);
        
        bossBars.put(boss.getUniqueId(), bossBar);
        bossColors.put(boss.getUniqueId(), color);
        return bossBar;
    }
    
    /**
     * Actualiza la barra de vida del boss
     */
    public static void updateBossBar(LivingEntity boss) {
        BossBar bossBar = bossBars.get(boss.getUniqueId());
        if (bossBar == null) return;
        
        double healthPercent = boss.getHealth() / boss.getMaxHealth();
        // Bukkit rejects progress outside 0.0 to 1.0, so the ratio is clamped. Health above max
        // health would otherwise exceed 1.
        bossBar.setProgress(Math.max(0, Math.min(1, healthPercent)));
        
        // Cambiar color según la salud
        if (healthPercent <= 0.25) {
            bossBar.setColor(BarColor.RED);
        } else if (healthPercent <= 0.5) {
            bossBar.setColor(BarColor.YELLOW);
        } else if (healthPercent <= 0.75) {
            bossBar.setColor(BarColor.BLUE);
        } else {
            bossBar.setColor(bossColors.get(boss.getUniqueId()));
        }
    }
    
    /**
     * Añade un jugador a la vista del boss
     */
    public static void addPlayer(LivingEntity boss, Player player) {
        BossBar bossBar = bossBars.get(boss.getUniqueId());
        // The contains check keeps a player from being added twice.
        if (bossBar != null && !bossBar.getPlayers().contains(player)) {
            bossBar.addPlayer(player);
        }
    }
    
    /**
     * Remueve un jugador de la vista del boss
     */
    public static void removePlayer(LivingEntity boss, Player player) {
        BossBar bossBar = bossBars.get(boss.getUniqueId());
        if (bossBar != null) {
            bossBar.removePlayer(player);
        }
    }
    
    /**
     * Elimina completamente la BossBar
     */
    public static void removeBossBar(LivingEntity boss) {
        BossBar bossBar = bossBars.remove(boss.getUniqueId());
        bossColors.remove(boss.getUniqueId());
        if (bossBar != null) {
            bossBar.removeAll();
        }
    }
    
    /**
     * Muestra la barra a todos los jugadores cercanos
     */
    public static void showToNearbyPlayers(LivingEntity boss, double range) {
        BossBar bossBar = bossBars.get(boss.getUniqueId());
        if (bossBar == null) return;
        
        // Only players in the boss's world are checked, so distance() never compares locations in
        // different worlds. Players who moved to another world are not removed here.
        for (Player player : boss.getWorld().getPlayers()) {
            double distance = player.getLocation().distance(boss.getLocation());
            // The range is inclusive.
            if (distance <= range) {
                if (!bossBar.getPlayers().contains(player)) {
                    bossBar.addPlayer(player);
                }
            } else {
                bossBar.removePlayer(player);
            }
        }
    }
}
