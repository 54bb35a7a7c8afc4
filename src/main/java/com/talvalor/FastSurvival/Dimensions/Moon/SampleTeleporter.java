package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Utils.Cuboid;
import com.talvalor.FastSurvival.Utils.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Generates a sample Moon Teleporter structure with energy blocks
 * to demonstrate the portal activation mechanics
 */
public class SampleTeleporter {
    
    /**
     * Generate a sample teleporter structure around the given location
     */
    public static void generate(Location center) {
        // Clear non-solid blocks, grass and dirt; other solid blocks are kept
        Cuboid clearArea = Utils.getCuboidAround(center, 6, 7, 6);
        // Non-solid blocks, grass and dirt become air; every other solid block inside the cuboid
        // is left in place.
        for (Block block : clearArea) {
            if (block.getType().isSolid() && block.getType() != Material.GRASS_BLOCK && block.getType() != Material.DIRT) {
                continue;
            }
            block.setType(Material.AIR);
        }
        
        Utils.getCuboidAround(center.clone().add(0, 3, 0), 5, 6, 5);
        
        // Build foundation
        buildFoundation(center);
        
        // Build main structure
        buildPortalFrame(center);
        
        // Add energy blocks
        addEnergyBlocks(center);
        
        // Add activation system
        addActivationSystem(center);
        
        // Add decorative elements
        addDecorations(center);
        
        // Add informational signs
        addInformationalSigns(center);
    }
    
