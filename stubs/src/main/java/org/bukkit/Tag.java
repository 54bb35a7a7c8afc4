// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

/** A named set of materials. */
public interface Tag<T> {
    Tag<Material> ALL_SIGNS = material -> material.name().endsWith("_SIGN");
    Tag<Material> WOODEN_BUTTONS = material -> material.name().endsWith("_BUTTON") && material != Material.STONE_BUTTON
            && material != Material.POLISHED_BLACKSTONE_BUTTON;

    boolean isTagged(T item);
}
