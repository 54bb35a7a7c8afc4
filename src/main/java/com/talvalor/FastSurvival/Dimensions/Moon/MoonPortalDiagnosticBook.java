/*
 * Builds and delivers a written-book report explaining why a moon portal failed to power up, using
 * a MoonPortalReading and the energy it needed. giveOrUpdate first builds the book meta through
 * writeReport. It then scans the player's inventory for a book carrying the plugin's diagnostic
 * data flag and rewrites that book in place; if none is found, it creates a new book and hands it
 * over. writeReport sets the same flag that isDiagnostic checks, so later reports overwrite an
 * earlier tagged book instead of adding another copy.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Utils.BookPage;
import com.talvalor.FastSurvival.Utils.ParchmentPalette;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;

import static com.talvalor.FastSurvival.Utils.ParchmentPalette.heading;
import static com.talvalor.FastSurvival.Utils.ParchmentPalette.ink;
import static com.talvalor.FastSurvival.Utils.ParchmentPalette.tinted;

public final class MoonPortalDiagnosticBook {
    private static final NamespacedKey DIAGNOSTIC_KEY =
            new NamespacedKey(FastSurvival.getPlugin(), "moon_portal_diagnostic");

    private MoonPortalDiagnosticBook() {
    }

    /**
     * Returns true only when a new book was created and handed out, whether added to the inventory
     * or dropped; returns false when an existing tagged book was rewritten.
     */
    public static boolean giveOrUpdate(Player player, MoonPortalReading reading, double required) {
        BookMeta meta = writeReport(reading, required);
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack existing = inventory.getItem(slot);
            // Slots are scanned from zero upward, so the first tagged book found is updated and
            // any later tagged books are left unchanged.
            if (isDiagnostic(existing)) {
                existing.setItemMeta(meta);
                inventory.setItem(slot, existing);
                return false;
            }
        }
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        book.setItemMeta(meta);
        // firstEmpty returns -1 when no slot is free, and the book is then dropped at the player's
        // location rather than given to addItem. In Bukkit, addItem returns any items it cannot
        // place instead of dropping them.
        if (inventory.firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), book);
        } else {
            inventory.addItem(book);
        }
        return true;
    }

    /**
     * Only the presence of the byte flag under the diagnostic key counts, not its value; a null
     * stack, any other material, or a book without meta is rejected before the container is read.
     */
    private static boolean isDiagnostic(ItemStack item) {
        return item != null
                && item.getType() == Material.WRITTEN_BOOK
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(DIAGNOSTIC_KEY, PersistentDataType.BYTE);
    }

    /**
     * An incomplete frame produces one page listing the missing parts. A complete but undercharged
     * frame produces two pages: the charge summary and a per-source breakdown. Both cases then add
     * the same two pages on measuring range and block values.
     */
    private static BookMeta writeReport(MoonPortalReading reading, double required) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        meta.title(Component.text("Portal Diagnostic", NamedTextColor.AQUA));
        meta.author(Component.text("Teleporter"));
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        // This flag lets giveOrUpdate find the book again on the next reading.
        meta.getPersistentDataContainer().set(DIAGNOSTIC_KEY, PersistentDataType.BYTE, (byte) 1);

        // For example, energy 540 with 900 required gives 540 / 900 * 100 = 60, shown as "60%".
        long percent = Math.round(reading.energy() / required * 100);
        // Both branches use the same "POWER-UP FAILED" heading; only the body differs depending on
        // whether the minimum parts are present.
        if (!reading.meetsMinimumParts()) {
            meta.addPages(
                    BookPage.of(
                            heading("POWER-UP\nFAILED\n\n", ParchmentPalette.CRIMSON),
                            ink("The frame is incomplete. Below the minimum it carries no charge at all, whatever else is added.\n\n"),
                            Component.text("Still needed:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
                            ink(bulletList(reading.missingParts()))
                    )
            );
        } else {
            // Each contribution becomes one bullet, largest energy first, such as "• Iron block
            // x10  +380". Each figure is rounded separately, so the listed values can differ by a
            // point or two from the rounded total on the next page.
            StringBuilder breakdown = new StringBuilder();
            for (MoonPortalReading.Contribution part : reading.largestContributionsFirst()) {
                breakdown.append("• ").append(part.label())
                        .append(" x").append(part.count())
                        .append("  +").append(Math.round(part.energy()))
                        .append('\n');
            }
            meta.addPages(
                    BookPage.of(
                            heading("POWER-UP\nFAILED\n\n", ParchmentPalette.CRIMSON),
                            ink("Charge "),
                            tinted(percent + "%\n", ParchmentPalette.AMBER),
                            ink(Math.round(reading.energy()) + " of " + Math.round(required) + " needed.\n\n"),
                            Component.text("Best addition:\n", ParchmentPalette.INK).decoration(TextDecoration.BOLD, true),
                            tinted(reading.bestNextAddition(), ParchmentPalette.FOREST)
                    ),
                    BookPage.of(
                            heading("Energy\nBreakdown\n\n", ParchmentPalette.INDIGO),
                            ink(breakdown.toString()),
                            ink("\nTotal "),
                            tinted(String.valueOf(Math.round(reading.energy())), ParchmentPalette.AMBER)
                    )
            );
        }

        // The 5-around and 6-above-or-below figures are literal text here. They match the box in
        // MoonPortalSurveyBoundary but are not read from it, so a change to the survey range must
        // be made in both places.
        meta.addPages(
                BookPage.of(
                        heading("Where It\nMeasures\n\n", ParchmentPalette.INDIGO),
                        ink("The teleporter reads every block within "),
                        tinted("5 blocks around", ParchmentPalette.AMBER),
                        ink(" and "),
                        tinted("6 above or below", ParchmentPalette.AMBER),
                        ink(" the stone button.\n\nAnything further out contributes nothing, however much of it there is.")
                )
        );
        // These values are fixed strings and are not computed from the reading, so they must be
        // edited by hand if the energy rules change.
        meta.addPages(
                BookPage.of(
                        heading("Block Values\n\n", ParchmentPalette.INDIGO),
                        ink("• Diamond block  +225 first, +168 next, +150 after\n"
                                + "• Gold block  +100, first only\n"
                                + "• Coal block  +12 each, +45 first\n"
                                + "• Redstone lamp  +50, first only\n"
                                + "• Iron block  +38 each\n"
                                + "• Nether fence  +60 first, +5 each\n"
                                + "• Iron bars  +5 each, 40 minimum\n"),
                        tinted("\nMore is never worse.", ParchmentPalette.MUTED)
                )
        );

        return meta;
    }

    /**
     * Each entry becomes a bullet line ending in a newline; an empty list gives an empty string.
     */
    private static String bulletList(List<String> entries) {
        StringBuilder builder = new StringBuilder();
        for (String entry : entries) {
            builder.append("• ").append(entry).append('\n');
        }
        return builder.toString();
    }
}
