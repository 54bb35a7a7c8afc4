/*
 * Plans the final slot layout for a generated container of fixed size, or rejects the whole
 * payload when it does not fit. pack first validates the slots and counts the total slots needed:
 * one per assignment, plus one for each extra full stack a direct item overflows into. It throws
 * before placing anything if that count exceeds capacity. It then walks the assignments in
 * original-slot order. Each item's first part stays in its own slot, and overflow parts take the
 * lowest slots that are neither originally occupied nor already claimed. The result is ordered by
 * target slot, and each part is a clone of the source item.
 */
package com.talvalor.FastSurvival.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.bukkit.inventory.ItemStack;

/**
 * Pure fail-closed inventory planner for deferred generated containers.
 *
 * <p>Each stack keeps its original slot; overflow beyond the stack limit is split into free slots.
 * The whole payload is rejected when the split result would need more slots than the capacity.</p>
 */
public final class GeneratedInventoryPacking {
    private GeneratedInventoryPacking() {
    }

    /**
     * Returns exact packed assignments for a fixed-size inventory.
     * Deferred-special items still participate in capacity planning but are not materialized here.
     */
    public static List<GeneratedInventorySlot> pack(
        List<GeneratedInventorySlot> assignments,
        int inventorySize
    ) {
        Objects.requireNonNull(assignments, "assignments");
        // Capacity is limited to 1 through 54 slots.
        if (inventorySize < 1 || inventorySize > 54) {
            throw new IllegalArgumentException("Unsupported inventory capacity");
        }

        SortedMap<Integer, GeneratedInventorySlot> byOriginalSlot = new TreeMap<>();
        Map<Integer, ItemStack> directItemsBySlot = new HashMap<>();
        Map<Integer, Integer> maxStackBySlot = new HashMap<>();
        // Every originally occupied slot is marked here first, so overflow never lands on a slot
        // that another assignment owns.
        boolean[] reservedSlots = new boolean[inventorySize];
        // long keeps the running slot count from overflowing int on very large stack amounts.
        long requiredSlots = assignments.size();
        for (GeneratedInventorySlot assignment : assignments) {
            Objects.requireNonNull(assignment, "assignment");
            int slot = assignment.slot();
            // putIfAbsent both records the assignment and detects a duplicate slot in one step.
            if (slot < 0 || slot >= inventorySize || byOriginalSlot.putIfAbsent(slot, assignment) != null) {
                throw new IllegalArgumentException("Invalid or duplicate original slot " + slot);
            }
            reservedSlots[slot] = true;
            if (assignment instanceof GeneratedInventorySlot.DirectItem direct) {
                ItemStack item = direct.item();
                int amount = item.getAmount();
                // The stack limit is capped at 64 even if the item reports a larger maximum.
                int maxStackSize = Math.min(item.getMaxStackSize(), 64);
                if (amount < 1 || maxStackSize < 1) {
                    throw new IllegalArgumentException("Invalid stack amount or maximum at slot " + slot);
                }
                // Extra slots needed = (amount - 1) / max, e.g. 100 items at max 64 need (99)/64 =
                // 1 extra slot, and 64 items need 0.
                requiredSlots += ((long) amount - 1L) / maxStackSize;
                directItemsBySlot.put(slot, item);
                maxStackBySlot.put(slot, maxStackSize);
            }
        }
        // Checking before any placement means no partial layout is ever returned.
        if (requiredSlots > inventorySize) {
            throw new IllegalArgumentException("Whole generated inventory rejected: " + requiredSlots
                + " slots required, capacity " + inventorySize);
        }

        SortedMap<Integer, GeneratedInventorySlot> packedByTargetSlot = new TreeMap<>();
        int nextFreeSlot = 0;
        // TreeMap values come in ascending original slot, so lower slots' overflow claims free
        // slots first.
        for (GeneratedInventorySlot assignment : byOriginalSlot.values()) {
            // Deferred special items keep their original slot unchanged.
            if (assignment instanceof GeneratedInventorySlot.DeferredSpecialItem) {
                packedByTargetSlot.put(assignment.slot(), assignment);
                continue;
            }

            ItemStack item = directItemsBySlot.get(assignment.slot());
            int maxStackSize = maxStackBySlot.get(assignment.slot());
            int remaining = item.getAmount();
            packedByTargetSlot.put(assignment.slot(), part(assignment.slot(), item, Math.min(remaining, maxStackSize)));
            remaining -= Math.min(remaining, maxStackSize);
            while (remaining > 0) {
                // This cannot run past the array because the capacity check counted every overflow
                // part, e.g. size 3 with slot 0 holding 100 (max 64) and slot 2 occupied needs 3
                // slots, and the overflow takes slot 1.
                while (reservedSlots[nextFreeSlot]) {
                    nextFreeSlot++;
                }
                reservedSlots[nextFreeSlot] = true;
                int amount = Math.min(remaining, maxStackSize);
                packedByTargetSlot.put(nextFreeSlot, part(nextFreeSlot, item, amount));
                remaining -= amount;
            }
        }
        return List.copyOf(packedByTargetSlot.values());
    }

    private static GeneratedInventorySlot.DirectItem part(int slot, ItemStack source, int amount) {
        // Each part is a clone, so setting its amount leaves the source stack unchanged.
        ItemStack copy = source.clone();
        copy.setAmount(amount);
        return new GeneratedInventorySlot.DirectItem(slot, copy);
    }
}
