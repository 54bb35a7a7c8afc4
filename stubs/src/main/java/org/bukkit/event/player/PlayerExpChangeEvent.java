// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerExpChangeEvent extends PlayerEvent {
    private int amount;

    public PlayerExpChangeEvent(Player player, int amount) { super(player); this.amount = amount; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
}
