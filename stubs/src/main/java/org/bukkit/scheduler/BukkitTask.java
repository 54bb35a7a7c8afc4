// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
