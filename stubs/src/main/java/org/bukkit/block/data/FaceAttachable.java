// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    enum AttachedFace { FLOOR, WALL, CEILING }

    AttachedFace getAttachedFace();
    void setAttachedFace(AttachedFace face);
}
