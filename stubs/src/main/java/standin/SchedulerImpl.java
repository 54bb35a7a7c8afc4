// Stand-in for Paper's server (see README): tasks that run as the server ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class SchedulerImpl implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    SchedulerImpl(StandinServer server) { this.server = server; }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // A disabled plug-in gets IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException; a null plug-in or task is not rejected up front, unlike
        // Bukkit's IllegalArgumentException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(nextId++, plugin, runnable, server.currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs every task due at this tick, in the order they were scheduled. */
    void tick(long now) {
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.due > now) continue;
            try {
                task.runnable.run();
            } catch (RuntimeException | LinkageError failure) {
                server.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " failed", failure);
            }
            // A period of zero or less makes even a timer run just once, whereas Bukkit repeats a
            // timer with period 0 every tick.
            if (task.period > 0) task.due = now + Math.max(1, task.period); else task.cancelled = true;
        }
        tasks.removeIf(task -> task.cancelled);
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period).id;
    }

    @Override public void cancelTask(int taskId) { tasks.stream().filter(task -> task.id == taskId).forEach(Task::cancel); }
    @Override public void cancelTasks(Plugin plugin) { tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel); }
}
