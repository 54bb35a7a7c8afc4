// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;

public interface Door extends Bisected, Directional {
}
