// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
}
