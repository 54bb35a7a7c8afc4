/*
 * Static helpers for the Moon dimension: they sort worlds into Moon and Earth, and they build the
 * Moon's custom items and the guide's crafting recipe. IsMoon decides by the world's generator and
 * IsEarth builds on it, so a world counts as the Moon only when MoonChunkGenerator generates it.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Dimensions.Sky.SkyUtils;
import com.talvalor.FastSurvival.FastSurvival;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Which worlds are the Moon and the Earth, and the Moon's items. */
public final class MoonUtils {
    /**
     * No instances; every member is static.
     */
    private MoonUtils() {
    }

    public static boolean IsMoon(World world) {
        // A Moon world is recognised by its generator's class, not by its name or environment, so
        // it must be created with MoonChunkGenerator.
        return world.getGenerator() instanceof MoonChunkGenerator;
    }

    /** A normal world that is neither the Moon nor the Sky. */
    public static boolean IsEarth(World world) {
        return world.getEnvironment() == World.Environment.NORMAL && !IsMoon(world) && !SkyUtils.IsSky(world);
    }

    public static Material getMoonSurfaceMaterial() {
        return Material.WHITE_CONCRETE_POWDER;
    }

    /** The guide's recipe, shapeless: 4 iron ingots, 4 books and an ender pearl. */
    public static void registerGuideRecipe() {
        // The recipe's result is a guide built here once, at registration. The 4 + 4 + 1
        // ingredients fill all nine slots of a crafting table grid.
        Bukkit.addRecipe(new ShapelessRecipe(FastSurvival.getKey("moon_portal_guide"), getMoonPortalGuide())
                .addIngredient(4, Material.IRON_INGOT).addIngredient(4, Material.BOOK).addIngredient(Material.ENDER_PEARL));
    }

    public static ItemStack getSpaceGlass() {
        ItemStack glass = new ItemStack(Material.GLASS);
        ItemMeta meta = glass.getItemMeta();
        // Plain glass, told apart from ordinary glass only by its aqua display name.
        meta.setDisplayName(ChatColor.AQUA + "Space Glass");
        glass.setItemMeta(meta);
        return glass;
    }

    /** How to build the portal, from the parts MoonPortalReading requires and the values the diagnostic book lists. */
    public static ItemStack getMoonPortalGuide() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        // The cast holds because the meta of a written book is a BookMeta.
        BookMeta meta = (BookMeta) book.getItemMeta();
        meta.setTitle("Moon Portal Guide");
        meta.setAuthor("FastSurvival");
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + "Moon Portal Construction Guide");
        // The part counts come from MoonPortalReading's constants and follow them. The 940 energy,
        // the size of the survey box and the per-block values are literal text that must be kept
        // in step with TeleporterListener by hand.
        meta.setPages(List.of(
                ChatColor.DARK_PURPLE + "Moon Portal\n\n" + ChatColor.BLACK + "A portal is a frame around a "
                        + "stone button. Press the button: with enough energy, you and the portal go to the Moon; "
                        + "from the Moon, back to Earth.",
                ChatColor.DARK_PURPLE + "The frame\n\n" + ChatColor.BLACK + "Within 5 blocks around and 6 above "
                        + "or below the button it needs at least:\n\n" + MoonPortalReading.REQUIRED_IRON_BLOCKS
                        + " iron blocks\n" + MoonPortalReading.REQUIRED_IRON_BARS + " iron bars\n"
                        + MoonPortalReading.REQUIRED_WOODEN_BUTTONS + " wooden buttons",
                ChatColor.DARK_PURPLE + "Energy\n\n" + ChatColor.BLACK + "It needs 940 energy:\n\n"
                        + "Diamond block +225, +168, +150 after\nGold block +100, first only\n"
                        + "Coal block +45 first, +12 each\nRedstone lamp +50, first only\nIron block +38 each\n"
                        + "Nether fence +60 first, +5 each\nIron bars +5 each",
                ChatColor.DARK_PURPLE + "Not ready?\n\n" + ChatColor.BLACK + "A button pressed short of energy "
                        + "gives you a diagnostic book with what is missing, and its status signs show the reading."));
        // getItemMeta hands out a copy, so none of the edits above reach the book until this call.
        book.setItemMeta(meta);
        return book;
    }
}
