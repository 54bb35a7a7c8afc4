/*
 * Static entry points send each operation to a per-thread capture sink if one is open, and
 * otherwise to the single running queue, which must first be set up by initialize on the main
 * thread. Every state change builds copies of the entry and tombstone maps and passes them to
 * commit, which rewrites the whole journal and swaps in the copies only after the write succeeds.
 * A scheduled task walks the entries each tick under fixed caps. Admin calls read the same maps
 * and return immutable views.
 */
package com.talvalor.FastSurvival.Utils;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Generation.GeneratedTileIntentCodec;
import com.talvalor.FastSurvival.Generation.GenerationJournalFiles;
import com.talvalor.FastSurvival.Generation.SerializedTileIntent;
import com.talvalor.FastSurvival.SpecialItems.SpecialItem;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemData;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemIdentity;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemsUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Puts contents into generated chests, trapped chests and brewing stands and sets generated
 * spawners' mobs. Each operation is journaled before memory changes; each tick, pending operations
 * whose chunk is loaded and whose block still is the expected material are applied and leave a
 * receipt in the tile. A receipt from this process waits for the next one; one from an earlier
 * process acknowledges the operation. Three failed attempts quarantine it; an admin discard leaves
 * a tombstone. A journal that cannot be written stops the queue fail-closed.
 */
public final class GeneratedBlockStateQueue {
    /**
     * Sealed to these two records, so apply's spawner-or-else split handles every payload.
     */
    public sealed interface Payload permits InventoryPayload, SpawnerPayload {
        PayloadType type();
    }

    public enum PayloadType { CONTAINER, BREWING, SPAWNER }

    public record InventoryPayload(PayloadType type, List<GeneratedInventorySlot> items) implements Payload {
        /**
         * Rejects SPAWNER and null, so an inventory payload's type is only CONTAINER or BREWING;
         * List.copyOf also throws on a null list or null item and keeps later changes to the
         * caller's list out of the payload.
         */
        public InventoryPayload {
            if (type == null || type == PayloadType.SPAWNER) {
                throw new IllegalArgumentException("An inventory payload is a container or a brewing stand");
            }
            items = List.copyOf(items);
        }
    }

    /**
     * The mob is kept as its enum name; apply turns it back with EntityType.valueOf, which throws
     * for an unknown name, and tick then counts that as a failed attempt.
     */
    public record SpawnerPayload(String entityType) implements Payload {
        public SpawnerPayload {
            Objects.requireNonNull(entityType, "entityType");
        }

        @Override
        public PayloadType type() {
            return PayloadType.SPAWNER;
        }
    }

    /** An open capture; closing it ends the diversion on this thread. */
    public interface PopulationCapture extends AutoCloseable {
        /**
         * Redeclared without a checked exception, so try-with-resources on a capture needs no
         * catch.
         */
        @Override
        void close();
    }

    /**
     * The last five counts start at zero on every start and count only this process;
     * journalEntries is the number of live entries, tombstones excluded.
     */
    public record QueueStatus(int journalEntries, int pending, int awaitingDurableConfirmation, int quarantined,
                              int discardedTombstones, long journalGeneration, boolean journalHealthy, boolean accepting,
                              int restored, int enqueued, int appliedThisProcess, int acknowledgedThisProcess,
                              int failedAttempts) {
    }

    public record QueueAdminListing(List<QueueOperationView> operations, int totalActive, int totalDiscarded) {
    }

    public record QueueOperationView(UUID operationId, String state, PayloadType payloadType,
                                     GeneratedBlockStateTarget target, int failureAttempts, String lastFailure,
                                     String terminalReason, Instant discardedAt, String discardedBy, String discardReason) {
    }

    /**
     * The operation view is null for QUEUE_UNAVAILABLE, UNKNOWN_OPERATION and JOURNAL_FAILURE.
     */
    public record DiscardResult(Outcome outcome, QueueOperationView operation) {
        public enum Outcome { DISCARDED, NOT_QUARANTINED, UNKNOWN_OPERATION, ALREADY_DISCARDED, QUEUE_UNAVAILABLE, JOURNAL_FAILURE }
    }

