/*
 * A special item that raises experience pickups for players who have it and keeps a running total
 * of the bonus in its data value. Each XP change event adds a quarter of the amount, with a
 * minimum of 1. That bonus is doubled when certain blocks lie in a 7x5x7 box around the player.
 * The item is then rewritten with the updated total.
 */
package com.talvalor.FastSurvival.SpecialItems.Items;

import com.talvalor.FastSurvival.SpecialItems.SpecialItem;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemData;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerExpChangeEvent;

public class TrialChamberLuckItem extends SpecialItem {
    @Override
    public int getClassID() {
        return 101;
    }

    @Override
    public String getName() {
        return "Trial Chamber Fortune";
    }

    @Override
    public String getDescription(SpecialItemData d) {
        return "Increases experience gained by "          + ChatColor.GREEN + "25%" + ChatColor.WHITE + " and provides bonus XP from trial chambers and archeology. Designed for the modern explorer.";
          }

    @Override
    public Material getMaterial() {
        return Material.TRIAL_KEY;
    }

    @Override
    public int getTier() {
        return 2;
    }

    @Override
    public void initializeData(SpecialItemData d) {
        super.initializeData(d);
        // The total starts at zero, and onPlayerExpChange adds each bonus to it.
        d.setValue(0d);
    }

    @EventHandler
    public void onPlayerExpChange(PlayerExpChangeEvent evt) {
        Player p = evt.getPlayer();
        // Players without the item get their XP unchanged.
        if (!hasItem(p))
            return;

        SpecialItemData d = getData(p);
        int originalXP = evt.getAmount();
         
        // 25% bonus, at least 1 point; doubled near trial chamber blocks
        int bonusXP = Math.max(1, originalXP / 4);
        // For example, 10 XP gives 10/4 = 2 bonus, or 4 near the blocks, for 12 or 14 in total. 2
        // XP still gives 1, or 2.
        if (isNearTrialChamberBlocks(p)) {
            bonusXP *= 2;
        }

        evt.setAmount(originalXP + bonusXP);
        d.setValue(d.getValue() + bonusXP);
        
        // Writes the changed data back through replaceItem so the tally stays on the item.
        replaceItem(p, d);
    }

    /**
     * Checks x and z from -3 to 3 and y from -2 to 2 around the player, up to 245 block lookups,
     * and stops at the first match.
     */
    private boolean isNearTrialChamberBlocks(Player player) {
        for (int x = -3; x <= 3; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -3; z <= 3; z++) {
                    Material blockType = player.getLocation().add(x, y, z).getBlock().getType();
                    if (blockType == Material.TRIAL_SPAWNER ||
                        blockType == Material.VAULT ||
                        blockType == Material.COPPER_BLOCK ||
                        blockType == Material.TUFF_BRICKS) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
