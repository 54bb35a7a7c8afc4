package com.talvalor.FastSurvival.Bows;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** The special bows as items, and their recipes: a bow and one ingredient that fits the effect. */
public final class BowRecipeGenerator {
    private static final Map<BowUtils.BowType, Material> INGREDIENTS = Map.ofEntries(
            Map.entry(BowUtils.BowType.ENDER, Material.ENDER_PEARL),
            Map.entry(BowUtils.BowType.MAGNETIC, Material.IRON_INGOT),
            Map.entry(BowUtils.BowType.EXPLOSIVE, Material.TNT),
            Map.entry(BowUtils.BowType.TORCH, Material.TORCH),
            Map.entry(BowUtils.BowType.BOUNCY, Material.SLIME_BLOCK),
            Map.entry(BowUtils.BowType.ICY, Material.ICE),
            Map.entry(BowUtils.BowType.WATER, Material.WATER_BUCKET),
            Map.entry(BowUtils.BowType.WITHER, Material.WITHER_ROSE),
            Map.entry(BowUtils.BowType.MULTI, Material.ARROW),
            Map.entry(BowUtils.BowType.ELECTRIC, Material.LIGHTNING_ROD),
            Map.entry(BowUtils.BowType.SKY_EXPLOSIVE, Material.FIREWORK_ROCKET),
            Map.entry(BowUtils.BowType.SKY_JET, Material.SNOW_BLOCK));

    private BowRecipeGenerator() {
    }

    /** A bow named and described by its catalogue entry, marked with its type. */
    public static ItemStack getBow(BowUtils.BowType type) {
        BowDefinition definition = BowCatalog.definitionFor(type);
        ItemStack bow = new ItemStack(Material.BOW);
        ItemMeta meta = bow.getItemMeta();
        meta.setDisplayName(definition.displayName());
        meta.setLore(List.of(definition.effectLore()));
        meta.getPersistentDataContainer().set(BowUtils.typeKey(), PersistentDataType.STRING, type.name());
        bow.setItemMeta(meta);
        return bow;
    }

    /** A bow of a random type; false leaves out the electric bow. */
    public static ItemStack getRandomBow(boolean includeElectric) {
        List<BowUtils.BowType> types = List.of(BowUtils.BowType.values()).stream()
                .filter(type -> includeElectric || type != BowUtils.BowType.ELECTRIC).toList();
        return getBow(types.get(ThreadLocalRandom.current().nextInt(types.size())));
    }

    /** One shapeless recipe per bow, keyed by its recipe-key stem plus "bow". */
    public static void registerRecipes() {
        for (BowDefinition definition : BowCatalog.definitions()) {
            Bukkit.addRecipe(new ShapelessRecipe(new NamespacedKey(FastSurvival.getPlugin(), definition.recipeKey() + "bow"),
                    getBow(definition.type())).addIngredient(Material.BOW).addIngredient(INGREDIENTS.get(definition.type())));
        }
    }
}
