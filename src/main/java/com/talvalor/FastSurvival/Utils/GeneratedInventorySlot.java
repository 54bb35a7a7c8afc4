package com.talvalor.FastSurvival.Utils;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Complete payload for one originally occupied slot in a deferred generated container.
 */
public sealed interface GeneratedInventorySlot
    permits GeneratedInventorySlot.DirectItem, GeneratedInventorySlot.DeferredSpecialItem {
    /** Zero-based inventory index. */
    int slot();

    /**
     * A non-air direct item.
     */
    record DirectItem(int slot, ItemStack item) implements GeneratedInventorySlot {
        public DirectItem {
            if (slot < 0) {
                throw new IllegalArgumentException("slot must be non-negative");
            }
            // The stack is cloned on entry, and item() returns another clone, so neither the
            // caller's stack nor a returned copy can change the record.
            item = Objects.requireNonNull(item, "item").clone();
            Material type = item.getType();
            // All air variants are rejected, so a direct item always puts something into the slot.
            if (type == Material.AIR || type == Material.CAVE_AIR
                || type == Material.VOID_AIR || type == Material.LEGACY_AIR) {
                throw new IllegalArgumentException("item must not be air");
            }
        }

        /** Returns a defensive clone so post-construction caller mutation cannot alter the payload. */
        @Override
        public ItemStack item() {
            return item.clone();
        }
    }

    /**
     * Placeholder for a special item identified by class id and tier.
     */
    record DeferredSpecialItem(int slot, int specialItemClassId, int tier)
        implements GeneratedInventorySlot {
        public DeferredSpecialItem {
            if (slot < 0) {
                throw new IllegalArgumentException("slot must be non-negative");
            }
            // Class IDs must be positive, and tiers run from 1 to 3 inclusive.
            if (specialItemClassId <= 0) {
                throw new IllegalArgumentException("specialItemClassId must be positive");
            }
            if (tier < 1 || tier > 3) {
                throw new IllegalArgumentException("tier must be between 1 and 3");
            }
        }
    }
}