    /**
     * Immutable. applied is 0 until a start applies the operation, then holds that start's
     * processStart; withState keeps id, sequence, target and payload and replaces the rest.
     */
    private record Entry(UUID id, long sequence, GeneratedBlockStateTarget target, Payload payload, long applied,
                         boolean quarantined, int failures, String lastFailure, String terminalReason) {
        Entry withState(long newApplied, boolean newQuarantined, int newFailures, String newLastFailure, String newTerminal) {
            return new Entry(id, sequence, target, payload, newApplied, newQuarantined, newFailures, newLastFailure, newTerminal);
        }
    }

    /**
     * Per tick, at most 64 entries in loaded chunks are checked and at most 16 applied; entries in
     * unloaded chunks use up neither cap.
     */
    private static final int MAX_ATTEMPTS = 3, CHECKS_PER_TICK = 64, APPLIES_PER_TICK = 16;
    /**
     * A journal larger than 64 MiB is not read.
     */
    private static final int MAX_JOURNAL_BYTES = 64 * 1024 * 1024;
    /**
     * Holds each thread's open capture sink, or nothing when no capture is open.
     */
    private static final ThreadLocal<Consumer<SerializedTileIntent>> CAPTURE = new ThreadLocal<>();
    /**
     * Volatile, so a thread reading it sees initialize's and shutdown's latest write.
     */
    private static volatile GeneratedBlockStateQueue instance;

    private final JavaPlugin plugin;
    private final Path journal;
    /** A new value for every start, written into the receipts this start leaves. */
    private final long processStart = new SecureRandom().nextLong() | 1L;
    /**
     * Entries keep insertion order, which tick walks; commit replaces this map as a whole rather
     * than changing it.
     */
    private Map<UUID, Entry> entries = new LinkedHashMap<>();
    private Map<UUID, GeneratedBlockStateDiscardTombstone> tombstones = new LinkedHashMap<>();
    /**
     * generation counts successful journal writes; it is also written to the journal itself.
     */
    private long nextSequence = 1, generation;
    private boolean healthy = true;
    private int restored, enqueued, applied, acknowledged, failedAttempts;
    /**
     * Holds the repeating tick task so that shutdown can cancel it.
     */
    private BukkitTask task;

    private GeneratedBlockStateQueue(JavaPlugin plugin) {
        this.plugin = plugin;
        // The journal lives in the plugin's data folder; commit creates that folder when it is
        // absent.
        this.journal = plugin.getDataFolder().toPath().resolve("generated-block-states.yml");
    }

    /** Main thread only: reads the journal and starts the tick task. */
    public static void initialize(JavaPlugin plugin) {
        if (!Bukkit.isPrimaryThread() || instance != null) {
            throw new IllegalStateException("Block-state queue initialization requires main thread and stopped queue");
        }
        GeneratedBlockStateQueue queue = new GeneratedBlockStateQueue(plugin);
        // load runs before instance is set, so an unreadable journal makes initialize throw with
        // instance still null and no task scheduled.
        queue.load();
        instance = queue;
        // The first tick runs one server tick later, then every tick after that.
        queue.task = Bukkit.getScheduler().runTaskTimer(plugin, queue::tick, 1L, 1L);
    }

    public static void shutdown() {
        GeneratedBlockStateQueue queue = instance;
        // Clearing instance first makes running() throw for any call after this; the journal on
        // disk keeps the entries for the next start.
        instance = null;
        if (queue != null && queue.task != null) {
            queue.task.cancel();
        }
    }

    public static boolean isAccepting() {
        GeneratedBlockStateQueue queue = instance;
        // Accepting means running with a healthy journal; after a failed write this stays false
        // until a restart.
        return queue != null && queue.healthy;
    }

    /** While the capture is open, this thread's queue calls go to the sink instead of the journal. */
    public static PopulationCapture capturePopulationIntents(Consumer<SerializedTileIntent> sink) {
        // The previous sink is kept so that closing a nested capture puts back the outer one.
        Consumer<SerializedTileIntent> previous = CAPTURE.get();
        CAPTURE.set(Objects.requireNonNull(sink, "sink"));
        // Close acts on the calling thread's slot, so a capture must be closed on the thread that
        // opened it.
        return () -> {
            if (previous == null) CAPTURE.remove(); else CAPTURE.set(previous);
        };
    }

