// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
