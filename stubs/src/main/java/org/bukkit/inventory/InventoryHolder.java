// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
