// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

public final class Color {
    public static final Color RED = new Color(0xFF0000), ORANGE = new Color(0xFFA500);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public int asRGB() { return rgb; }
}