    public static void queueContainer(UUID operationId, GeneratedBlockStateTarget target, List<GeneratedInventorySlot> slots) {
        queue(operationId, target, new InventoryPayload(PayloadType.CONTAINER, slots));
    }

    public static void queueSpawner(UUID operationId, GeneratedBlockStateTarget target, EntityType type) {
        queue(operationId, target, new SpawnerPayload(type.name()));
    }

    /** The spawner at the block; the operation is named after the block and the mob. */
    public static void queueSpawner(Block block, EntityType type) {
        // The expected material is the block's type at this moment, so the later apply only goes
        // ahead while the block is still that material.
        GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(block.getWorld().getUID(), block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ(), block.getType().name());
        // Locale.ROOT keeps the lowercase mob name the same under any server locale, so the inputs
        // to the ID do not vary between servers.
        queueSpawner(GeneratedBlockStateOperationId.forFeature(target.worldId(), "spawner", 1, target.chunkX(), target.chunkZ(),
                target, type.name().toLowerCase(Locale.ROOT)), target, type);
    }

    private static void queue(UUID operationId, GeneratedBlockStateTarget target, Payload payload) {
        Consumer<SerializedTileIntent> sink = CAPTURE.get();
        // An open capture takes the intent before the instance is touched, so capturing works even
        // when the queue is not running.
        if (sink != null) {
            sink.accept(GeneratedTileIntentCodec.prepare(operationId, target, payload));
        } else {
            // Without a capture, running() throws when the queue is stopped.
            running().enqueue(operationId, target, payload);
        }
    }

    /** Journals a recorded intent; an identical one again is a no-op, a different one under the same ID fails. */
    public static void queuePrepared(SerializedTileIntent intent) {
        // Throws when the queue is not running; the decoded payload then goes through the same
        // collision and tombstone checks as a direct call.
        running().enqueue(intent.operationId(), intent.target(), GeneratedTileIntentCodec.decode(intent));
    }

    public static boolean hasAppliedReceipt(TileState tile, UUID operationId) {
        // A receipt from any start counts, whatever its stored value.
        return tile.getPersistentDataContainer().has(receipt(operationId), PersistentDataType.LONG);
    }

    private static NamespacedKey receipt(UUID operationId) {
        return new NamespacedKey(FastSurvival.getPlugin(), GeneratedBlockStateLifecycle.receiptKey(operationId));
    }

    public static QueueStatus status() {
        GeneratedBlockStateQueue queue = running();
        int pending = 0, awaiting = 0, quarantined = 0;
        for (Entry entry : queue.entries.values()) {
            switch (queue.phase(entry)) {
                case PENDING -> pending++;
                case AWAITING_DURABLE_CONFIRMATION -> awaiting++;
                case QUARANTINED -> quarantined++;
            }
        }
        // accepting reads instance again through isAccepting, while the other fields come from the
        // queue captured above.
        return new QueueStatus(queue.entries.size(), pending, awaiting, quarantined, queue.tombstones.size(), queue.generation,
                queue.healthy, isAccepting(), queue.restored, queue.enqueued, queue.applied, queue.acknowledged,
                queue.failedAttempts);
    }

    public static QueueAdminListing listForAdmin(int limit) {
        // Limits outside 1 to 50 are rejected before the queue is read, so a bad limit throws even
        // when the queue is stopped.
        if (limit < 1 || limit > 50) {
            throw new IllegalArgumentException("List limit must be an integer between 1 and 50");
        }
        GeneratedBlockStateQueue queue = running();
        List<QueueOperationView> views = queue.entries.values().stream()
                .sorted(Comparator.comparingLong(Entry::sequence)).limit(limit).map(queue::view).toList();
        return new QueueAdminListing(views, queue.entries.size(), queue.tombstones.size());
    }

