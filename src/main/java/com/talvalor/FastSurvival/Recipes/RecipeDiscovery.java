package com.talvalor.FastSurvival.Recipes;

import com.talvalor.FastSurvival.Utils.PlayerNotice;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;

/**
 * Discovers every FastSurvival recipe for a player and tells them once, via
 * {@link PlayerNotice#hintOnce}, how to browse them.
 */
public final class RecipeDiscovery {

    private RecipeDiscovery() {
    }

    /**
     * @return how many of FastSurvival's recipes were newly discovered
     */
    public static int unlockAll(Player player) {
        List<NamespacedKey> keys = new ArrayList<>();
        for (Recipe recipe : RecipeBookGUI.getFastSurvivalRecipes()) {
            // Only keyed recipes can be discovered, so unkeyed ones are skipped.
            if (recipe instanceof Keyed keyed) keys.add(keyed.getKey());
        }

        // Counts only recipes the player did not already know, so repeat calls return 0 and show
        // no hint.
        int discovered = player.discoverRecipes(keys);
        // Only notify when something new was actually discovered.
        if (discovered > 0) {
            // The empty strings are blank lines around the hint. The key makes it show once per
            // player.
            PlayerNotice.hintOnce(player, "recipe_book_unlocked",
                    "",
                    ChatColor.GOLD + "➤ " + ChatColor.YELLOW + "FastSurvival recipes added to your recipe book.",
                    ChatColor.GRAY + "  Open a crafting table to browse them, or type "
                            + ChatColor.YELLOW + "/recipes" + ChatColor.GRAY + " for the full browser.",
                    "");
        }
        return discovered;
    }
}
