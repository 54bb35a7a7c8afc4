// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();
    void setBasePotionType(PotionType type);
    @Override PotionMeta clone();
}
