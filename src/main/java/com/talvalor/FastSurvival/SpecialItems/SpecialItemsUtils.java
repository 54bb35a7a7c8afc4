package com.talvalor.FastSurvival.SpecialItems;

import com.talvalor.FastSurvival.SpecialItems.Items.LowEndDamageDeflectorItem;
import com.talvalor.FastSurvival.SpecialItems.Items.PoweredDamageDeflectorItem;
import com.talvalor.FastSurvival.SpecialItems.Items.TrialChamberLuckItem;

import java.util.List;
import java.util.Random;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** The special items the plug-in has, their catalogue for loot, and new stacks of them. */
public final class SpecialItemsUtils {
    private static final List<SpecialItem> ITEMS = List.of(new LowEndDamageDeflectorItem(),
            new PoweredDamageDeflectorItem(), new TrialChamberLuckItem());
    private static final Random RANDOM = new Random();

    private SpecialItemsUtils() {
    }

    /** Each item listens for the events it acts on. */
    public static void registerItems(JavaPlugin plugin) {
        for (SpecialItem item : ITEMS) {
            plugin.getServer().getPluginManager().registerEvents(item, plugin);
        }
    }

    public static SpecialItemSelection.Catalogue getCatalogue() {
        return new SpecialItemSelection.Catalogue(ITEMS.stream()
                .map(item -> new SpecialItemSelection.RegisteredSpecialItem(item.getClassID(), item.getTier())).toList());
    }

    /** The item of that class, or null. */
    public static SpecialItem byClassId(int classId) {
        return ITEMS.stream().filter(item -> item.getClassID() == classId).findFirst().orElse(null);
    }

    /** A new stack of an item picked for the tier, with freshly allocated data. */
    public static ItemStack getRandomSpecialItem(int maxTier) {
        SpecialItem item = byClassId(SpecialItemSelection.select(getCatalogue(), maxTier, RANDOM).classId());
        return item.recreateItemStack(SpecialItemData.create(item::initializeData));
    }
}
