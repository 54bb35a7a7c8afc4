// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** Items spread over slots of an open view by dragging. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, HumanEntity who) {
        this.view = view;
        this.who = who;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
