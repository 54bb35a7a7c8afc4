// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    Component line(int index);
    void line(int index, Component line);
}
