// Stand-in for Paper's server (see README): block state snapshots; update() writes them back.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

final class States {
    private States() { }

    static BlockState of(BlockImpl block) {
        Material type = block.getType();
        TileData tile = block.tile();
        if (tile == null) return new Snapshot(block);
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) return new ChestState(block, tile);
        if (type == Material.BREWING_STAND) return new BrewingState(block, tile);
        // A barrel's state here is only a ContainerState, so instanceof Barrel is false, unlike
        // Paper; any other type with tile data not listed gets a bare Tile, which is no Container.
        if (type == Material.BARREL) return new ContainerState(block, tile);
        if (type == Material.SPAWNER) return new SpawnerState(block, tile);
        if (Tag.ALL_SIGNS.isTagged(type)) return new SignState(block, tile);
        return new Tile(block, tile);
    }

    static class Snapshot implements BlockState {
        final BlockImpl block;
        final BlockData data;

        Snapshot(BlockImpl block) {
            this.block = block;
            this.data = block.getBlockData();
        }

        @Override public Block getBlock() { return block; }
        @Override public Material getType() { return data.getMaterial(); }
        @Override public BlockData getBlockData() { return data.clone(); }
        @Override public Location getLocation() { return block.getLocation(); }
        @Override public World getWorld() { return block.getWorld(); }
        @Override public boolean update() { return update(false); }
        @Override public boolean update(boolean force) { return update(force, true); }

        /**
         * applyPhysics is ignored and the data is always written without physics, whereas Paper
         * applies physics when it is true.
         */
        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (block.getType() != data.getMaterial() && !force) return false;
            block.setBlockData(data, false);
            return true;
        }
    }

    static class Tile extends Snapshot implements TileState {
        final TileData live;
        final PdcImpl pdc;

        Tile(BlockImpl block, TileData live) {
            super(block);
            this.live = live;
            this.pdc = live.pdc.copy();
        }

        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

        @Override public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            TileData target = block.tile();
            if (target != null) write(target);
            return true;
        }

        void write(TileData target) { target.pdc.replaceWith(pdc); }
    }

    /** getInventory() is the block's live inventory; getSnapshotInventory() a copy that update() writes back. */
    static class ContainerState extends Tile implements Container {
        private final InventoryImpl snapshot;

        ContainerState(BlockImpl block, TileData live) {
            super(block, live);
            snapshot = new InventoryImpl(this, live.inventory.slots.length, live.inventory.title);
            for (int slot = 0; slot < snapshot.slots.length; slot++) {
                if (live.inventory.slots[slot] != null) snapshot.slots[slot] = live.inventory.slots[slot].clone();
            }
        }

        @Override public Inventory getInventory() { return live.inventory; }
        @Override public Inventory getSnapshotInventory() { return snapshot; }

        @Override void write(TileData target) {
            super.write(target);
            if (target.inventory == null || target.inventory.slots.length != snapshot.slots.length) return;
            for (int slot = 0; slot < snapshot.slots.length; slot++) {
                target.inventory.slots[slot] = snapshot.slots[slot] == null ? null : snapshot.slots[slot].clone();
            }
        }
    }

    /**
     * getInventory() gives only this block's own inventory, even for a chest joined to another,
     * where Paper's Chest gives the double chest's inventory.
     */
    static final class ChestState extends ContainerState implements Chest {
        ChestState(BlockImpl block, TileData live) { super(block, live); }
    }

    static final class BrewingState extends ContainerState implements BrewingStand {
        BrewingState(BlockImpl block, TileData live) { super(block, live); }
    }

    static final class SpawnerState extends Tile implements CreatureSpawner {
        private EntityType spawned;

        SpawnerState(BlockImpl block, TileData live) {
            super(block, live);
            spawned = live.spawned;
        }

        @Override public EntityType getSpawnedType() { return spawned; }
        @Override public void setSpawnedType(EntityType type) { spawned = type; }

        @Override void write(TileData target) {
            super.write(target);
            target.spawned = spawned;
        }
    }

    static final class SignState extends Tile implements Sign {
        private final String[] lines;

        SignState(BlockImpl block, TileData live) {
            super(block, live);
            lines = live.lines.clone();
        }

        @Override public String getLine(int index) { return lines[index]; }
        @Override public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }

        /**
         * The side is ignored: front and back read and write the same four lines, unlike Paper,
         * where each side holds its own text.
         */
        @Override public SignSide getSide(Side side) {
            return new SignSide() {
                @Override public Component line(int index) {
                    return LegacyComponentSerializer.legacySection().deserialize(lines[index]);
                }

                @Override public void line(int index, Component line) { lines[index] = Items.legacy(line); }
            };
        }

        @Override void write(TileData target) {
            super.write(target);
            target.lines = lines.clone();
        }
    }
}
