/*
 * Holds the plugin's shared text colours and small helpers that build Adventure text components in
 * them. ink uses the default INK colour, tinted takes any colour, and heading adds bold. Keeping
 * the colours here lets every book and message share one palette.
 */
package com.talvalor.FastSurvival.Utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Shared parchment-style colour palette for plugin-owned text and books.
 */
public final class ParchmentPalette {
    public static final TextColor INK = TextColor.color(0x191919);
    public static final TextColor MUTED = TextColor.color(0x5A5148);
    public static final TextColor AMBER = TextColor.color(0x9A5B00);
    public static final TextColor FOREST = TextColor.color(0x136B13);
    public static final TextColor TEAL = TextColor.color(0x0A5C66);
    public static final TextColor INDIGO = TextColor.color(0x123C8C);
    public static final TextColor CRIMSON = TextColor.color(0xA01212);
    public static final TextColor VIOLET = TextColor.color(0x6B2D8C);

    private ParchmentPalette() {
    }

    /**
     * Plain body text uses INK.
     */
    public static Component ink(String text) {
        return Component.text(text, INK);
    }

    public static Component tinted(String text, TextColor colour) {
        return Component.text(text, colour);
    }

    public static Component heading(String text, TextColor colour) {
        // Bold is set explicitly to true, so the heading stays bold even where an inherited style
        // would say otherwise.
        return Component.text(text, colour).decoration(TextDecoration.BOLD, true);
    }
}
