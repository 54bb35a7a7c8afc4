/*
 * Converts generated-block-state payloads to and from a Bukkit configuration section, and throws
 * IllegalArgumentException on any shape it cannot handle. write records the payload type name
 * first. It then stores either an "items" section keyed by slot index or an entity-type string.
 * read uses that type to choose a branch, rebuilds the slots, and validates every value. The
 * nested section tagged with KIND_KEY is how read tells a deferred special item apart from a
 * serialized ItemStack, so both methods must use the same key constants.
 */
package com.talvalor.FastSurvival.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/**
 * Small defensive codec from Bukkit configuration sections to generation-state DTOs.
 */
public final class GeneratedBlockStatePayloadCodec {
    public static final String KIND_KEY = "kind";
    public static final String CLASS_ID_KEY = "class-id";
    public static final String TIER_KEY = "tier";
    /**
     * Marker stored under KIND_KEY. read turns any other marker value into an error rather than
     * reading the section as an item.
     */
    public static final String KIND_DEFERRED_SPECIAL_ITEM = "deferred-special-item";

    private GeneratedBlockStatePayloadCodec() {
    }

    /** Writes {@code payload} into {@code entry}. */
    public static void write(ConfigurationSection entry, GeneratedBlockStateQueue.Payload payload) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(payload, "payload");
        // read parses this with PayloadType.valueOf, so the stored text must be the exact enum
        // constant name.
        entry.set("payload-type", payload.type().name());
        if (payload instanceof GeneratedBlockStateQueue.InventoryPayload inventory) {
            ConfigurationSection items = entry.createSection("items");
            for (GeneratedInventorySlot slot : inventory.items()) {
                // Slot indices become section keys such as "0" or "26", and read parses them back
                // with Integer.parseInt.
                String key = Integer.toString(slot.slot());
                if (slot instanceof GeneratedInventorySlot.DirectItem direct) {
                    items.set(key, direct.item());
                } else if (slot instanceof GeneratedInventorySlot.DeferredSpecialItem deferred) {
                    // Deferred items become a nested section rather than a plain value, and read
                    // detects them with isConfigurationSection plus contains(KIND_KEY).
                    ConfigurationSection special = items.createSection(key);
                    special.set(KIND_KEY, KIND_DEFERRED_SPECIAL_ITEM);
                    special.set(CLASS_ID_KEY, deferred.specialItemClassId());
                    special.set(TIER_KEY, deferred.tier());
                } else {
                    // The entry already holds payload-type and a partly filled items section when
                    // this throws.
                    throw new IllegalArgumentException("Unsupported slot type: " + slot.getClass().getName());
                }
            }
        } else if (payload instanceof GeneratedBlockStateQueue.SpawnerPayload spawner) {
            // The entity type is kept as its string name, and read checks it against EntityType
            // before accepting it.
            entry.set("entity-type", spawner.entityType());
        } else {
            throw new IllegalArgumentException("Unsupported payload type: " + payload.getClass().getName());
        }
    }

    /** Reconstructs a payload, rejecting missing values and unknown slot kinds. */
    public static GeneratedBlockStateQueue.Payload read(ConfigurationSection entry) {
        Objects.requireNonNull(entry, "entry");
        String rawPayloadType = requiredString(entry, "payload-type");
        GeneratedBlockStateQueue.PayloadType type =
            GeneratedBlockStateQueue.PayloadType.valueOf(rawPayloadType);
        if (type == GeneratedBlockStateQueue.PayloadType.SPAWNER) {
            String entityType = requiredString(entry, "entity-type");
            // This call only validates the name and its result is discarded; the payload keeps the
            // raw string.
            EntityType.valueOf(entityType);
            return new GeneratedBlockStateQueue.SpawnerPayload(entityType);
        }
        // Any payload type other than SPAWNER is read as an inventory payload.
        ConfigurationSection items = entry.getConfigurationSection("items");
        if (items == null || items.getKeys(false).isEmpty()) {
            throw new IllegalArgumentException("Inventory payload has no items");
        }
        List<GeneratedInventorySlot> slots = new ArrayList<>();
        // getKeys(false) returns only direct children, so each key is one slot.
        for (String key : items.getKeys(false)) {
            int slot;
            try {
                slot = Integer.parseInt(key);
            } catch (NumberFormatException failure) {
                throw new IllegalArgumentException("Invalid slot index: " + key, failure);
            }
            // A nested section without KIND_KEY is not rejected here; it falls through to the
            // plain ItemStack read below.
            if (items.isConfigurationSection(key)) {
                ConfigurationSection special = items.getConfigurationSection(key);
                if (special != null && special.contains(KIND_KEY)) {
                    String kind = special.getString(KIND_KEY);
                    if (KIND_DEFERRED_SPECIAL_ITEM.equals(kind)) {
                        int classId = requiredInt(special, CLASS_ID_KEY);
                        int tier = requiredInt(special, TIER_KEY);
                        slots.add(new GeneratedInventorySlot.DeferredSpecialItem(slot, classId, tier));
                        continue;
                    }
                    throw new IllegalArgumentException("Unknown slot item kind: " + kind);
                }
            }
            ItemStack item = items.getItemStack(key);
            // A key whose value is not an ItemStack, or whose item is air, rejects the whole
            // payload.
            if (item == null || item.getType().isAir()) {
                throw new IllegalArgumentException("Missing item for slot " + slot);
            }
            slots.add(new GeneratedInventorySlot.DirectItem(slot, item));
        }
        // Slots are returned in ascending index order whatever order the keys came in, e.g. keys
        // "10", "2" yield slots 2 then 10.
        slots.sort(Comparator.comparingInt(GeneratedInventorySlot::slot));
        return new GeneratedBlockStateQueue.InventoryPayload(type, slots);
    }

    private static String requiredString(ConfigurationSection section, String key) {
        String value = section.getString(key);
        // A blank string counts as missing.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required value " + key);
        }
        return value;
    }

    private static int requiredInt(ConfigurationSection section, String key) {
        // The isInt check stops getInt from silently returning its default of 0 for an absent or
        // non-integer value.
        if (!section.isInt(key)) {
            throw new IllegalArgumentException("Missing or invalid integer " + key);
        }
        return section.getInt(key);
    }
}
