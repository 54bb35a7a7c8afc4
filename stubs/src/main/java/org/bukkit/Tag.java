// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

/** A named set of materials. */
public interface Tag<T> {
    Tag<Material> ALL_SIGNS = material -> material.name().endsWith("_SIGN");

    boolean isTagged(T item);
}
