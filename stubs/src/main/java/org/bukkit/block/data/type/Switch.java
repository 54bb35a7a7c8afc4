// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;

public interface Switch extends Directional, FaceAttachable {
}
