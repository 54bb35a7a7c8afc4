// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityRemoveEvent extends EntityEvent {
    public enum Cause { DEATH, DESPAWN, DISCARD, EXPLODE, HIT, PLUGIN, UNLOAD }

    private final Cause cause;

    public EntityRemoveEvent(Entity entity, Cause cause) { super(entity); this.cause = cause; }

    public Cause getCause() { return cause; }
}
