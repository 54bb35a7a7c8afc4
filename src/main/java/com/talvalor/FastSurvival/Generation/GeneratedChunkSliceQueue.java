/*
 * Singleton Bukkit listener that moves journaled chunk slices into the live world on the main
 * thread. Chunk load and populate events, startup and submissions put a WorldChunk into `ready`,
 * with duplicates filtered by `offered`, and load paths also record the live Chunk. A one-tick
 * timer polls up to 64 targets and reconciles at most SLICES_PER_TICK pending operations through
 * the journal, using a LiveChunkAccess bound to that chunk. An optional acceptance controller can
 * defer an operation or observe each block write and tile enqueue. `initialize` must run before
 * any submit, and `shutdown` cancels the task and clears all in-memory state.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Applies journaled chunk slices to loaded chunks on the main thread, a bounded
 * number per tick. Duplicate offers of the same chunk are compacted.
 */
public final class GeneratedChunkSliceQueue implements Listener {
    /**
     * Volatile so that static readers see the queue published by initialize or cleared by
     * shutdown.
     */
    private static volatile GeneratedChunkSliceQueue instance;
    /**
     * Reconcile budget per tick. A target that is unavailable or deferred does not consume it.
     */
    private static final int SLICES_PER_TICK = 1;

    /** Fixture-only controls for the acceptance gate. */
    public enum AcceptanceDecision { APPLY, DEFER }

    public interface AcceptanceControllerRegistration extends AutoCloseable {
        @Override
        void close();
    }

    public interface AcceptanceController {
        /**
         * Called on the main thread before a slice is applied.
         * {@link AcceptanceDecision#DEFER} leaves the slice pending and offers its
         * chunk again.
         */
        AcceptanceDecision beforeOperation(UUID operationId, UUID worldId, int chunkX, int chunkZ);
        /** Called before each geometry write with its destination. */
        default void beforeBlockWrite(UUID operationId, int completedWrites, ChunkBlueprint.Position position) {
        }
        /** Called before each tile intent is queued. */
        default void beforeTileEnqueue(UUID operationId, int completedTiles, SerializedTileIntent intent) {
        }
    }

    private final JavaPlugin plugin;
    private final ChunkSliceJournal journal;
    /**
     * FIFO of targets waiting for a tick. Together with `offered`, each target sits in it at most
     * once.
     */
    private final ConcurrentLinkedQueue<ChunkSliceJournal.WorldChunk> ready = new ConcurrentLinkedQueue<>();
    /**
     * add returning false is what compacts duplicate offers. The entry is removed when the target
     * is polled, so a later offer can queue it again.
     */
    private final Set<ChunkSliceJournal.WorldChunk> offered = ConcurrentHashMap.newKeySet();
    /**
     * Filled only by offer(Chunk), which refuses off-main-thread calls, and removed on unload. A
     * target offered by submission is processed only if its Chunk was recorded here earlier.
     */
    private final Map<ChunkSliceJournal.WorldChunk, Chunk> loadedChunks = new HashMap<>();
    /**
     * Per-operation failure count, cleared by a successful reconcile. A target is offered again
     * after the first three failures but not after the fourth, until another event or submission
     * offers it.
     */
    private final Map<UUID, Integer> failures = new HashMap<>();
    private final AcceptanceGate acceptanceGate = new AcceptanceGate();
    private BukkitTask task;

    private GeneratedChunkSliceQueue(JavaPlugin plugin) {
        this.plugin = plugin;
        // A new random UUID is passed on every construction, so each initialize gives the journal
        // a different value.
        this.journal = new ChunkSliceJournal(plugin.getDataFolder().toPath().resolve("generated-chunk-slices"),
                UUID.randomUUID());
    }

