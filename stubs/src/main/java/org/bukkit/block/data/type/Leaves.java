// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    void setPersistent(boolean persistent);
}
