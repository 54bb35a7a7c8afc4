// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
