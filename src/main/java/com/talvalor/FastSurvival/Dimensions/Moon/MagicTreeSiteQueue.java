/*
 * Collects magic tree sites whose captured snapshots are complete and resolves them, at most one
 * per server tick, into an activation and block slices for the generation queues. The materializer
 * reaches this class through the CaptureSink calls; when the journal reports a site READY after a
 * capture, its world and instance key is queued once, with the offered set stopping duplicates.
 * initialize must run on the main thread before captureSink can be used: it replays sites already
 * READY in the journal and starts a one-tick timer. Each tick polls one key, re-reads the journal,
 * and then rejects the site, submits it, or queues it again after a failure; shutdown closes the
 * journal, cancels the timer and clears the queues.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedActivationQueue;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.PopulationSite;
import com.talvalor.FastSurvival.Generation.PopulationSiteJournal;
import com.talvalor.FastSurvival.Generation.PopulationSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class MagicTreeSiteQueue implements MagicTreeMaterializer.CaptureSink {
    /**
     * Narrows close so it throws no checked exception, letting callers use the registration in
     * try-with-resources without a catch.
     */
    public interface AcceptanceRegistration extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Read by every static accessor; null before initialize and after shutdown.
     */
    private static volatile MagicTreeSiteQueue instance;
    private final JavaPlugin plugin;
    private final PopulationSiteJournal journal;
    /**
     * ready is the FIFO of keys waiting for tick, and offered mirrors its contents so a key sits
     * in it at most once; both are concurrent collections, while moonTerrain and failures are
     * touched only from tick and shutdown.
     */
    private final ConcurrentLinkedQueue<Key> ready = new ConcurrentLinkedQueue<>();
    private final Set<Key> offered = ConcurrentHashMap.newKeySet();
    /**
     * One generator per world UUID, created on the first terrain sample for that world and kept
     * until shutdown.
     */
    private final Map<UUID, MoonChunkGenerator> moonTerrain = new HashMap<>();
    /**
     * Consecutive resolution failures per key, cleared when a site submits successfully.
     */
    private final Map<Key, Integer> failures = new HashMap<>();
    private BukkitTask task;
    /**
     * When set, tick asks it about each READY site, and a true answer keeps the site cycling on
     * the queue unresolved.
     */
    private Predicate<PopulationSite> acceptancePause;

    /**
     * Installs the pause only on the main thread, with the fastsurvival.acceptanceFixture system
     * property true and a plugin named exactly FastSurvivalMigrationFixture, and only if no pause
     * is installed. Closing compares by reference, so a registration closed late cannot remove a
     * pause installed after it.
     */
    public static AcceptanceRegistration pauseForAcceptance(
            JavaPlugin fixture, Predicate<PopulationSite> pause
    ) {
        if (!Bukkit.isPrimaryThread()
                || !Boolean.getBoolean("fastsurvival.acceptanceFixture")
                || !"FastSurvivalMigrationFixture".equals(fixture.getName())) {
            throw new IllegalStateException(
                    "Magic tree pause requires guarded disposable fixture on main thread"
            );
        }
        var queue = Objects.requireNonNull(instance, "Magic tree queue not initialized");
        if (queue.acceptancePause != null) {
            throw new IllegalStateException("Magic tree acceptance pause already installed");
        }
        queue.acceptancePause = Objects.requireNonNull(pause);
        return () -> {
            if (queue.acceptancePause == pause) {
                queue.acceptancePause = null;
            }
        };
    }

    private MagicTreeSiteQueue(JavaPlugin plugin) {
        this.plugin = plugin;
        this.journal = new PopulationSiteJournal(
                plugin.getDataFolder().toPath().resolve("magic-tree-sites")
        );
    }

    /**
     * Throws if already initialized. Only journal entries in state READY are replayed into the
     * queue. The timer first fires after one tick and then every tick.
     */
    public static void initialize(JavaPlugin plugin) {
        if (!Bukkit.isPrimaryThread() || instance != null) {
            throw new IllegalStateException("Magic tree site initialization requires main thread and stopped queue");
        }
        var queue = new MagicTreeSiteQueue(plugin);
        instance = queue;
        for (var status : queue.journal.statuses()) {
            if (status.state() == PopulationSiteJournal.State.READY) queue.offer(status.site());
        }
        queue.task = Bukkit.getScheduler().runTaskTimer(plugin, queue::tick, 1L, 1L);
    }

    public static void shutdown() {
        var queue = instance;
        // Clearing the singleton first makes captureSink and statuses report an uninitialized
        // queue before teardown finishes.
        instance = null;
        if (queue == null) return;
        queue.journal.close();
        if (queue.task != null) queue.task.cancel();
        queue.ready.clear();
        queue.offered.clear();
        queue.moonTerrain.clear();
        queue.acceptancePause = null;
    }

    public static MagicTreeMaterializer.CaptureSink captureSink() {
        var queue = instance;
        if (queue == null) throw new IllegalStateException("Magic tree site queue not initialized");
        return queue;
    }

    public static List<PopulationSiteJournal.Status> statuses() {
        var queue = instance;
        return queue == null ? List.of() : queue.journal.statuses();
    }

    /**
     * Only the key is queued; tick reads the current status back from the journal, so a site that
     * changes state while queued is seen as it now is.
     */
    private void offer(PopulationSite site) {
        var key = new Key(site.worldId(), site.instanceId());
        if (offered.add(key)) ready.offer(key);
    }

    @Override
    public boolean needsCapture(
            PopulationSite site, ChunkBlueprint.ChunkCoordinate target
    ) {
        return journal.needsCapture(site, target);
    }

    @Override
    public void capture(
            PopulationSite site, PopulationSnapshot snapshot
    ) {
        // A capture only queues the site when it leaves the site READY; partial captures just
        // accumulate in the journal.
        if (journal.capture(site, snapshot) == PopulationSiteJournal.State.READY) {
            offer(site);
        }
    }

    private void tick() {
        var key = ready.poll();
        if (key == null) return;
        // Removing the key before any work lets a pause, a failure or a concurrent capture offer
        // the site again.
        offered.remove(key);
        var status = journal.status(key.world, key.instance).orElseThrow();
        // Keys left over from a site that has since been submitted or rejected are dropped here.
        if (status.state() != PopulationSiteJournal.State.READY) return;
        if (acceptancePause != null && acceptancePause.test(status.site())) {
            // Paused sites are re-queued and retried on a later tick.
            offer(status.site());
            return;
        }
        try {
            final MagicTreeSiteResolver.Resolved resolved;
            // resolve reports validation failures as IllegalArgumentException; those permanently
            // reject the site with the exception message, or a default when the message is null,
            // and are never retried.
            try {
                resolved = MagicTreeSiteResolver.resolve(
                    status,
                    (seed, x, z, min, max) -> moonTerrain.computeIfAbsent(
                            key.world,
                            ignored -> new MoonChunkGenerator()
                    ).sampleTerrainColumn(seed, x, z, min, max),
                    value -> {
                        var material = Material.matchMaterial(value);
                        return material != null && material.isSolid();
                    }
                );
            } catch (
                    IllegalArgumentException rejected
            ) {
                journal.reject(
                        key.world,
                        key.instance,
                        Objects.toString(
                                rejected.getMessage(),
                                "Magic tree preflight rejected"
                        )
                );
                return;
            }
            // The activation and slices are handed off before the journal is marked submitted, so
            // an exception during hand-off leaves the site READY for a retry.
            GeneratedActivationQueue.submit(resolved.activation());
            GeneratedChunkSliceQueue.submitAll(resolved.slices());
            journal.submitted(key.world, key.instance);
            failures.remove(key);
        } catch (RuntimeException failure) {
            plugin.getLogger().log(
                Level.SEVERE,
                "Magic tree site resolution failed: " + key,
                failure
            );
            // merge returns the new count: failures one to three queue the site again, and the
            // fourth returns 4 and is not queued, so a site gets at most four attempts.
            if (failures.merge(key, 1, Integer::sum) <= 3) {
                offer(status.site());
            }
        }
    }

    private record Key(UUID world, UUID instance) {
    }
}
