// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
    @Override Inventory getInventory();
    Inventory getSnapshotInventory();
}