    /**
     * Build a solid foundation
     */
    private static void buildFoundation(Location center) {
        // Create a 7x7 stone foundation
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                Location floorPos = center.clone().add(x, -1, z);
                Block block = floorPos.getBlock();
                block.setType(Material.STONE_BRICKS);
            }
        }
    }
    
    /**
     * Build the main portal frame structure
     */
    private static void buildPortalFrame(Location center) {
        // Outer ring of the 5x5 frame at ground level
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Ring only: any cell with |x| or |z| equal to 2, giving 16 blocks around an open
                // 3x3 interior.
                if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                    center.clone().add(x, 0, z).getBlock().setType(Material.IRON_BLOCK);
                }
            }
        }
        
        // Build structural pillars (same level as main structure)
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Middle three blocks of each side at distance 3, giving 12 pillars; the corners
                // (±3, ±3) stay free for the amplifier blocks.
                if ((Math.abs(x) == 3 && Math.abs(z) <= 1) || 
                    (Math.abs(z) == 3 && Math.abs(x) <= 1)) {
                    Location pillarPos = center.clone().add(x, 0, z);
                    Block block = pillarPos.getBlock();
                    block.setType(Material.IRON_BLOCK);
                }
            }
        }
        
        // Build iron bar beams one block above the frame
        // Front beams
        center.clone().add(-1, 1, -2).getBlock().setType(Material.IRON_BARS);
        center.clone().add(1, 1, -2).getBlock().setType(Material.IRON_BARS);
        
        // Back beams  
        center.clone().add(-1, 1, 2).getBlock().setType(Material.IRON_BARS);
        center.clone().add(1, 1, 2).getBlock().setType(Material.IRON_BARS);
        
        // Side beams
        center.clone().add(-2, 1, -1).getBlock().setType(Material.IRON_BARS);
        center.clone().add(-2, 1, 1).getBlock().setType(Material.IRON_BARS);
        center.clone().add(2, 1, -1).getBlock().setType(Material.IRON_BARS);
        center.clone().add(2, 1, 1).getBlock().setType(Material.IRON_BARS);
    }
    
    /**
     * Add center and support blocks that count for portal energy
     */
    private static void addEnergyBlocks(Location center) {
        // Center core block
        center.clone().add(0, 1, 0).getBlock().setType(Material.DIAMOND_BLOCK);
        
        // Mid-range energy blocks at ground level
        center.clone().add(-3, 0, 0).getBlock().setType(Material.DIAMOND_BLOCK);
        center.clone().add(3, 0, 0).getBlock().setType(Material.GOLD_BLOCK);
        
        // Elevated energy node
        center.clone().add(0, 2, 0).getBlock().setType(Material.REDSTONE_LAMP);
        
        // Additional stabilizers (on ground level only)
        center.clone().add(-1, 0, 0).getBlock().setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
        center.clone().add(1, 0, 0).getBlock().setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
        
        // Side support fences
        center.clone().add(-2, 2, 0).getBlock().setType(Material.NETHER_BRICK_FENCE);
        center.clone().add(2, 2, 0).getBlock().setType(Material.NETHER_BRICK_FENCE);
        center.clone().add(0, 2, -2).getBlock().setType(Material.NETHER_BRICK_FENCE);
        center.clone().add(0, 2, 2).getBlock().setType(Material.NETHER_BRICK_FENCE);
        
        // Energy amplifiers in the corners (on ground level only)
        center.clone().add(-3, 0, -3).getBlock().setType(Material.COAL_BLOCK);
        center.clone().add(3, 0, 3).getBlock().setType(Material.COAL_BLOCK);
        center.clone().add(-3, 0, 3).getBlock().setType(Material.REDSTONE_BLOCK);
        center.clone().add(3, 0, -3).getBlock().setType(Material.REDSTONE_BLOCK);
    }
    
    /**
     * Add the activation system
     */
    private static void addActivationSystem(Location center) {
        // Main activation button placed outside structure
        Block button = center.clone().add(0, 1, -4).getBlock();
        button.setType(Material.STONE_BUTTON);
        
        // Outer buttons
        Block ex_button = center.clone().add(-4, 1, 0).getBlock();
        ex_button.setType(Material.OAK_BUTTON);
        
        Block ex_button2 = center.clone().add(4, 1, 0).getBlock();
        ex_button2.setType(Material.OAK_BUTTON);
        
        Block ex_button3 = center.clone().add(0, 1, 4).getBlock();
        ex_button3.setType(Material.BIRCH_BUTTON);
        
        // Front facade button
        Block ex_button4 = center.clone().add(-2, 1, -3).getBlock();
        ex_button4.setType(Material.SPRUCE_BUTTON);
        
        // Redstone activation torches
        center.clone().add(-1, 2, -3).getBlock().setType(Material.REDSTONE_TORCH);
        center.clone().add(1, 2, -3).getBlock().setType(Material.REDSTONE_TORCH);
        
        // Wall torches with redstone
        center.clone().add(-3, 1, -1).getBlock().setType(Material.REDSTONE_WALL_TORCH);
        center.clone().add(-3, 1, 1).getBlock().setType(Material.REDSTONE_WALL_TORCH);
    }
    
    /**
     * Add decorative blocks to make it look like a proper portal structure
     */
    private static void addDecorations(Location center) {
        // Interior glass for visual effect
        center.clone().add(0, 3, 0).getBlock().setType(Material.GLASS);
        center.clone().add(-1, 3, 0).getBlock().setType(Material.GLASS);
        center.clone().add(1, 3, 0).getBlock().setType(Material.GLASS);
        center.clone().add(0, 3, -1).getBlock().setType(Material.GLASS);
        center.clone().add(0, 3, 1).getBlock().setType(Material.GLASS);
        
        // Decorative beacon above
        center.clone().add(0, 4, 0).getBlock().setType(Material.BEACON);
        
        // Corner pillars with lanterns
        center.clone().add(-4, 1, -4).getBlock().setType(Material.IRON_BLOCK);
        center.clone().add(-4, 2, -4).getBlock().setType(Material.LANTERN);
        
        center.clone().add(4, 1, 4).getBlock().setType(Material.IRON_BLOCK);
        center.clone().add(4, 2, 4).getBlock().setType(Material.LANTERN);
        
        center.clone().add(-4, 1, 4).getBlock().setType(Material.IRON_BLOCK);
        center.clone().add(-4, 2, 4).getBlock().setType(Material.LANTERN);
        
        center.clone().add(4, 1, -4).getBlock().setType(Material.IRON_BLOCK);
        center.clone().add(4, 2, -4).getBlock().setType(Material.LANTERN);
    }
    
    /**
     * Add informational signs explaining the system
     */
    private static void addInformationalSigns(Location center) {
        // Main activation sign
        Block sign = center.clone().add(2, 2, -4).getBlock();
        sign.setType(Material.OAK_SIGN);
        // The cast holds because the block type was set to a sign on the line above.
        Sign signState = (Sign) sign.getState();
        signState.setLine(0, ChatColor.BLUE + "Moon Portal");
        signState.setLine(1, ChatColor.GREEN + "Right-click");
        signState.setLine(2, ChatColor.GREEN + "stone button");
        signState.setLine(3, ChatColor.YELLOW + "to activate");
        // Line changes on the state only reach the world once update() is called.
        signState.update();
        
        // Energy status sign using the custom status sign
        Block portalSign = center.clone().add(-2, 2, -4).getBlock();
        portalSign.setType(Material.BIRCH_SIGN);
        Sign portalSignState = (Sign) portalSign.getState();
        com.talvalor.FastSurvival.Dimensions.Moon.MoonPortalStatusSign.designate(portalSignState);
        
        // Check portal energy at the stone button position and update sign
        Location altarPos = center.clone().add(0, 1, -4);
        MoonPortalReading reading = com.talvalor.FastSurvival.Dimensions.Moon.TeleporterListener.surveyMoonPortal(altarPos);
        // 940.0 must match the readiness threshold used in generateForPlayer.
        com.talvalor.FastSurvival.Dimensions.Moon.MoonPortalStatusSign.update(portalSignState, reading, 940.0);
        
        // Warning sign
        Block warningSign = center.clone().add(-4, 2, -2).getBlock();
        warningSign.setType(Material.DARK_OAK_SIGN);
        Sign warnState = (Sign) warningSign.getState();
        warnState.setLine(0, ChatColor.RED + "PORTAL MOVES");
        warnState.setLine(1, ChatColor.YELLOW + "Travels with you");
        warnState.setLine(2, ChatColor.YELLOW + "Original site");
        warnState.setLine(3, ChatColor.YELLOW + "is removed");
        warnState.update();
    }
    
    /**
     * Debug method to check portal energy
     */
    public static void debugPortalEnergy(Location structureCenter) {
        // Check at the altar position (structureCenter + Y:1, Z:-4)
        Location altarPos = structureCenter.clone().add(0, 1, -4);
        com.talvalor.FastSurvival.Dimensions.Moon.TeleporterListener.detectMoonPortal(altarPos);
    }
    
    /**
     * Enhanced generate method with feedback
     */
    public static void generateWithFeedback(Location center) {
        generate(center);
        
        debugPortalEnergy(center);
    }
    
    /**
     * Generate for a specific player with tutorial book
     */
    public static void generateForPlayer(Location center, Player player) {
        // Generate the structure
        generate(center);
        
        // Give the player the tutorial book if they don't have it
        boolean hasBook = false;
        // Inventory contents contain null for empty slots. A guide counts as owned only if it is a
        // written book whose display name contains the guide title.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.WRITTEN_BOOK) {
                if (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && 
                    item.getItemMeta().getDisplayName().contains("Moon Portal Construction Guide")) {
                    hasBook = true;
                    break;
                }
            }
        }
        
        if (!hasBook) {
            for (ItemStack leftover : player.getInventory().addItem(com.talvalor.FastSurvival.Dimensions.Moon.MoonUtils.getMoonPortalGuide()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
            player.sendMessage(ChatColor.GREEN + "You found a Moon Portal Construction Guide! " +
                             ChatColor.GRAY + "Read it to understand portal mechanics.");
        }
        
        // Check and report energy
        Location altarPos = center.clone().add(0, 1, -4);
        double energy = com.talvalor.FastSurvival.Dimensions.Moon.TeleporterListener.detectMoonPortal(altarPos);
        
        player.sendMessage(ChatColor.GOLD + "Sample Portal Generated!");
        // The cast truncates, e.g. 939.9 shows as 939. The status check below compares the
        // unrounded value.
        player.sendMessage(ChatColor.AQUA + "Portal Energy: " + ChatColor.WHITE + (int) energy);
        
        // Same 940 threshold as the status sign.
        if (energy >= 940) {
            player.sendMessage(ChatColor.GREEN + "Status: " + "✓ Ready for teleportation!");
        } else {
            player.sendMessage(ChatColor.GREEN + "Status: " + "✗ Needs more energy blocks");
        }
    }
}