    /** Main-thread only; offers every already loaded chunk and starts the tick task. */
    public static void initialize(JavaPlugin plugin) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Slice queue initialization must be on main thread");
        }
        if (instance != null) {
            throw new IllegalStateException("Slice queue already running");
        }
        // The listener is registered and the instance published before existing chunks are offered
        // and the timer starts.
        GeneratedChunkSliceQueue queue = new GeneratedChunkSliceQueue(plugin);
        plugin.getServer().getPluginManager().registerEvents(queue, plugin);
        instance = queue;
        // Chunks that were already loaded fire no load event, so they are offered here explicitly.
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                queue.offer(chunk);
            }
        }
        // Runs tick every server tick, starting one tick from now.
        queue.task = Bukkit.getScheduler().runTaskTimer(plugin, queue::tick, 1L, 1L);
    }

    public static boolean durablyCompleted(UUID operationId) {
        GeneratedChunkSliceQueue queue = instance;
        // Until initialization, treat every operation as uncompleted.
        return queue != null && queue.journal.durablyCompleted(operationId);
    }

    public static List<ChunkSliceJournal.Status> statuses() {
        GeneratedChunkSliceQueue queue = instance;
        // Empty before initialization and after shutdown.
        return queue == null ? List.of() : queue.journal.statuses();
    }

    /**
     * Fixture-only hook for the acceptance harness. Requires the acceptance-fixture
     * system property and the named fixture plugin.
     */
    public static AcceptanceControllerRegistration installAcceptanceController(JavaPlugin fixturePlugin,
                                                                               AcceptanceController controller) {
        Objects.requireNonNull(fixturePlugin, "fixturePlugin");
        Objects.requireNonNull(controller, "controller");
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Acceptance controller must be installed on the main thread");
        }
        // Requires both the JVM property set to true and the exact fixture plugin name.
        if (!Boolean.getBoolean("fastsurvival.acceptanceFixture")
                || !"FastSurvivalMigrationFixture".equals(fixturePlugin.getName())) {
            throw new IllegalStateException("Chunk-slice acceptance controls require the guarded disposable fixture");
        }
        GeneratedChunkSliceQueue queue = instance;
        if (queue == null) {
            throw new IllegalStateException("Chunk-slice queue is not initialized");
        }
        // The gate throws if a controller is already installed.
        return queue.acceptanceGate.install(controller);
    }

    /**
     * Closes the journal, cancels the tick task, unregisters the listener and
     * clears the in-memory state. Live blocks are not touched.
     */
    public static void shutdown() {
        GeneratedChunkSliceQueue queue = instance;
        // Cleared first, so static calls see no queue while teardown proceeds.
        instance = null;
        if (queue == null) {
            return;
        }
        queue.journal.close();
        if (queue.task != null) {
            queue.task.cancel();
        }
        HandlerList.unregisterAll(queue);
        // Only in-memory queues, counters and the controller are cleared here.
        queue.loadedChunks.clear();

        queue.ready.clear();
        queue.offered.clear();
        queue.failures.clear();
        queue.acceptanceGate.clear();
    }

    /** Canonicalizes and journals one slice, then offers its chunk for application. */
    public static void submit(GeneratedChunkSlice slice) {
        submit(slice, null);
    }

    public static boolean containsOperation(UUID operationId) {
        GeneratedChunkSliceQueue queue = instance;
        return queue != null && queue.journal.containsOperation(operationId);
    }

    public static void submitAll(List<GeneratedChunkSlice> slices) {
        GeneratedChunkSliceQueue queue = instance;
        if (queue == null) {
            throw new IllegalStateException("Chunk-slice queue is not initialized");
        }
        // Every slice is canonicalised before anything is journaled. Bukkit.createBlockData throws
        // IllegalArgumentException on unparsable data, so one bad string aborts the whole batch
        // before journal.submitAll.
        List<GeneratedChunkSlice> canonical = slices.stream().map(slice -> slice.canonicalized(
                data -> Bukkit.createBlockData(data).getAsString())).toList();
        queue.journal.submitAll(canonical);
        for (GeneratedChunkSlice slice : canonical) {
            // Offers happen only after the journal call returns.
            queue.offer(new ChunkSliceJournal.WorldChunk(
                    slice.worldId(), slice.chunkX(), slice.chunkZ()));
        }
    }

    public static void submit(GeneratedChunkSlice slice, String rejectionReason) {
        GeneratedChunkSliceQueue queue = instance;
        if (queue == null) {
            throw new IllegalStateException("Chunk-slice queue is not initialized");
        }
        // The chunk coordinates offered below come from the original slice; canonicalisation keeps
        // them unchanged.
        queue.journal.submit(
                slice.canonicalized(data -> Bukkit.createBlockData(data).getAsString()), rejectionReason);
        queue.offer(new ChunkSliceJournal.WorldChunk(
                slice.worldId(), slice.chunkX(), slice.chunkZ()));
    }

    /**
     * MONITOR runs after other handlers have seen the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        offer(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkPopulate(ChunkPopulateEvent event) {
        offer(event.getChunk());
    }

    /**
     * Cancelled unloads are ignored, so the chunk stays recorded while it remains loaded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        loadedChunks.remove(new ChunkSliceJournal.WorldChunk(
                chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()));
    }

    private void offer(Chunk chunk) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Live chunk events must run on main thread");
        }
        ChunkSliceJournal.WorldChunk target = new ChunkSliceJournal.WorldChunk(
                chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        // The stored Chunk is the object tick later uses for reads and writes.
        loadedChunks.put(target, chunk);
        offer(target);
    }

    private void offer(ChunkSliceJournal.WorldChunk target) {
        if (offered.add(target)) {
            ready.offer(target);
        }
    }

    private void tick() {

        int budget = SLICES_PER_TICK;
        List<ChunkSliceJournal.WorldChunk> deferred = new ArrayList<>();
        // Stops after 64 polls or once the budget is spent. With ten unavailable targets at the
        // head and then one with pending work, this tick polls eleven and applies one.
        for (int targets = 64; budget > 0 && targets-- > 0; ) {
            ChunkSliceJournal.WorldChunk target = ready.poll();
            if (target == null) {
                break;
            }
            // A target that defers or fails is offered again at the tail of the queue.
            offered.remove(target);
            Chunk chunk = loadedChunks.get(target);
            // An unavailable target is dropped from both `ready` and `offered` rather than
            // requeued.
            if (chunk == null || !chunk.isLoaded() || !chunk.isGenerated()
                    || !chunk.getWorld().isChunkLoaded(target.chunkX(), target.chunkZ())) {
                // The chunk is not available; a later load or populate event offers it again.
                if (Boolean.getBoolean("fastsurvival.acceptanceFixture")
                        && !journal.pending(target).isEmpty()) {
                    // Diagnostic only, and only under the fixture property when the target still
                    // has pending work.
                    plugin.getLogger().info("FS_SLICE_DEFER target=" + target
                            + " supplied=" + (chunk != null)
                            + " loaded=" + (chunk != null && chunk.isLoaded())
                            + " generated=" + (chunk != null && chunk.isGenerated())
                            + " worldLoaded=" + (chunk != null && chunk.getWorld()
                            .isChunkLoaded(target.chunkX(), target.chunkZ())));
                }
                continue;
            }
            // When a second pending operation exists but the budget is spent, the target goes back
            // to the tail for a later tick.
            for (UUID operation : journal.pending(target)) {
                if (budget <= 0) {
                    offer(target);
                    break;
                }
                try {
                    // Deferred targets are collected and offered after the loop; offering now
                    // could poll the same target again within this tick.
                    if (acceptanceGate.decision(operation, target) == AcceptanceDecision.DEFER) {
                        deferred.add(target);
                        break;
                    }
                    // The budget is spent only once the gate allows the operation.
                    budget--;
                    // A fresh access object per operation restarts the write and tile counters at
                    // zero for the gate hooks.
                    ChunkSliceJournal.Result result = journal.reconcile(operation,
                            new LiveChunkAccess(chunk, operation));
                    // A quarantined result also counts as success here and resets the failure
                    // count.
                    failures.remove(operation);
                    if (result == ChunkSliceJournal.Result.QUARANTINED) {
                        plugin.getLogger().warning("Chunk slice quarantined: " + operation);
                    }
                } catch (RuntimeException failure) {
                    plugin.getLogger().log(Level.SEVERE, "Chunk slice application failed: " + operation, failure);
                    // merge returns the new count: 1, 2 and 3 re-offer the target, and 4 or more
                    // do not.
                    if (failures.merge(operation, 1, Integer::sum) <= 3) {
                        offer(target);
                    }
                }
            }
        }
        for (ChunkSliceJournal.WorldChunk target : deferred) {
            offer(target);
        }
    }

    /**
     * Exposes one live chunk to the journal. It counts completed writes and tile enqueues so that
     * gate hooks learn how far an operation has progressed.
     */
    private final class LiveChunkAccess implements ChunkSliceJournal.ChunkAccess {
        private final Chunk chunk;
        private final UUID operation;
        private int completedWrites;
        private int completedTiles;
        LiveChunkAccess(Chunk chunk, UUID operation) {
            this.chunk = chunk;
            this.operation = operation;
        }
        private NamespacedKey key(UUID operation) {
            // Gives "slice_" followed by the 32 hex digits of the UUID without hyphens, scoped to
            // this plugin.
            return new NamespacedKey(plugin, "slice_" + operation.toString().replace("-", ""));
        }

        @Override public ChunkSliceJournal.WorldChunk target() {
            return new ChunkSliceJournal.WorldChunk(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        }
        @Override public String receipt(UUID operation) {
            // Receipts live in the chunk's persistent data container; get returns null when none
            // is stored.
            return chunk.getPersistentDataContainer().get(key(operation), PersistentDataType.STRING);
        }
        @Override public void receipt(UUID operation, String process) {
            chunk.getPersistentDataContainer().set(key(operation), PersistentDataType.STRING, process);
        }
        private Block block(ChunkBlueprint.Position point) {
            // Rejects points outside this chunk or outside the world's height range, which
            // includes the minimum height and excludes the maximum.
            if (Math.floorDiv(point.x(), 16) != chunk.getX()
                    || Math.floorDiv(point.z(), 16) != chunk.getZ()
                    || point.y() < chunk.getWorld().getMinHeight()
                    || point.y() >= chunk.getWorld().getMaxHeight()) {
                throw new IllegalArgumentException("Invalid live slice coordinate");
            }
            // floorMod gives local coordinates: x = -1 maps to chunk -1, local column 15.
            return chunk.getBlock(Math.floorMod(point.x(), 16), point.y(), Math.floorMod(point.z(), 16));
        }
        @Override public void enqueueTile(SerializedTileIntent intent) {
            // The hook runs first, so a throwing controller stops the intent before it is queued
            // and the counter is not advanced.
            acceptanceGate.beforeTileEnqueue(operation, completedTiles, intent);
            GeneratedBlockStateQueue.queuePrepared(intent);
            completedTiles++;
        }
        @Override public boolean hasAppliedTileReceipt(SerializedTileIntent intent) {
            GeneratedBlockStateTarget target = intent.target();
            // A world mismatch returns false, but a coordinate outside this chunk still throws
            // inside block().
            if (!chunk.getWorld().getUID().equals(target.worldId())) {
                return false;
            }
            Block tileBlock = block(new ChunkBlueprint.Position(target.x(), target.y(), target.z()));
            // Requires an exact enum-name match such as "CHEST", a TileState read without a
            // snapshot, and a receipt for this intent's ID.
            return tileBlock.getType().name().equals(target.expectedMaterial())
                    && tileBlock.getState(false) instanceof TileState tile
                    && GeneratedBlockStateQueue.hasAppliedReceipt(tile, intent.operationId());
        }
        @Override public String blockData(ChunkBlueprint.Position point) {
            // Returns the same getAsString form that submission canonicalises to, so strings from
            // the live world and the journal can be compared directly.
            return block(point).getBlockData().getAsString();
        }
        @Override public void setBlockData(ChunkBlueprint.Position point, String data) {
            acceptanceGate.beforeBlockWrite(operation, completedWrites, point);
            // Physics is off, so neighbouring blocks are not updated by this write. The counter
            // advances only after the write succeeds.
            block(point).setBlockData(Bukkit.createBlockData(data), false);
            completedWrites++;
        }
    }

    /** Holds at most one installed acceptance controller. */
    static final class AcceptanceGate {
        private AcceptanceController controller;

        /**
         * Every gate method synchronises on the gate, so controller callbacks run while the lock
         * is held.
         */
        synchronized AcceptanceControllerRegistration install(AcceptanceController installed) {
            if (controller != null) {
                throw new IllegalStateException("Chunk-slice acceptance controller already installed");
            }
            controller = Objects.requireNonNull(installed);
            // Closing clears the controller only if it is still the one this registration
            // installed. A stale registration closed after clear and reinstall leaves the newer
            // controller in place.
            return () -> {
                synchronized (AcceptanceGate.this) {
                    if (controller == installed) {
                        controller = null;
                    }
                }
            };
        }

        synchronized AcceptanceDecision decision(UUID operation, ChunkSliceJournal.WorldChunk target) {
            // With no controller, every operation applies. A controller that returns null causes
            // an exception, which tick counts as a failure of that operation.
            return controller == null ? AcceptanceDecision.APPLY
                    : Objects.requireNonNull(controller.beforeOperation(
                            operation, target.worldId(), target.chunkX(), target.chunkZ()));
        }

        synchronized void beforeBlockWrite(UUID operation, int completed, ChunkBlueprint.Position position) {
            if (controller != null) {
                controller.beforeBlockWrite(operation, completed, position);
            }
        }

        synchronized void beforeTileEnqueue(UUID operation, int completed, SerializedTileIntent intent) {
            if (controller != null) {
                controller.beforeTileEnqueue(operation, completed, intent);
            }
        }

        synchronized void clear() {
            controller = null;
        }
    }
}
