// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** Block data in the form minecraft:name[key=value,...], properties sorted by key. */
public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();
}
