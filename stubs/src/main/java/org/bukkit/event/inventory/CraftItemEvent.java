// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Recipe;

/** A player takes the result of a recipe from a crafting grid. */
public class CraftItemEvent extends Event implements Cancellable {
    private final Recipe recipe;
    private final HumanEntity who;
    private boolean cancelled;

    public CraftItemEvent(Recipe recipe, HumanEntity who) {
        this.recipe = recipe;
        this.who = who;
    }

    public Recipe getRecipe() { return recipe; }
    public HumanEntity getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
