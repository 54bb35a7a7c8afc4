// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace face;
    private boolean cancelled;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace face) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.face = face;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    /** The stand-in fires one event, for the main hand. */
    public EquipmentSlot getHand() { return EquipmentSlot.HAND; }
    public Block getClickedBlock() { return clickedBlock; }
    public BlockFace getBlockFace() { return face; }
    /**
     * A plain flag here; in Bukkit, cancelling denies both the clicked-block use and the item use,
     * and isCancelled reads the block result.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
