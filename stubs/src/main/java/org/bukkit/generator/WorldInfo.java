// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();
    UUID getUID();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
}
