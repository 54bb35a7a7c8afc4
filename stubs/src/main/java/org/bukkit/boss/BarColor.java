// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
