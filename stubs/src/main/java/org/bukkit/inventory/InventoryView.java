// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.inventory;

/** What a player has open: the top inventory and the player's own below it. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    String getTitle();
}
