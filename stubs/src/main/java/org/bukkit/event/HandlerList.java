// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() { }

    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregisterEvents(listener); }
}
