package com.talvalor.FastSurvival.SpecialItems;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One kind of special item. A stack of it names its data by a lore line "D" + data ID; the class
 * it belongs to is decided from that data (and, for old class-9 stacks, their name and protection).
 */
public abstract class SpecialItem implements Listener {
    public abstract int getClassID();

    public abstract String getName();

    public abstract String getDescription(SpecialItemData d);

    public abstract Material getMaterial();

    public abstract int getTier();

    /** Records the class and tier; subclasses add their own fields after calling this. */
    public void initializeData(SpecialItemData d) {
        d.setID(getClassID());
        d.setIdentityTier(getTier());
    }

    public SpecialItemData getData(int id) {
        return new SpecialItemData(id);
    }

    /** The data the stack names; its iId is -1 when the stack names none. */
    public SpecialItemData getData(ItemStack item) {
        return getData(dataId(item));
    }

    public SpecialItemData getData(Player player) {
        ItemStack carried = carried(player);
        return carried == null ? null : getData(carried);
    }

    public boolean hasItem(Player player) {
        return carried(player) != null;
    }

    /** The stack for data ID id: the material, the aqua name, the description and the data line. */
    public ItemStack recreateItemStack(int id) {
        ItemStack item = new ItemStack(getMaterial());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + getName());
        meta.setLore(List.of(ChatColor.WHITE + getDescription(getData(id)), ChatColor.DARK_GRAY + "D" + id));
        item.setItemMeta(meta);
        return item;
    }

    /** Refreshes the player's stack of this item, e.g. after its data changed. */
    public void replaceItem(Player player, SpecialItemData d) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null && dataId(contents[slot]) == d.iId && isItemStack(contents[slot])) {
                ItemStack fresh = recreateItemStack(d.iId);
                fresh.setAmount(contents[slot].getAmount());
                player.getInventory().setItem(slot, fresh);
            }
        }
    }

    /** Whether the stack is one of this item; reads only, changing neither stack nor data. */
    public Boolean isItemStack(ItemStack item) {
        if (item == null || !item.hasItemMeta() || dataId(item) < 0) {
            return false;
        }
        SpecialItemData d = getData(item);
        if (!d.exists()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        String name = meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : null;
        return SpecialItemIdentity.existingClassId(d.getID(), d.getIdentityTier(), name,
                item.getEnchantmentLevel(Enchantment.PROTECTION)) == getClassID();
    }

    private ItemStack carried(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isItemStack(item)) {
                return item;
            }
        }
        return null;
    }

    /** The ID of the lore line "D" + digits, or -1. */
    static int dataId(ItemStack item) {
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasLore()) {
            return -1;
        }
        List<String> lore = new ArrayList<>(item.getItemMeta().getLore());
        for (String line : lore) {
            String plain = ChatColor.stripColor(line);
            if (plain.matches("D[0-9]{1,9}")) {
                return Integer.parseInt(plain.substring(1));
            }
        }
        return -1;
    }
}
