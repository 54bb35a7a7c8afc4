// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();
    void setHalf(Half half);
}
