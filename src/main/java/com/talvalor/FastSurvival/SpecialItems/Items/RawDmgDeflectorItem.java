/*
 * Subclasses set only the class, name, tier and multiplier. The charges live in the item's
 * SpecialItemData as value (used) and maxvalue. onDamage scales each hit, uses a charge and
 * rebuilds the stack so its lore shows the new count.
 */
package com.talvalor.FastSurvival.SpecialItems.Items;

import com.talvalor.FastSurvival.SpecialItems.SpecialItem;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemData;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * A deflector: while charged, the damage its carrier takes is multiplied by getDamageMultiplier().
 * value counts the charges used; each deflected hit uses one, until value reaches maxvalue.
 */
public abstract class RawDmgDeflectorItem extends SpecialItem {
    public abstract Double getDamageMultiplier();

    @Override
    public Material getMaterial() {
        return Material.SHIELD;
    }

    @Override
    public String getDescription(SpecialItemData d) {
        Double used = d.getValue(), max = d.getMaxValue();
        // Used 3 of 7 shows 4 left; if either field is missing the count shows "?".
        String left = used == null || max == null ? "?" : Integer.toString((int) Math.max(0, max - used));
        // A multiplier of 0.7 shows as 30%.
        return "Takes " + ChatColor.GREEN + Math.round((1 - getDamageMultiplier()) * 100) + "%" + ChatColor.WHITE
                + " off each hit while charged. Charges left: " + left;
    }

    @Override
    public void initializeData(SpecialItemData d) {
        super.initializeData(d);
        d.setValue(0.0);
        // Every new deflector starts with 7 charges, none used.
        d.setMaxValue(7.0);
    }

    /**
     * Damage already cancelled by another listener uses no charge.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent evt) {
        if (!(evt.getEntity() instanceof Player p) || !hasItem(p)) {
            return;
        }
        SpecialItemData d = getData(p);
        if (d.getValue() >= d.getMaxValue()) {
            return;
        }
        evt.setDamage(evt.getDamage() * getDamageMultiplier());
        d.setValue(d.getValue() + 1);
        // Rebuilding the stack updates the "Charges left" text in its lore.
        replaceItem(p, d);
    }
}
