// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    String getLine(int index);
    void setLine(int index, String line);
    SignSide getSide(Side side);
}
