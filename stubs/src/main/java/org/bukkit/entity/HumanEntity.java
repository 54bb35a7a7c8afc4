// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    boolean discoverRecipe(NamespacedKey recipe);
    int discoverRecipes(Collection<NamespacedKey> recipes);
    boolean hasDiscoveredRecipe(NamespacedKey recipe);
}
