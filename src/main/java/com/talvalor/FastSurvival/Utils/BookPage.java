package com.talvalor.FastSurvival.Utils;

import com.talvalor.FastSurvival.FastSurvival;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Assembles in-game book pages and warns about oversized ones.
 */
public final class BookPage {
    /** Pages longer than this many characters render truncated. */
    public static final int CHARACTER_LIMIT = 1024;

    private BookPage() {
    }

    /**
     * Concatenates page components, warning when the plain-text payload exceeds the limit.
     */
    public static Component of(Component... runs) {
        // Only the plain text counts toward the limit, so colour and style do not add to the
        // length.
        Component page = Component.textOfChildren(runs);
        String plainText = PlainTextComponentSerializer.plainText().serialize(page);
        if (plainText.length() > CHARACTER_LIMIT) {
            // The preview is capped at 40 characters and newlines are flattened, so the warning
            // stays on one log line.
            String preview = plainText.substring(0, Math.min(40, plainText.length())).replace('\n', ' ');
            FastSurvival.getPlugin().getLogger().warning(
                    "Book page \"" + preview + "...\" is " + plainText.length()
                            + " characters, over the " + CHARACTER_LIMIT
                            + "-character limit, and will render truncated.");
        }
        // An oversized page is still returned whole; the only effect is the warning.
        return page;
    }
}
