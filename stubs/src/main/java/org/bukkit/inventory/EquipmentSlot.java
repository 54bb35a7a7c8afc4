// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.inventory;

/** The hand an interaction is made with. */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
