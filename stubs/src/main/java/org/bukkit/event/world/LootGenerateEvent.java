// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.loot.LootTable;

/** Fired when a container's loot table is rolled, before its loot goes in. */
public class LootGenerateEvent extends WorldEvent {
    private final InventoryHolder holder;
    private final LootTable table;

    public LootGenerateEvent(World world, InventoryHolder holder, LootTable table) {
        super(world);
        this.holder = holder;
        this.table = table;
    }

    public InventoryHolder getInventoryHolder() { return holder; }
    public LootTable getLootTable() { return table; }
}
