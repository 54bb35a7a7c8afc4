/*
 * Guides players toward the Builder's Wand by sending chat messages, sounds and particles at set
 * moments. A join listener schedules a delayed, one-time hint. A first-use tutorial pairs chat
 * text with a boss bar that is removed after a delay. Two per-player flags in the player's
 * persistent data container, holding only the byte 1, record that the hint was shown and that the
 * wand was used, so each of those messages appears at most once per player. The static helpers for
 * loot, help text, advancements and recipe unlocks are called from outside this class and share no
 * state beyond the plugin namespace.
 */
package com.talvalor.FastSurvival.BuilderWand;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class BuilderWandDiscovery implements Listener {
    
    /**
     * Both keys are created when the class first loads, using FastSurvival.getPlugin() as their
     * namespace. The plugin must therefore be obtainable before this class is touched.
     */
    private static final NamespacedKey FIRST_USE_KEY = new NamespacedKey(FastSurvival.getPlugin(), "wand_first_use");
    private static final NamespacedKey HINT_SHOWN_KEY = new NamespacedKey(FastSurvival.getPlugin(), "wand_hint_shown");
    
    /**
     * Holds the tutorial bar that is currently shown for each player, so the delayed task can find
     * it by UUID and detach it. It is a plain HashMap, written and read from the scheduler's run
     * callbacks.
     */
    private static final Map<UUID, BossBar> tutorialBars = new HashMap<>();
    
    /**
     * Shows hint to new players about the wand
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Check later whether they've seen the hint
        new BukkitRunnable() {
            @Override
            public void run() {
                // The player may have logged out during the delay, so the task quits without
                // sending anything or setting the flag.
                if (!player.isOnline()) return;
                
                if (!hasSeenHint(player)) {
                    showDiscoveryHint(player);
                    // The flag is set right after the hint, so rejoining later does not repeat it.
                    markHintShown(player);
                }
            }
        }.runTaskLater(FastSurvival.getPlugin(), 600L); // 30 seconds after join
    }
    
    /**
     * Shows discovery hint message
     */
    public static void showDiscoveryHint(Player player) {
        player.sendMessage("");
        player.sendMessage(ChatColor.GOLD + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
        player.sendMessage(ChatColor.YELLOW + "   ⚡ " + ChatColor.GOLD + ChatColor.BOLD + "BUILDER'S WAND AVAILABLE!");
        player.sendMessage("");
        player.sendMessage(ChatColor.WHITE + "  Craft a Builder's Wand to extend blocks instantly!");
        player.sendMessage(ChatColor.GRAY + "  Recipe: " + ChatColor.AQUA + "Redstone Torch + Gold/Ice/Diamond");
        player.sendMessage(ChatColor.GRAY + "  Features: " + ChatColor.GREEN + "Undo/Redo, 1.21 blocks, Waterlogging");
        player.sendMessage("");
        player.sendMessage(ChatColor.DARK_GRAY + "  Type " + ChatColor.GREEN + "/wand" + ChatColor.DARK_GRAY + " in creative mode to try it!");
        player.sendMessage(ChatColor.GOLD + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
        player.sendMessage("");
        
        // Volume 0.5 and pitch 1.5 give a quieter, higher level-up chime.
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
    }
    
    /**
     * Shows tutorial when player first uses wand
     */
    public static void showFirstUseTutorial(Player player) {
        // The persistent flag set by markWandUsed at the end of this method makes every later call
        // return here. As a result the tutorial runs once per player across sessions.
        if (hasUsedWand(player)) return;
        
        // Create boss bar tutorial
        BossBar tutorial = Bukkit.createBossBar(
            ChatColor.YELLOW + "Right-click blocks to extend them! Shift+Right-click to undo",
            BarColor.YELLOW,
            BarStyle.SOLID,
            new BarFlag[0]
        );
        tutorial.addPlayer(player);
        tutorial.setProgress(1.0);
        
        // A second bar for the same UUID would replace the stored entry. The delayed removal below
        // only detaches whichever bar is stored at that moment.
        tutorialBars.put(player.getUniqueId(), tutorial);
        
        // Send chat tutorial
        player.sendMessage("");
        player.sendMessage(ChatColor.GREEN + "▬▬▬ " + ChatColor.YELLOW + "BUILDER'S WAND TUTORIAL" + ChatColor.GREEN + " ▬▬▬");
        player.sendMessage(ChatColor.WHITE + "• " + ChatColor.AQUA + "Right-Click: " + ChatColor.GRAY + "Extend blocks in direction");
        player.sendMessage(ChatColor.WHITE + "• " + ChatColor.AQUA + "Shift+Right-Click: " + ChatColor.GRAY + "Undo last action");
        player.sendMessage(ChatColor.WHITE + "• " + ChatColor.AQUA + "Shift+Left-Click: " + ChatColor.GRAY + "Redo action (Advanced wand)");
        player.sendMessage(ChatColor.DARK_GRAY + "The wand extends matching blocks intelligently!");
        player.sendMessage(ChatColor.GREEN + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
        
        // Remove after 10 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                BossBar bar = tutorialBars.remove(player.getUniqueId());
                if (bar != null) {
                    bar.removeAll();
                }
            }
        }.runTaskLater(FastSurvival.getPlugin(), 200L);
        
        // The flag is set immediately, not when the bar goes away, so a second use within the 10
        // seconds does not start another tutorial.
        markWandUsed(player);
    }
    
    /**
     * Rolls the wand loot chance for a structure type
     */
    public static void addToStructureLoot(String structureType) {
        // The table is rebuilt on every call. Its keys are the only structure names that get a
        // chance.
        Map<String, Double> lootChances = new HashMap<>();
        lootChances.put("village_toolsmith", 0.15);    // 15% in toolsmith
        lootChances.put("stronghold_library", 0.25);   // 25% in library
        lootChances.put("bastion_treasure", 0.20);     // 20% in treasure
        lootChances.put("end_city_treasure", 0.30);    // 30% in end city
        lootChances.put("woodland_mansion", 0.18);     // 18% in mansion
        lootChances.put("desert_pyramid", 0.12);       // 12% in pyramid
        lootChances.put("jungle_temple", 0.12);        // 12% in temple
        lootChances.put("shipwreck_treasure", 0.10);   // 10% in shipwreck
        lootChances.put("buried_treasure", 0.15);      // 15% buried treasure
        lootChances.put("ruined_portal", 0.08);        // 8% ruined portal

        
        Double chance = lootChances.get(structureType);
        // A name missing from the table yields null and skips the roll. Otherwise nextDouble()
        // returns a value in [0, 1), so stronghold_library with 0.25 succeeds when the draw is
        // below 0.25, about one call in four.
        if (chance != null && ThreadLocalRandom.current().nextDouble() < chance) {
        }
    }
    
    /**
     * Gets the wand item used for loot drops
     */
    public static ItemStack getRandomWandForLoot() {
        return BuilderWandUtils.getWandItem();
    }
    
    /**
     * Announces a wand advancement to the player
     */
    public static void grantWandAdvancement(Player player, String type) {
        NamespacedKey key = null;
        String title = "";
        String description = "";
        
        // Only the three listed strings set a key. Any other type, or none, leaves key null, and
        // the block below then sends nothing.
        switch (type) {
            case "first_craft":
                key = new NamespacedKey(FastSurvival.getPlugin(), "wand/craft_first");
                title = "Master Builder";
                description = "Craft your first Builder's Wand";
                break;
            case "first_use":
                key = new NamespacedKey(FastSurvival.getPlugin(), "wand/use_first");
                title = "Extending Reality";
                description = "Use a Builder's Wand for the first time";
                break;
            case "master_builder":
                key = new NamespacedKey(FastSurvival.getPlugin(), "wand/master");
                title = "Construction Mastery";
                description = "Place 10,000 blocks with Builder's Wands";
                break;
        }
        
        if (key != null) {
            player.sendMessage("");
            player.sendMessage(ChatColor.GREEN + "▬▬▬ " + ChatColor.GOLD + "ADVANCEMENT" + ChatColor.GREEN + " ▬▬▬");
            player.sendMessage(ChatColor.YELLOW + title);
            player.sendMessage(ChatColor.GRAY + description);
            player.sendMessage(ChatColor.GREEN + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬");
            
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            // Fifty particles are spawned one block above the player's feet, spread 0.5 on each
            // axis, with speed 0.1.
            player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, 
                player.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.1);
        }
    }
    
    /**
     * Adds wands to /help command output
     */
    public static void addWandToHelp(Player player) {
        player.sendMessage(ChatColor.DARK_GRAY + "  • " + ChatColor.GOLD + "/wand" + 
            ChatColor.GRAY + " - Get a Builder's Wand with advanced features (Creative)");
    }
    
    public static void registerVillagerTrades() {
    }
    
    /**
     * Unlocks wand recipes if the player carries a redstone torch
     */
    public static void unlockWandRecipes(Player player) {
        // contains(Material) matches any stack of redstone torches, whatever its amount. Without
        // one, no recipe is discovered.
        if (player.getInventory().contains(Material.REDSTONE_TORCH)) {
            // These names must match the keys under which the wand recipes are registered with
            // this plugin's namespace. Otherwise discoverRecipe has nothing to unlock.
            player.discoverRecipe(new NamespacedKey(FastSurvival.getPlugin(), "WithGoldFSWand"));
            player.discoverRecipe(new NamespacedKey(FastSurvival.getPlugin(), "WithIceFSWand"));
            player.discoverRecipe(new NamespacedKey(FastSurvival.getPlugin(), "WithDiamondFSWand"));
        }
    }
    
    private static boolean hasSeenHint(Player player) {
        // Only whether the key is present with the BYTE type is checked. The stored value itself
        // is never read.
        return player.getPersistentDataContainer().has(HINT_SHOWN_KEY, 
            PersistentDataType.BYTE);
    }
    
    private static void markHintShown(Player player) {
        player.getPersistentDataContainer().set(HINT_SHOWN_KEY, 
            PersistentDataType.BYTE, (byte) 1);
    }
    
    /**
     * Package-visible, unlike the other flag helpers, so other classes in the wand package can
     * check the first-use state.
     */
    static boolean hasUsedWand(Player player) {
        return player.getPersistentDataContainer().has(FIRST_USE_KEY, 
            PersistentDataType.BYTE);
    }
    
    private static void markWandUsed(Player player) {
        player.getPersistentDataContainer().set(FIRST_USE_KEY, 
            PersistentDataType.BYTE, (byte) 1);
    }
}
