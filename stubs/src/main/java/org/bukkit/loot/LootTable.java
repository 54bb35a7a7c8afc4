// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.loot;

import org.bukkit.Keyed;

/** A vanilla loot table, known by its key (minecraft:chests/...). */
public interface LootTable extends Keyed {
}
