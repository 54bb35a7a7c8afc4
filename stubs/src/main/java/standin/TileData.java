// Stand-in for Paper's server (see README): what a tile block keeps beside its block data.
package standin;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/** Persistent data, and the inventory, spawned mob or sign lines that the block's kind has. */
final class TileData {
    PdcImpl pdc = new PdcImpl();
    InventoryImpl inventory;
    EntityType spawned;
    String[] lines = {"", "", "", ""};
    /** The loot table a container rolls when it is first opened. */
    NamespacedKey lootTable;

    TileData(Material material) {
        switch (material) {
            case CHEST, TRAPPED_CHEST, BARREL -> inventory = new InventoryImpl(null, 27, material.name());
            case BREWING_STAND -> inventory = new InventoryImpl(null, 5, material.name());
            default -> { }
        }
    }

    void save(ConfigurationSection out) {
        out.set("pdc", pdc.save());
        if (inventory != null) {
            for (int slot = 0; slot < inventory.slots.length; slot++) {
                if (inventory.slots[slot] != null) out.set("items." + slot, inventory.slots[slot]);
            }
        }
        if (spawned != null) out.set("spawned", spawned.name());
        out.set("lines", List.of(lines));
        if (lootTable != null) out.set("loot-table", lootTable.toString());
    }

    static TileData load(Material material, ConfigurationSection in) {
        TileData tile = new TileData(material);
        tile.pdc = PdcImpl.load(in.getStringList("pdc"));
        ConfigurationSection items = in.getConfigurationSection("items");
        if (items != null) {
            for (String slot : items.getKeys(false)) tile.inventory.slots[Integer.parseInt(slot)] = items.getItemStack(slot);
        }
        if (in.getString("spawned") != null) tile.spawned = EntityType.valueOf(in.getString("spawned"));
        List<String> lines = in.getStringList("lines");
        for (int i = 0; i < Math.min(4, lines.size()); i++) tile.lines[i] = lines.get(i);
        tile.lootTable = NamespacedKey.fromString(in.getString("loot-table"));
        return tile;
    }
}