    /** The live operation or its tombstone; null when the ID is unknown. */
    public static QueueOperationView inspectForAdmin(UUID operationId) {
        GeneratedBlockStateQueue queue = running();
        Entry entry = queue.entries.get(operationId);
        // A live entry is shown before any tombstone with the same ID.
        if (entry != null) return queue.view(entry);
        GeneratedBlockStateDiscardTombstone tombstone = queue.tombstones.get(operationId);
        return tombstone == null ? null : view(tombstone);
    }

    /** Discards one quarantined operation for good, leaving a tombstone that turns an identical replay into a no-op. */
    public static DiscardResult discardQuarantined(UUID operationId, String actor, String reason) {
        // Reads instance directly rather than through running(), so a stopped queue gives
        // QUEUE_UNAVAILABLE instead of throwing.
        GeneratedBlockStateQueue queue = instance;
        Entry entry = queue == null ? null : queue.entries.get(operationId);
        GeneratedBlockStateDiscardTombstone existing = queue == null ? null : queue.tombstones.get(operationId);
        // The admin model picks the case from four facts: whether the queue accepts, whether an
        // entry exists, whether a tombstone exists, and the entry's phase.
        GeneratedBlockStateDiscardDecision decision = GeneratedBlockStateAdminModel.discardDecision(isAccepting(),
                entry != null, existing != null, entry == null ? null : queue.phase(entry));
        return switch (decision) {
            case QUEUE_UNAVAILABLE -> new DiscardResult(DiscardResult.Outcome.QUEUE_UNAVAILABLE, null);
            case ALREADY_DISCARDED -> new DiscardResult(DiscardResult.Outcome.ALREADY_DISCARDED, view(existing));
            case UNKNOWN_OPERATION -> new DiscardResult(DiscardResult.Outcome.UNKNOWN_OPERATION, null);
            case NOT_QUARANTINED -> new DiscardResult(DiscardResult.Outcome.NOT_QUARANTINED, queue.view(entry));
            case DISCARD -> {
                // The tombstone copies the entry's sequence, failure history, target and payload,
                // so inspecting it later shows the same history as the live entry did.
                GeneratedBlockStateDiscardTombstone tombstone = new GeneratedBlockStateDiscardTombstone(operationId,
                        Instant.now(), actor, reason, entry.terminalReason(), entry.sequence(), entry.failures(),
                        entry.lastFailure(), entry.target(), entry.payload());
                Map<UUID, Entry> nextEntries = new LinkedHashMap<>(queue.entries);
                nextEntries.remove(operationId);
                Map<UUID, GeneratedBlockStateDiscardTombstone> nextTombstones = new LinkedHashMap<>(queue.tombstones);
                nextTombstones.put(operationId, tombstone);
                // A failed write leaves both maps as they were, stops the queue and returns
                // JOURNAL_FAILURE.
                yield queue.commit(nextEntries, nextTombstones, queue.nextSequence)
                        ? new DiscardResult(DiscardResult.Outcome.DISCARDED, view(tombstone))
                        : new DiscardResult(DiscardResult.Outcome.JOURNAL_FAILURE, null);
            }
        };
    }

    private static GeneratedBlockStateQueue running() {
        GeneratedBlockStateQueue queue = instance;
        if (queue == null) {
            throw new IllegalStateException("Generated-state queue is not running");
        }
        return queue;
    }

    private GeneratedBlockStateJournalPhase phase(Entry entry) {
        // The phase follows from how this start's processStart relates to the entry's applied
        // value, together with the quarantine flag.
        return GeneratedBlockStateLifecycle.phase(processStart, entry.applied(), entry.quarantined());
    }

    private QueueOperationView view(Entry entry) {
        // The three discard fields are null for a live entry.
        return new QueueOperationView(entry.id(), phase(entry).name(), entry.payload().type(), entry.target(), entry.failures(),
                entry.lastFailure(), entry.terminalReason(), null, null, null);
    }

