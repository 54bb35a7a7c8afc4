// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    int getEnchantLevel(Enchantment enchantment);
    boolean removeEnchant(Enchantment enchantment);
    ItemMeta clone();
}
