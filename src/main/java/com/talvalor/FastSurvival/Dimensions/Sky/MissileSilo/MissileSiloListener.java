/*
 * Handles right-clicks on crimson buttons in sky worlds by finding the first active, built silo,
 * in list order, within 10 blocks of the button and asking it for a manual rampage. The player
 * then gets a message and a sound. On failure, the reason shown is chosen by rereading the silo's
 * stored data.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.Dimensions.Sky.SkyUtils;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class MissileSiloListener implements Listener {
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only handle right-click on blocks
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        
        Block block = event.getClickedBlock();
        if (block == null) return;
        
        // Check if it's a crimson button (activation button)
        if (block.getType() != Material.CRIMSON_BUTTON) return;
        
        // Check if in sky dimension
        if (!SkyUtils.IsSky(block.getWorld())) return;
        
        Player player = event.getPlayer();
        
        // Check if near any missile silo controller
        for (MissileSiloData siloData : MissileSiloData.getAllActiveSilos(block.getWorld())) {
            // Both locations are in the clicked block's world, since the silo list comes from that
            // world, so distance does not mix worlds.
            double distance = block.getLocation().distance(siloData.getLocation());
            
            // Within 10 blocks of controller
            if (distance <= 10) {
                MissileSilo silo = new MissileSilo(siloData);
                
                // Try to trigger rampage mode
                boolean triggered = silo.triggerManualRampage();
                
                if (triggered) {
                    player.sendMessage(ChatColor.DARK_RED + "⚠ RAMPAGE MODE ACTIVATED ⚠");
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.5f);
                } else {
                    // Show why it didn't work
                    if (siloData.getMissileCount() < 10) {
                        player.sendMessage(ChatColor.RED + "Not enough missiles! (" + siloData.getMissileCount() + "/" + siloData.getMaxMissiles() + ")");
                    } else if (siloData.getCooldownTicks() > 0) {
                        player.sendMessage(ChatColor.YELLOW + "Cooldown: " + (siloData.getCooldownTicks() / 20) + "s");
                    } else {
                        player.sendMessage(ChatColor.GRAY + "No targets in range.");
                    }
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                }
                
                // The method returns after the first nearby silo even when the trigger failed, so
                // farther silos are never tried.
                return; // Only handle first silo found
            }
        }
    }
}