    private static QueueOperationView view(GeneratedBlockStateDiscardTombstone tombstone) {
        return new QueueOperationView(tombstone.operationId(), "DISCARDED", tombstone.payload().type(), tombstone.target(),
                tombstone.failureAttempts(), tombstone.lastFailure(), tombstone.terminalReason(), tombstone.discardedAt(),
                tombstone.actor(), tombstone.reason());
    }

    /**
     * Uses the same monitor as commit; the nested commit call re-enters the lock this method
     * already holds.
     */
    private synchronized void enqueue(UUID operationId, GeneratedBlockStateTarget target, Payload payload) {
        if (!healthy) {
            throw new IllegalStateException("Generated-state queue stopped after a journal failure; restart required");
        }
        GeneratedBlockStateDiscardTombstone tombstone = tombstones.get(operationId);
        Entry entry = entries.get(operationId);
        // A tombstone is checked before any live entry, so an identical replay of a discarded
        // operation is a no-op instead of journaling it again.
        GeneratedBlockStateEnqueueDecision decision = tombstone != null
                ? GeneratedBlockStateLifecycle.discardedEnqueueDecision(tombstone.target(), tombstone.payload(), target, payload)
                : GeneratedBlockStateLifecycle.enqueueDecision(entry == null ? null : entry.target(),
                entry == null ? null : entry.payload(), target, payload);
        switch (decision) {
            case OPERATION_ID_COLLISION -> throw new IllegalStateException("Generated-state operation ID collision " + operationId);
            case ALREADY_JOURNALED, DISCARDED_NO_OP -> { }
            case JOURNAL_NEW_INTENT -> {
                Map<UUID, Entry> next = new LinkedHashMap<>(entries);
                // Example: with nextSequence at 7, the new entry gets sequence 7 and commit stores
                // 8; it starts unapplied, unquarantined, with no failures and empty text.
                next.put(operationId, new Entry(operationId, nextSequence, target, payload, 0, false, 0, "", ""));
                // On a failed write the maps stay unchanged, enqueued is not counted and the
                // caller gets an exception.
                if (!commit(next, tombstones, nextSequence + 1)) {
                    throw new IllegalStateException("Generated-state journal write failed; the queue stopped");
                }
                enqueued++;
            }
        }
    }

    private void tick() {
        if (!healthy) return;
        int checks = 0, applies = 0;
        // Walks the entries as they stood when the tick began; entries committed during the tick
        // wait for the next one.
        for (Entry entry : List.copyOf(entries.values())) {
            // A commit failure inside the loop clears healthy, which ends the walk at the next
            // entry.
            if (!healthy || checks >= CHECKS_PER_TICK || applies >= APPLIES_PER_TICK) break;
            // Quarantined entries and entries applied by this start are skipped without counting
            // as checks.
            if (entry.quarantined() || phase(entry) == GeneratedBlockStateJournalPhase.AWAITING_DURABLE_CONFIRMATION) continue;
            GeneratedBlockStateTarget target = entry.target();
            World world = Bukkit.getWorld(target.worldName());
            // The world's UID must match as well as its name, so a different world under the same
            // name is not written; an unloaded chunk is skipped with no check and no failure
            // counted.
            if (world == null || !world.getUID().equals(target.worldId()) || !world.isChunkLoaded(target.chunkX(), target.chunkZ())) {
                continue;
            }
            checks++;
            try {
                Block block = world.getBlockAt(target.x(), target.y(), target.z());
                // A changed block goes to the catch below and counts as a failed attempt.
                if (!block.getType().name().equals(target.expectedMaterial())) {
                    throw new IllegalStateException("Block is " + block.getType() + ", expected " + target.expectedMaterial());
                }
                BlockState state = block.getState();
                // A block with no tile state reads as having no receipt; apply's cast then throws
                // into the catch.
                Long receipt = state instanceof TileState tile
                        ? tile.getPersistentDataContainer().get(receipt(entry.id()), PersistentDataType.LONG) : null;
                switch (GeneratedBlockStateLifecycle.action(processStart, receipt, false)) {
                    case APPLY -> {
                        apply(entry, state);
                        applies++;
                        // The tile already holds this start's receipt before the journal records
                        // the apply; applied is counted only when that write succeeds.
                        if (commitEntry(entry.withState(processStart, false, entry.failures(), entry.lastFailure(), ""))) applied++;
                    }
                    case ACKNOWLEDGE -> {
                        // Acknowledging removes the entry from the journal, but the receipt stays
                        // in the tile.
                        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
                        next.remove(entry.id());
                        if (commit(next, tombstones, nextSequence)) acknowledged++;
                    }
                    case AWAIT_NEXT_PROCESS, QUARANTINE -> { }
                }
            } catch (RuntimeException failure) {
                // A failed journal write inside the try has already stopped the queue, so nothing
                // more is recorded.
                if (!healthy) return;
                failedAttempts++;
                // Failures count per entry across starts, because the count is journaled with the
                // entry.
                int attempts = entry.failures() + 1;
                boolean quarantine = GeneratedBlockStateLifecycle.quarantineAfterRetry(attempts, MAX_ATTEMPTS);
                // String.valueOf turns a missing exception message into the text "null" instead of
                // a null field.
                String message = String.valueOf(failure.getMessage());
                commitEntry(entry.withState(entry.applied(), quarantine, attempts, message,
                        quarantine ? "Failed " + attempts + " attempts: " + message : ""));
                // Only a quarantine is logged as a warning; an ordinary failed attempt logs at
                // FINE.
                plugin.getLogger().log(quarantine ? Level.WARNING : Level.FINE,
                        "Generated-state operation " + entry.id() + (quarantine ? " quarantined: " : " failed: ") + message);
            }
        }
    }

