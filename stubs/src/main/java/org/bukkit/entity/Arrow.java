// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
