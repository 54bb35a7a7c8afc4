// Stand-in for Paper's server (see README): inventories as slot arrays.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class InventoryImpl implements Inventory {
    final ItemStack[] slots;
    final String title;
    private final InventoryHolder holder;

    InventoryImpl(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** The slots addItem and removeItem use: all of them, or a player's 36 storage slots. */
    int storageSize() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int index) { return slots[index]; }

    /**
     * Keeps the given stack itself, so later changes to it show in the slot; Bukkit stores a copy
     * instead.
     */
    @Override public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int left = item.getAmount(), max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(left, max));
                    slots[slot] = placed;
                    left -= placed.getAmount();
                }
            }
            if (left > 0) {
                item.setAmount(left);
                leftover.put(i, item);
            }
        }
        return leftover;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> missing = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(items[i])) {
                    int taken = Math.min(left, there.getAmount());
                    there.setAmount(there.getAmount() - taken);
                    if (there.getAmount() == 0) slots[slot] = null;
                    left -= taken;
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                missing.put(i, rest);
            }
        }
        return missing;
    }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override public void setContents(ItemStack[] items) {
        Arrays.fill(slots, null);
        for (int i = 0; i < Math.min(items.length, slots.length); i++) setItem(i, items[i]);
    }

    @Override public boolean contains(Material material) { return contains(material, 1); }

    @Override public boolean contains(Material material, int amount) {
        int found = 0;
        for (ItemStack item : slots) if (item != null && item.getType() == material) found += item.getAmount();
        return found >= amount;
    }

    @Override public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) if (slots[slot] == null) return slot;
        return -1;
    }

    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(slots.clone()).iterator(); }
}