    /** Fills the inventory or sets the spawner, and stamps this start's receipt into the tile. */
    private void apply(Entry entry, BlockState state) {
        TileState tile = (TileState) state;
        if (entry.payload() instanceof SpawnerPayload spawner) {
            ((CreatureSpawner) tile).setSpawnedType(EntityType.valueOf(spawner.entityType()));
        } else {
            // Changes go into the snapshot inventory and reach the block only through the
            // tile.update call at the end.
            Inventory inventory = ((Container) tile).getSnapshotInventory();
            // Packing lays out the payload's items for the block's own inventory size before any
            // slot is set.
            for (GeneratedInventorySlot slot : GeneratedInventoryPacking.pack(((InventoryPayload) entry.payload()).items(),
                    inventory.getSize())) {
                if (slot instanceof GeneratedInventorySlot.DirectItem direct) {
                    inventory.setItem(slot.slot(), direct.item());
                } else if (slot instanceof GeneratedInventorySlot.DeferredSpecialItem deferred) {
                    int classId = SpecialItemIdentity.deferredClassId(deferred.specialItemClassId(), deferred.tier());
                    // An unknown class ID throws here; tick counts that as a failed attempt and
                    // leaves the tile without a receipt.
                    SpecialItem item = Objects.requireNonNull(SpecialItemsUtils.byClassId(classId), "No special item " + classId);
                    inventory.setItem(slot.slot(), item.recreateItemStack(
                            SpecialItemData.resolve(entry.id(), slot.slot(), classId, item::initializeData)));
                }
            }
        }
        // The receipt is set on the same state as the contents, so one update writes both
        // together.
        tile.getPersistentDataContainer().set(receipt(entry.id()), PersistentDataType.LONG, processStart);
        // force=true writes the state even if the block type has changed since getState;
        // applyPhysics=false sets the block without triggering physics updates.
        tile.update(true, false);
    }

    private boolean commitEntry(Entry entry) {
        Map<UUID, Entry> next = new LinkedHashMap<>(entries);
        next.put(entry.id(), entry);
        return commit(next, tombstones, nextSequence);
    }

