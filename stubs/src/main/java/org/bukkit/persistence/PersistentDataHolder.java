// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
