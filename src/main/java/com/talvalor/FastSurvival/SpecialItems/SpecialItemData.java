package com.talvalor.FastSurvival.SpecialItems;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The stored fields of one special item, by its data ID. Bound to the live store, getters read the
 * item's file and setters write it; built on a map, it reads and writes only that map.
 */
public class SpecialItemData {
    private static volatile SpecialItemStore live;

    public final int iId;
    private final Map<String, String> values;

    SpecialItemData(int id, Map<String, String> values) {
        this.iId = id;
        this.values = values;
    }

    public SpecialItemData(int id) {
        this(id, null);
    }

    /**
     * Opens the live store in the data folder's special-items folder. The first time, it imports
     * the server root's legacy SpecialItemData folder; it allocates nothing.
     */
    public static void openLiveStore(File dataFolder) {
        Path folder = dataFolder.toPath().toAbsolutePath().normalize();
        live = new SpecialItemStore(folder.resolve("special-items"), folder.getParent().getParent().resolve("SpecialItemData"));
    }

    private static SpecialItemStore live() {
        SpecialItemStore store = live;
        if (store == null) {
            throw new IllegalStateException("Special-item store is not open");
        }
        return store;
    }

    /** The highest N among names N.txt, or 0. */
    public static int getHighestId(List<String> fileNames) {
        int highest = 0;
        for (String name : fileNames) {
            if (name.matches("[0-9]+\\.txt")) {
                highest = Math.max(highest, Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        return highest;
    }

    public static int getNextiId() {
        return live().allocate();
    }

    public static int resolve(UUID operation, int slot, int classId, Consumer<SpecialItemData> initializer) {
        return live().resolve(operation, slot, classId, initializer);
    }

    /** Allocates a new ID and writes its initialized data. */
    static int create(Consumer<SpecialItemData> initializer) {
        SpecialItemStore store = live();
        int id = store.allocate();
        store.initialize(id, initializer);
        return id;
    }

    private String get(String key) {
        if (values != null) {
            return values.get(key);
        }
        return iId > 0 ? live().values(iId).get(key) : null;
    }

    private void set(String key, String value) {
        if (values != null) {
            values.put(key, value);
        } else {
            live().set(iId, key, value);
        }
    }

    public Boolean exists() {
        if (values != null) {
            return values.containsKey("id");
        }
        return iId > 0 && live().exists(iId);
    }

    /** The item's class ID, or 0 when none is stored. */
    public int getID() {
        String id = get("id");
        return id == null ? 0 : Integer.parseInt(id);
    }

    public void setID(int classId) {
        set("id", Integer.toString(classId));
    }

    /** The stored identity tier, or null for data written before tiers were stored. */
    public Integer getIdentityTier() {
        String tier = get("identityTier");
        return tier == null ? null : Integer.valueOf(tier);
    }

    public void setIdentityTier(int tier) {
        set("identityTier", Integer.toString(tier));
    }

    public Double getValue() {
        String value = get("value");
        return value == null ? null : Double.valueOf(value);
    }

    public void setValue(double value) {
        set("value", Double.toString(value));
    }

    public Double getMaxValue() {
        String value = get("maxvalue");
        return value == null ? null : Double.valueOf(value);
    }

    public void setMaxValue(double value) {
        set("maxvalue", Double.toString(value));
    }
}