    /** Writes the whole journal, then takes it as the state; a failed write stops the queue. */
    private synchronized boolean commit(Map<UUID, Entry> nextEntries, Map<UUID, GeneratedBlockStateDiscardTombstone> nextTombstones,
                                        long next) {
        YamlConfiguration yaml = new YamlConfiguration();
        // Every write uses the tombstone format, whatever version was loaded.
        yaml.set("version", GeneratedBlockStateJournalFormat.TOMBSTONE_FORMAT);
        // The file takes the next generation number, but the field is raised only after the write
        // succeeds.
        yaml.set("generation", generation + 1);
        yaml.set("next-sequence", next);
        ConfigurationSection operations = yaml.createSection("operations");
        for (Entry entry : nextEntries.values()) {
            ConfigurationSection section = operations.createSection(entry.id().toString());
            section.set("sequence", entry.sequence());
            section.set("world-id", entry.target().worldId().toString());
            section.set("world-name", entry.target().worldName());
            section.set("x", entry.target().x());
            section.set("y", entry.target().y());
            section.set("z", entry.target().z());
            section.set("expected-material", entry.target().expectedMaterial());
            section.set("applied-process-start", entry.applied());
            section.set("quarantined", entry.quarantined());
            section.set("failure-attempts", entry.failures());
            section.set("last-failure", entry.lastFailure());
            section.set("terminal-reason", entry.terminalReason());
            GeneratedBlockStatePayloadCodec.write(section, entry.payload());
        }
        ConfigurationSection discarded = yaml.createSection("tombstones");
        nextTombstones.values().forEach(tombstone -> GeneratedBlockStateDiscardTombstoneCodec.write(discarded, tombstone));
        try {
            Files.createDirectories(journal.getParent());
            GenerationJournalFiles.write(journal, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException failure) {
            healthy = false;
            plugin.getLogger().log(Level.SEVERE, "Generated-state journal write failed; the queue stopped", failure);
            return false;
        }
        // The maps and counters are swapped in only after the file is written, so memory never
        // runs ahead of the journal.
        entries = nextEntries;
        tombstones = nextTombstones;
        nextSequence = next;
        generation++;
        return true;
    }

    private void load() {
        // With no journal file the queue starts empty at sequence 1 and generation 0.
        if (!Files.exists(journal)) return;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(GenerationJournalFiles.read(journal, MAX_JOURNAL_BYTES), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException failure) {
            // The exception leaves initialize, so the queue stays stopped rather than starting
            // empty over a journal it cannot read.
            throw new IllegalStateException("Unreadable generated-state journal " + journal, failure);
        }
        int version = yaml.getInt("version");
        if (!GeneratedBlockStateJournalFormat.supports(version)) {
            throw new IllegalStateException("Unsupported generated-state journal format " + version);
        }
        generation = yaml.getLong("generation");
        // A missing key reads as 0, so sequences restart at 1, never at 0.
        nextSequence = Math.max(1, yaml.getLong("next-sequence"));
        ConfigurationSection operations = yaml.getConfigurationSection("operations");
        if (operations != null) {
            for (String id : operations.getKeys(false)) {
                ConfigurationSection section = operations.getConfigurationSection(id);
                // A missing world ID, or a blank world name or material, throws here, so a damaged
                // entry stops startup instead of being dropped.
                GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(UUID.fromString(section.getString("world-id")),
                        section.getString("world-name"), section.getInt("x"), section.getInt("y"), section.getInt("z"),
                        section.getString("expected-material"));
                // Entries are stored in the order of the file's keys, which sets the order tick
                // walks them in.
                entries.put(UUID.fromString(id), new Entry(UUID.fromString(id), section.getLong("sequence"), target,
                        GeneratedBlockStatePayloadCodec.read(section), section.getLong("applied-process-start"),
                        section.getBoolean("quarantined"), section.getInt("failure-attempts"),
                        section.getString("last-failure", ""), section.getString("terminal-reason", "")));
            }
        }
        ConfigurationSection discarded = yaml.getConfigurationSection("tombstones");
        // Tombstones are read only from the tombstone format; other supported versions load with
        // none.
        if (version == GeneratedBlockStateJournalFormat.TOMBSTONE_FORMAT && discarded != null) {
            for (String id : discarded.getKeys(false)) {
                tombstones.put(UUID.fromString(id), GeneratedBlockStateDiscardTombstoneCodec.read(discarded, id));
            }
        }
        // restored counts the live entries loaded; tombstones are not included.
        restored = entries.size();
    }
}
