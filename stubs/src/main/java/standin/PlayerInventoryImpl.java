// Stand-in for Paper's server (see README): a player's 36 storage slots, 4 armour slots and off hand.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {
    private int held;

    PlayerInventoryImpl(HumanEntity owner) { super(owner, 41, "Inventory"); }

    @Override int storageSize() { return 36; }
    @Override public ItemStack getItemInMainHand() { return slots[held] == null ? new ItemStack(Material.AIR) : slots[held]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    /**
     * Every slot except HAND goes to the off hand here, armour slots included, unlike Paper.
     */
    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slot == EquipmentSlot.HAND ? held : 40, item); }
    @Override public int getHeldItemSlot() { return held; }

    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot must be 0-8");
        held = slot;
    }
}
