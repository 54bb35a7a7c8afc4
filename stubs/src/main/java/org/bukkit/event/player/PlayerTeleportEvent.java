// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit's, this extends PlayerEvent rather than PlayerMoveEvent and carries no teleport
 * cause.
 */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location from, to;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
