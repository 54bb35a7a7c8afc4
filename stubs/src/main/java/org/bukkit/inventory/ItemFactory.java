// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.inventory;

import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A fresh, empty meta of the kind the material carries. */
    ItemMeta getItemMeta(Material material);
    Map<String, Object> serialize(ItemMeta meta);
    ItemMeta deserialize(Material material, Map<String, Object> map);
}
