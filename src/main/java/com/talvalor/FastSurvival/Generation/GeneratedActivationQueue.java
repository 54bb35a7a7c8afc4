/*
 * Drives persisted generated-structure activations (King Skeleton boss spawns and missile silos)
 * to completion on the server's main thread by feeding them to an ActivationJournal, which calls
 * back into this listener as its Runtime for world checks and side effects. Submissions arrive
 * through a concurrent queue, and a one-tick timer moves them into a deduplicated work deque,
 * reconciling one action per tick. Chunk, entity and block events keep a cache of loaded chunks
 * and live boss entities in step with the world, re-offer actions whose chunks load, and consume
 * actions whose boss dies or whose silo core is broken. An acceptance gate lets a guarded test
 * fixture pause an action at either side of a boss spawn and resume it later.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloData;
import com.talvalor.FastSurvival.MobIntelligence.BossAIManager;
import com.talvalor.FastSurvival.MobIntelligence.BossArenaAccess;
import com.talvalor.FastSurvival.MobIntelligence.BossBarManager;
import com.talvalor.FastSurvival.MobIntelligence.KingSkeletonBossUtils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class GeneratedActivationQueue implements Listener, ActivationJournal.Runtime {
    /**
     * Single live queue; static entry points read it once into a local, so a concurrent shutdown
     * that nulls it cannot change the instance mid-call.
     */
    private static volatile GeneratedActivationQueue instance;

    private final JavaPlugin plugin;
    private final ActivationJournal journal;
    private final NamespacedKey entityKey;
    /**
     * Chunks seen loaded, keyed by world and chunk coordinates; an entry is only trusted after
     * loaded() rechecks that the chunk is still loaded.
     */
    private final Map<ChunkSliceJournal.WorldChunk, Chunk> chunks = new HashMap<>();
    /**
     * Live boss entity per action id, filled by spawnBoss and by observe when the journal says
     * ATTACH.
     */
    private final Map<UUID, Skeleton> bosses = new HashMap<>();
    /**
     * Action ids of silo activations keyed by "world:x:y:z" of their target block, so a broken
     * block can be matched to the silos it belongs to.
     */
    private final Map<String, Set<UUID>> siloCores = new HashMap<>();
    /**
     * Action ids keyed by every chunk holding their target or a guard, so loading any of those
     * chunks re-offers the action.
     */
    private final Map<ChunkSliceJournal.WorldChunk, Set<UUID>> byChunk = new HashMap<>();
    /**
     * The only collection that is not main-thread-only; submit adds ids here and tick drains it.
     */
    private final ConcurrentLinkedQueue<UUID> submissions = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<UUID> work = new ArrayDeque<>();
    /**
     * Mirrors the contents of work so an id is queued at most once.
     */
    private final Set<UUID> offered = new HashSet<>();
    /**
     * Consecutive reconcile failures per action; cleared on the next reconcile that does not
     * throw.
     */
    private final Map<UUID, Integer> failures = new HashMap<>();
    private BukkitTask task;
    private final AcceptanceGate acceptanceGate = new AcceptanceGate();

    /**
     * The two points inside spawnBoss at which an installed controller may pause an action.
     */
    public enum AcceptanceBoundary { BEFORE_SPAWN, AFTER_SPAWN_BEFORE_ACK }

    /**
     * Test hook consulted by the acceptance gate; returning true from hold parks the action until
     * the registration is closed.
     */
    @FunctionalInterface
    public interface AcceptanceController {
        boolean hold(GeneratedActivation action, AcceptanceBoundary boundary, UUID spawnedEntity);
        default void consumedEntityRemoved(UUID actionId, UUID entityId) {}
    }

    /**
     * Narrows AutoCloseable.close so try-with-resources needs no checked exception handling.
     */
    public interface AcceptanceRegistration extends AutoCloseable {
        @Override void close();
    }

    /**
     * Installs a controller only for the named fixture plugin, on the main thread, with the
     * fastsurvival.acceptanceFixture system property true; closing the result re-offers every
     * action parked while it was installed.
     */
    public static AcceptanceRegistration installAcceptanceController(
            final JavaPlugin owner,
            final AcceptanceController controller) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(controller);
        requireAcceptanceFixture(Bukkit.isPrimaryThread(),
                Boolean.getBoolean("fastsurvival.acceptanceFixture"), owner.getName());
        final GeneratedActivationQueue queue =
                Objects.requireNonNull(instance, "Activation queue not initialized");
        return queue.acceptanceGate.install(controller, queue::offer);
    }

    /**
     * Package-visible so the three conditions can be checked without a running server.
     */
    static void requireAcceptanceFixture(final boolean mainThread, final boolean enabled,
                                         final String ownerName) {
        if (!mainThread || !enabled
                || !"FastSurvivalMigrationFixture".equals(ownerName)) {
            throw new IllegalStateException(
                    "Activation acceptance controls require guarded disposable fixture on main thread");
        }
    }

    /**
     * Holds at most one controller at a time. The generation counter rises on each install and
     * each clear, so a registration closed after a later clear or reinstall finds a different
     * generation and releases nothing.
     */
    static final class AcceptanceGate {
        private AcceptanceController controller;
        private long generation;
        private final Set<UUID> held = new HashSet<>();

        AcceptanceRegistration install(final AcceptanceController next,
                                       final Consumer<UUID> resume) {
            Objects.requireNonNull(next);
            Objects.requireNonNull(resume);
            if (controller != null) {
                throw new IllegalStateException(
                        "Activation acceptance controller already installed");
            }
            controller = next;
            // Captured by the returned closure; for example install sets generation 1, shutdown's
            // clear makes it 2, and closing the old registration then does nothing.
            final long installedGeneration = ++generation;
            return () -> {
                if (controller != null && generation == installedGeneration) {
                    controller = null;
                    // Copies before clearing so resume can run without touching the set being
                    // emptied.
                    final Set<UUID> released = Set.copyOf(held);
                    held.clear();
                    released.forEach(resume);
                }
            };
        }

        /**
         * Returns true and records the action as held when the controller asks to hold it; false
         * when no controller is installed.
         */
        boolean checkpoint(final GeneratedActivation action,
                           final AcceptanceBoundary boundary,
                           final UUID spawnedEntity) {
            if (controller != null && controller.hold(action, boundary, spawnedEntity)) {
                held.add(action.actionId());
                return true;
            }
            return false;
        }
        boolean held(final UUID action) {
            return held.contains(action);
        }
        void consumedEntityRemoved(final UUID actionId, final UUID entityId) {
            if (controller != null)
                controller.consumedEntityRemoved(actionId, entityId);
        }
        void clear() {
            generation++;
            controller = null;
            held.clear();
        }
    }

    /**
     * Thrown only to unwind out of the journal at a checkpoint; tick swallows it, and with
     * suppression and stack traces disabled it is cheap to create.
     */
    private static final class AcceptancePause extends RuntimeException {
        AcceptancePause() {
            super("Disposable fixture activation pause", null, false, false);
        }
    }

    /**
     * The entity key tags spawned bosses with their action id, and the journal persists under the
     * plugin data folder's generated-activations directory.
     */
    private GeneratedActivationQueue(JavaPlugin plugin) {
        this.plugin = plugin;
        this.entityKey = new NamespacedKey(plugin, "generated_activation");
        this.journal = new ActivationJournal(plugin.getDataFolder().toPath().resolve("generated-activations"));
    }

    /**
     * Refuses a second start until shutdown has nulled the instance. After registering listeners
     * it records already loaded chunks and entities, indexes every action the journal holds so
     * unfinished ones resume, then starts a timer that runs tick every server tick after a
     * one-tick delay.
     */
    public static void initialize(JavaPlugin plugin) {
        if (!Bukkit.isPrimaryThread() || instance != null) {
            throw new IllegalStateException("Activation initialization requires main thread and stopped queue");
        }
        GeneratedActivationQueue queue = new GeneratedActivationQueue(plugin);
        instance = queue;
        plugin.getServer().getPluginManager().registerEvents(queue, plugin);
        for (World world : Bukkit.getWorlds())
            for (Chunk chunk : world.getLoadedChunks()) {
                queue.remember(chunk);
                if (chunk.isEntitiesLoaded()) for (Entity entity : chunk.getEntities()) queue.observe(entity);
            }
        for (ActivationJournal.Status status : queue.journal.statuses()) queue.index(status.action());
        queue.task = Bukkit.getScheduler().runTaskTimer(plugin, queue::tick, 1L, 1L);
    }

    /**
     * Nulls the instance first so later static calls see the queue as stopped, then closes the
     * journal, stops the timer and listeners, and detaches boss AI and boss bars from every cached
     * boss before clearing runtime state.
     */
    public static void shutdown() {
        GeneratedActivationQueue queue = instance;
        instance = null;
        if (queue == null) return;
        queue.journal.close();
        if (queue.task != null) queue.task.cancel();
        HandlerList.unregisterAll(queue);
        for (Skeleton boss : queue.bosses.values()) detachRuntime(boss);
        queue.chunks.clear();
        queue.bosses.clear();
        queue.work.clear();
        queue.submissions.clear();
        queue.acceptanceGate.clear();
        BossArenaAccess.clear();
    }

    /**
     * Rebuilds the action with each guard's block data parsed and re-serialized by Bukkit, so
     * guardsIntact compares against the same canonical string that getAsString produces for the
     * live block.
     */
    public static void submit(GeneratedActivation action) {
        GeneratedActivationQueue queue = instance;
        if (queue == null) throw new IllegalStateException("Activation queue not initialized");
        queue.journal.submit(new GeneratedActivation(action.actionId(), action.worldId(),
                action.instanceId(), action.role(), action.kind(), action.target(), action.geometry(),
                action.guards().stream().map(guard -> new GeneratedActivation.Guard(
                        guard.position(), Bukkit.createBlockData(guard.blockData()).getAsString())).toList()));
        // Only the id is queued; tick reads the full action back from the journal.
        queue.submissions.offer(action.actionId());
    }

    /**
     * Records a silo activation as consumed; fails for unknown ids and for non-silo kinds before
     * touching the journal.
     */
    public static void consumeSilo(UUID actionId, String reason) {
        GeneratedActivationQueue queue = instance;
        if (queue == null) throw new IllegalStateException("Activation queue not initialized");
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Silo consumption requires main thread");
        ActivationJournal.Status status = queue.journal.status(actionId)
                .orElseThrow(() -> new IllegalStateException("Unknown generated silo identity"));
        if (status.action().kind() != GeneratedActivation.Kind.MISSILE_SILO)
            throw new IllegalArgumentException("Not a silo activation");
        queue.journal.consume(actionId, reason);
    }

    /**
     * Returns an empty list rather than failing when the queue is not running.
     */
    public static List<ActivationJournal.Status> statuses() {
        GeneratedActivationQueue queue = instance;
        return queue == null ? List.of() : queue.journal.statuses();
    }

    /**
     * Chunk coordinates come from floorDiv by 16, so block x = -1 maps to chunk -1 and x = 17 to
     * chunk 1; the set collapses a target and guards sharing a chunk into one index entry.
     */
    private void index(GeneratedActivation action) {
        if (action.kind() == GeneratedActivation.Kind.MISSILE_SILO)
            siloCores.computeIfAbsent(coreKey(action.worldId(), action.target().x(), action.target().y(),
                    action.target().z()), ignored -> new HashSet<>()).add(action.actionId());
        Set<ChunkSliceJournal.WorldChunk> targets = new HashSet<>();
        targets.add(new ChunkSliceJournal.WorldChunk(action.worldId(),
                Math.floorDiv(action.target().x(), 16), Math.floorDiv(action.target().z(), 16)));
        for (GeneratedActivation.Guard guard : action.guards()) targets.add(
                new ChunkSliceJournal.WorldChunk(action.worldId(), Math.floorDiv(guard.position().x(), 16),
                        Math.floorDiv(guard.position().z(), 16)));
        for (ChunkSliceJournal.WorldChunk target : targets)
            byChunk.computeIfAbsent(target, ignored -> new HashSet<>()).add(action.actionId());
        offer(action.actionId());
    }

    private void offer(UUID action) { if (offered.add(action)) work.add(action); }

    /**
     * Indexes at most 64 new submissions per tick, then reconciles a single queued action. Held
     * actions are dropped from the deque and come back only when the gate releases them.
     */
    private void tick() {
        for (int i = 0; i < 64; i++) {
            UUID id = submissions.poll();
            if (id == null) break;
            index(journal.status(id).orElseThrow().action());
        }
        UUID id = work.poll();
        if (id == null) return;
        offered.remove(id);
        if (acceptanceGate.held(id)) return;
        try {
            ActivationJournal.State state = journal.reconcile(id, this);
            failures.remove(id);
            GeneratedActivation action = journal.status(id).orElseThrow().action();
            // Still-pending or claimed actions, and active silos, are queued again so they are
            // revisited on a later tick.
            if (state == ActivationJournal.State.PENDING || state == ActivationJournal.State.CLAIMED
                    || state == ActivationJournal.State.ACTIVE
                    && action.kind() == GeneratedActivation.Kind.MISSILE_SILO) offer(id);
        } catch (AcceptancePause ignored) {
        } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "Generated activation failed: " + id, failure);
            // merge returns the new count, so an action is retried after its first, second and
            // third failure and dropped after the fourth until something re-offers it.
            if (failures.merge(id, 1, Integer::sum) <= 3) offer(id);
        }
    }

    /**
     * Recording a chunk re-offers every action whose target or guard lies in it.
     */
    private void remember(Chunk chunk) {
        ChunkSliceJournal.WorldChunk target = new ChunkSliceJournal.WorldChunk(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        chunks.put(target, chunk);
        for (UUID id : byChunk.getOrDefault(target, Set.of())) offer(id);
    }

    /**
     * A cached chunk counts only while it is still loaded and generated and its world reports the
     * coordinates loaded; otherwise null.
     */
    private Chunk loaded(UUID world, int x, int z) {
        Chunk chunk = chunks.get(new ChunkSliceJournal.WorldChunk(world, x, z));
        return chunk == null || !chunk.isLoaded() || !chunk.isGenerated()
                || !chunk.getWorld().isChunkLoaded(x, z) ? null : chunk;
    }

    private Chunk loaded(GeneratedActivation action, ChunkBlueprint.Position position) {
        return loaded(action.worldId(), Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16));
    }

    private Block block(GeneratedActivation action, ChunkBlueprint.Position position) {
        Chunk chunk = Objects.requireNonNull(loaded(action, position), "Activation chunk unloaded");
        if (position.y() < chunk.getWorld().getMinHeight() || position.y() >= chunk.getWorld().getMaxHeight())
            throw new IllegalArgumentException("Activation outside world height");
        // floorMod gives chunk-local coordinates, so x = -1 becomes local 15; y is checked against
        // the world with the minimum inclusive and the maximum exclusive.
        return chunk.getBlock(Math.floorMod(position.x(), 16), position.y(), Math.floorMod(position.z(), 16));
    }

    /**
     * Needs the target chunk and every guard chunk loaded; the King Skeleton kind also needs the
     * target chunk's entities loaded.
     */
    @Override public boolean targetReady(GeneratedActivation action) {
        Chunk target = loaded(action, action.target());
        return target != null && (action.kind() != GeneratedActivation.Kind.KING_SKELETON
                || target.isEntitiesLoaded()) && action.guards().stream()
                .allMatch(guard -> loaded(action, guard.position()) != null);
    }

    /**
     * Each geometry proof passes if the slice queue reports its operation durably completed, or if
     * its loaded chunk stores a parseable UUID under the key "slice_" plus the operation id
     * without dashes; any other case reports not ready.
     */
    @Override public boolean geometryReady(GeneratedActivation action) {
        for (GeneratedActivation.GeometryProof proof : action.geometry()) {
            if (GeneratedChunkSliceQueue.durablyCompleted(proof.operationId())) continue;
            Chunk chunk = loaded(action.worldId(), proof.chunkX(), proof.chunkZ());
            if (chunk == null) return false;
            String value = chunk.getPersistentDataContainer().get(new NamespacedKey(plugin,
                    "slice_" + proof.operationId().toString().replace("-", "")), PersistentDataType.STRING);
            if (value == null) return false;
            try { UUID.fromString(value); } catch (IllegalArgumentException invalid) { return false; }
        }
        return true;
    }

    /**
     * block throws when a guard chunk is unloaded or out of height, which tick counts as a
     * failure.
     */
    @Override public boolean guardsIntact(GeneratedActivation action) {
        return action.guards().stream().allMatch(guard -> block(action, guard.position())
                .getBlockData().getAsString().equals(guard.blockData()));
    }

    /**
     * A cached boss that is invalid or dead is reported as absent.
     */
    @Override public Optional<UUID> loadedBoss(GeneratedActivation action) {
        Skeleton boss = bosses.get(action.actionId());
        return boss == null || !boss.isValid() || boss.isDead() ? Optional.empty() : Optional.of(boss.getUniqueId());
    }

    /**
     * Also false when the target chunk is not loaded.
     */
    @Override public boolean bossSpawnAllowed(GeneratedActivation action) {
        Chunk target = loaded(action, action.target());
        return target != null && target.getWorld().getDifficulty() != Difficulty.PEACEFUL;
    }

    /**
     * The spawned entity is tagged with the action id and cached before the second checkpoint, so
     * a pause there leaves a live boss the journal has not yet been told about; the boss stands on
     * the target block's centre.
     */
    @Override public UUID spawnBoss(GeneratedActivation action) {
        if (acceptanceGate.checkpoint(action, AcceptanceBoundary.BEFORE_SPAWN, null))
            throw new AcceptancePause();
        Location location = block(action, action.target()).getLocation().add(0.5, 0, 0.5);
        Skeleton boss = KingSkeletonBossUtils.spawnGeneratedBoss(location, entity ->
                entity.getPersistentDataContainer().set(entityKey, PersistentDataType.STRING, action.actionId().toString()));
        bosses.put(action.actionId(), boss);
        if (acceptanceGate.checkpoint(action,
                AcceptanceBoundary.AFTER_SPAWN_BEFORE_ACK, boss.getUniqueId()))
            throw new AcceptancePause();
        return boss.getUniqueId();
    }

    private MissileSiloData silo(GeneratedActivation action) {
        return new MissileSiloData(block(action, action.target()).getLocation(),
                Objects.requireNonNull(loaded(action, action.target())));
    }

    /**
     * Maps the silo data's state to the journal's enum by constant name; a name with no match or a
     * state error from the silo reads as CONFLICT.
     */
    @Override public ActivationJournal.SiloState siloState(GeneratedActivation action) {
        try { return ActivationJournal.SiloState.valueOf(silo(action).generatedState(action.actionId()).name()); }
        catch (IllegalArgumentException | IllegalStateException malformed) { return ActivationJournal.SiloState.CONFLICT; }
    }

    @Override public void initializeSilo(GeneratedActivation action) { silo(action).initializeGenerated(action.actionId()); }
    /**
     * Destroys the silo only when it was generated for this action and is active or built.
     */
    @Override public void disableSilo(GeneratedActivation action) {
        MissileSiloData data = silo(action);
        if (data.isGeneratedFor(action.actionId()) && (data.isActive() || data.isBuilt())) data.destroy();
    }

    /**
     * Returns null for untagged entities and for tags that do not parse as a UUID.
     */
    private UUID identity(Entity entity) {
        String value = entity.getPersistentDataContainer().get(entityKey, PersistentDataType.STRING);
        try { return value == null ? null : UUID.fromString(value); }
        catch (IllegalArgumentException invalid) { return null; }
    }

    /**
     * Only tagged skeletons that are not held and whose journal action is in the entity's own
     * world are passed to the journal. REMOVE_CONSUMED deletes the entity and tells the
     * controller; ATTACH caches it and registers it as a boss anchored at the target block's
     * centre; any other decision leaves it alone.
     */
    private void observe(Entity raw) {
        if (!(raw instanceof Skeleton skeleton)) return;
        UUID id = identity(raw);
        if (id == null || acceptanceGate.held(id)) return;
        Optional<ActivationJournal.Status> known = journal.status(id);
        if (known.isEmpty() || !known.get().action().worldId().equals(raw.getWorld().getUID())) return;
        ActivationJournal.EntityDecision decision = journal.observeBoss(id, raw.getUniqueId());
        if (decision == ActivationJournal.EntityDecision.REMOVE_CONSUMED) {
            raw.remove();
            acceptanceGate.consumedEntityRemoved(id, raw.getUniqueId());
            return;
        }
        if (decision != ActivationJournal.EntityDecision.ATTACH) return;
        bosses.put(id, skeleton);
        ChunkBlueprint.Position point = journal.status(id).orElseThrow().action().target();
        KingSkeletonBossUtils.registerGeneratedBoss(skeleton, new Location(raw.getWorld(), point.x() + 0.5, point.y(), point.z() + 0.5));
    }

    /**
     * Both load and population record the chunk, so either re-offers actions waiting on it.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void chunkLoad(ChunkLoadEvent event) { remember(event.getChunk()); }
    @EventHandler(priority = EventPriority.MONITOR) public void chunkPopulate(ChunkPopulateEvent event) { remember(event.getChunk()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void chunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        chunks.remove(new ChunkSliceJournal.WorldChunk(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()));
    }
    /**
     * Drops the world's cached chunks and bosses and its boss AI state.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void worldUnload(WorldUnloadEvent event) {
        UUID worldId = event.getWorld().getUID();
        chunks.keySet().removeIf(target -> target.worldId().equals(worldId));
        bosses.values().removeIf(boss -> boss.getWorld().getUID().equals(worldId));
        BossAIManager.removeWorld(worldId);
    }
    /**
     * Recording the chunk here re-offers King Skeleton actions that wait on entities being loaded.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void entitiesLoad(EntitiesLoadEvent event) {
        remember(event.getChunk());
        for (Entity entity : event.getEntities()) observe(entity);
    }
    private static void detachRuntime(Entity entity) {
        if (entity instanceof Skeleton skeleton) {
            BossAIManager.removeBoss(skeleton); BossBarManager.removeBossBar(skeleton);
        }
    }

    /**
     * The two-argument remove drops the cache entry only if it still points at this entity. Tagged
     * entities and any King Skeleton boss lose AI and boss bar on unload.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void entitiesUnload(EntitiesUnloadEvent event) {
        for (Entity entity : event.getEntities()) {
            UUID id = identity(entity);
            if (id != null) bosses.remove(id, entity);
            if (id != null || entity instanceof Skeleton skeleton && KingSkeletonBossUtils.isBoss(skeleton))
                detachRuntime(entity);
        }
    }
    /**
     * A tagged entity's death consumes its action.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void death(EntityDeathEvent event) {
        UUID id = identity(event.getEntity());
        if (id != null) journal.consume(id, "Boss died");
    }
    /**
     * Removal with cause UNLOAD only detaches runtime state, since entitiesLoad re-attaches the
     * entity later; every other cause also consumes the action.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void removal(EntityRemoveEvent event) {
        UUID id = identity(event.getEntity());
        if (event.getEntity() instanceof Skeleton skeleton && KingSkeletonBossUtils.isBoss(skeleton))
            detachRuntime(event.getEntity());
        if (id == null) return;
        bosses.remove(id, event.getEntity());
        detachRuntime(event.getEntity());
        if (event.getCause() != EntityRemoveEvent.Cause.UNLOAD)
            journal.consume(id, "Boss removed: " + event.getCause());
    }
    private static String coreKey(UUID world, int x, int y, int z) { return world + ":" + x + ":" + y + ":" + z; }
    /**
     * Gathers the silo actions whose core coordinates match any removed block, consumes each, and
     * disables its silo data when the target chunk is loaded.
     */
    private void consumeBrokenCores(Collection<Block> blocks) {
        Set<UUID> affected = new HashSet<>();
        for (Block block : blocks) affected.addAll(siloCores.getOrDefault(coreKey(block.getWorld().getUID(),
                block.getX(), block.getY(), block.getZ()), Set.of()));
        for (UUID id : affected) {
            GeneratedActivation action = journal.status(id).orElseThrow().action();
            journal.consume(id, "Silo core removed by accepted block event");
            if (loaded(action, action.target()) != null) disableSilo(action);
        }
    }
    /**
     * Returns nothing for a cancelled event and copies the explosion lists; any event type other
     * than the three handled here throws.
     */
    static List<Block> acceptedRemovalBlocks(Event event) {
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) return List.of();
        if (event instanceof BlockBreakEvent broken) return List.of(broken.getBlock());
        if (event instanceof BlockExplodeEvent exploded) return List.copyOf(exploded.blockList());
        if (event instanceof EntityExplodeEvent entityExploded) return List.copyOf(entityExploded.blockList());
        throw new IllegalArgumentException("Unsupported block removal event");
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void blockBreak(BlockBreakEvent event) { consumeBrokenCores(acceptedRemovalBlocks(event)); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void blockExplode(BlockExplodeEvent event) { consumeBrokenCores(acceptedRemovalBlocks(event)); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void entityExplode(EntityExplodeEvent event) { consumeBrokenCores(acceptedRemovalBlocks(event)); }
}
