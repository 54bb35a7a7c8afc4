/*
 * Keeps a durable state machine for each generated activation, either a boss spawn or a missile
 * silo. Each status is written to its own file in a directory before it replaces the in-memory
 * entry, and the constructor reloads every such file. Callers submit an activation and then call
 * reconcile repeatedly with a Runtime that probes and changes the world; observeBoss handles
 * tagged entities found later. Public methods are synchronized on the journal, and once a write
 * fails or close is called, every mutating call throws until a new journal is built.
 */
package com.talvalor.FastSurvival.Generation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

public final class ActivationJournal {
    private final Path directory;

    /**
     * CLAIMED is committed before a spawn or silo initialization, so if the process stops
     * mid-action the record survives; a boss left CLAIMED with no loaded entity becomes UNCERTAIN
     * and is never spawned again automatically.
     */
    public enum State { PENDING, CLAIMED, ACTIVE, UNCERTAIN, QUARANTINED, CONSUMED }
    public enum SiloState { ABSENT, PARTIAL, READY, CONFLICT }
    public enum EntityDecision { ATTACH, REMOVE_CONSUMED, UNKNOWN, QUARANTINED }

    public record Status(GeneratedActivation action, State state, UUID entityId, String reason) {
        /**
         * A KING_SKELETON entry in ACTIVE must carry the entity id, and a MISSILE_SILO entry may
         * never carry one; in other states the id may be null.
         */
        public Status {
            Objects.requireNonNull(action); Objects.requireNonNull(state); Objects.requireNonNull(reason);
            if (action.kind() == GeneratedActivation.Kind.KING_SKELETON
                    && state == State.ACTIVE && entityId == null) throw new IllegalArgumentException("Active boss requires entity identity");
            if (action.kind() == GeneratedActivation.Kind.MISSILE_SILO && entityId != null)
                throw new IllegalArgumentException("Silo cannot have boss identity");
        }
    }

    /**
     * All world access goes through this interface; reconcile calls targetReady first and only
     * then the geometry, guard and mutating checks.
     */
    public interface Runtime {
        boolean targetReady(GeneratedActivation action);
        boolean geometryReady(GeneratedActivation action);
        boolean guardsIntact(GeneratedActivation action);
        Optional<UUID> loadedBoss(GeneratedActivation action);
        boolean bossSpawnAllowed(GeneratedActivation action);
        UUID spawnBoss(GeneratedActivation action);
        SiloState siloState(GeneratedActivation action);
        void initializeSilo(GeneratedActivation action);
        void disableSilo(GeneratedActivation action);
    }

    /**
     * Insertion order is the sorted file-name order from loading, followed by later submissions;
     * replacing an existing key keeps its original position, and statuses returns that order.
     */
    private final Map<UUID, Status> entries = new LinkedHashMap<>();
    /**
     * Neither flag is ever cleared, so recovery needs a new instance.
     */
    private boolean closed, failed;

    /**
     * Any unreadable record, or a file whose name differs from its stored action id, aborts
     * construction with UncheckedIOException.
     */
    public ActivationJournal(Path directory) {
        this.directory = directory.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.directory);
            try (Stream<Path> stream = Files.list(this.directory)) {
                for (Path path : stream.filter(p -> p.getFileName().toString().endsWith(".activation"))
                        .sorted().toList()) {
                    Status entry = decode(GenerationJournalFiles.read(path, 256 * 1024));
                    if (!path.getFileName().toString().equals(entry.action.actionId() + ".activation"))
                        throw new IOException("Activation identity mismatch");
                    entries.put(entry.action.actionId(), entry);
                }
            }
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }

    /**
     * Holds no open resources; it only blocks later mutating calls.
     */
    public synchronized void close() { closed = true; }

    /**
     * Submitting an equal action again is a no-op, while a different action under the same id
     * throws. A new action starts as PENDING with an empty reason.
     */
    public synchronized void submit(GeneratedActivation action) {
        healthy();
        Status existing = entries.get(action.actionId());
        if (existing != null) {
            if (!existing.action.equals(action)) throw new IllegalStateException(
                    "Activation ID collision " + action.actionId()); return;
        }
        commit(new Status(action, State.PENDING, null, ""));
    }

    public synchronized List<Status> statuses() { return List.copyOf(entries.values()); }
    public synchronized Optional<Status> status(UUID action) {
        return Optional.ofNullable(entries.get(action)); }

    /**
     * Does nothing for an unknown id or an entry that is already CONSUMED; the recorded entity id
     * is kept.
     */
    public synchronized void consume(UUID action, String reason) {
        healthy();
        Status entry = entries.get(action);
        if (entry != null && entry.state != State.CONSUMED)
            commit(new Status(entry.action, State.CONSUMED, entry.entityId, reason));
    }

    /**
     * Checks run in order: unknown or non-boss entries give UNKNOWN, then CONSUMED and QUARANTINED
     * answer directly. Example: an entry ACTIVE with entity A that observes entity B is committed
     * as QUARANTINED, still holding A, with a reason naming B. An entry with no id, or with the
     * same id, becomes ACTIVE if it is not already, and gets ATTACH.
     */
    public synchronized EntityDecision observeBoss(UUID actionId, UUID entityId) {
        healthy();
        Status entry = entries.get(actionId);
        if (entry == null || entry.action.kind() != GeneratedActivation.Kind.KING_SKELETON)
            return EntityDecision.UNKNOWN;
        if (entry.state == State.CONSUMED) return EntityDecision.REMOVE_CONSUMED;
        if (entry.state == State.QUARANTINED) return EntityDecision.QUARANTINED;
        if (entry.entityId != null && !entry.entityId.equals(entityId)) {
            commit(new Status(entry.action, State.QUARANTINED, entry.entityId,
                    "Conflicting tagged boss " + entityId));
            return EntityDecision.QUARANTINED;
        }
        if (entry.state != State.ACTIVE)
            commit(new Status(entry.action, State.ACTIVE, entityId, ""));
        return EntityDecision.ATTACH;
    }

    /**
     * Returns the state after this pass and throws NullPointerException for an id that was never
     * submitted.
     */
    public synchronized State reconcile(UUID actionId, Runtime runtime) {
        healthy();
        Status entry = Objects.requireNonNull(entries.get(actionId), "Unknown activation");
        GeneratedActivation action = entry.action;
        // A consumed silo is disabled again on every pass where its target is ready; a consumed
        // boss needs no action.
        if (entry.state == State.CONSUMED) {
            if (action.kind() == GeneratedActivation.Kind.MISSILE_SILO
                    && runtime.targetReady(action)) runtime.disableSilo(action);
            return entry.state;
        }
        if (entry.state == State.QUARANTINED) return entry.state;
        // While the target is not ready, no state changes at all.
        if (!runtime.targetReady(action)) return entry.state;

        if (action.kind() == GeneratedActivation.Kind.KING_SKELETON) {
            Optional<UUID> existing = runtime.loadedBoss(action);
            if (existing.isPresent()) {
                // Delegates to observeBoss, which may commit, so the state is read back from the
                // map afterwards.
                observeBoss(actionId, existing.get());
                return entries.get(actionId).state;
            }
            if (entry.state == State.ACTIVE || entry.state == State.UNCERTAIN)
                return entry.state;
            // A claimed spawn with no loaded tagged entity is marked UNCERTAIN instead of being
            // retried, which prevents a duplicate boss.
            if (entry.state == State.CLAIMED)
                return transition(entry, State.UNCERTAIN,
                        "Spawn attempt has no loaded tagged entity; never respawn automatically");
            if (!runtime.geometryReady(action)) return entry.state;
            if (!runtime.guardsIntact(action))
                return transition(entry, State.CONSUMED, "Activation site changed before spawn");
            if (!runtime.bossSpawnAllowed(action)) return entry.state;
            // The claim is written before spawnBoss runs, so an interruption during the spawn
            // leaves CLAIMED behind, and the next pass turns it into UNCERTAIN.
            commit(new Status(action, State.CLAIMED, null, "Spawn attempt durably claimed"));
            UUID entity = runtime.spawnBoss(action);
            // spawnBoss runs while this thread holds the journal's lock, and a same-thread call
            // into observeBoss or consume during it can change the entry, so a terminal state set
            // that way is kept.
            Status current = entries.get(actionId);
            if (current.state == State.CONSUMED || current.state == State.QUARANTINED)
                return current.state;
            // A null id from spawnBoss throws here before the commit, which leaves the entry
            // CLAIMED.
            commit(new Status(action, State.ACTIVE, Objects.requireNonNull(entity), ""));
            return State.ACTIVE;
        }

        SiloState observed = runtime.siloState(action);
        // A conflict quarantines the silo from any remaining state, including UNCERTAIN, before
        // anything else is checked.
        if (observed == SiloState.CONFLICT)
            return transition(entry, State.QUARANTINED, "Existing silo state belongs to another/legacy identity");
        if (entry.state == State.UNCERTAIN) return entry.state;
        if (entry.state == State.ACTIVE) {
            // The core guards are rechecked after activation; consume commits CONSUMED before the
            // silo is disabled.
            if (!runtime.guardsIntact(action)) {
                consume(actionId, "Silo core changed after activation");
                runtime.disableSilo(action);
                return State.CONSUMED;
            }
            // An active silo that is no longer READY goes to UNCERTAIN rather than being
            // initialized again.
            if (observed != SiloState.READY)
                return transition(entry, State.UNCERTAIN,
                        "Previously activated silo lost its initialized state; do not refill");
            return State.ACTIVE;
        }
        if (!runtime.geometryReady(action)) return entry.state;
        if (!runtime.guardsIntact(action))
            return transition(entry, State.CONSUMED, "Silo site changed before activation");
        // Unlike the boss path, an entry that is already CLAIMED is initialized again here. If the
        // ready receipt is missing afterwards, the exception leaves the entry CLAIMED. A silo
        // already READY skips straight to ACTIVE.
        if (observed != SiloState.READY) {
            if (entry.state == State.PENDING)
                commit(new Status(action, State.CLAIMED, null, "Silo initialization claimed"));
            runtime.initializeSilo(action);
            if (runtime.siloState(action) != SiloState.READY)
                throw new IllegalStateException("Silo initializer did not publish ready receipt");
        }
        commit(new Status(action, State.ACTIVE, null, ""));
        return State.ACTIVE;
    }

    /**
     * Keeps the existing entity id; callers use it only for states where the Status invariants
     * allow that.
     */
    private State transition(Status entry, State state, String reason) {
        commit(new Status(entry.action, state, entry.entityId, reason));
        return state;
    }

    private void healthy() {
        if (closed || failed) throw new IllegalStateException(
                "Activation journal is closed or failed; restart required");
    }

    /**
     * The file is written first, and the map is updated only if that write succeeds. On any
     * failure the map is left unchanged and the journal is marked failed, so no later mutation can
     * diverge from disk.
     */
    private void commit(Status entry) {
        try {
            GenerationJournalFiles.write(directory.resolve(entry.action.actionId() + ".activation"),
                    encode(entry));
            entries.put(entry.action.actionId(), entry);
        } catch (IOException | RuntimeException failure) {
            failed = true;
            if (failure instanceof IOException io) throw new UncheckedIOException(io);
            throw (RuntimeException) failure;
        }
    }

    /**
     * Layout, version 1: ids, role, kind, target, then counted proofs and guards, then state,
     * entity id (empty when null) and reason; decode must read these in the same order. writeUTF
     * throws an IOException for strings over 65535 encoded bytes, and commit treats that as a
     * failure.
     */
    private static byte[] encode(Status entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            GeneratedActivation action = entry.action;
            out.writeInt(1);
            out.writeUTF(action.actionId().toString());
            out.writeUTF(action.worldId().toString());
            out.writeUTF(action.instanceId().toString());
            out.writeUTF(action.role());
            out.writeUTF(action.kind().name());
            position(out, action.target());
            out.writeInt(action.geometry().size());
            for (GeneratedActivation.GeometryProof proof : action.geometry()) {
                out.writeUTF(proof.operationId().toString());
                out.writeInt(proof.chunkX()); out.writeInt(proof.chunkZ());
            }
            out.writeInt(action.guards().size());
            for (GeneratedActivation.Guard guard : action.guards()) {
                position(out, guard.position()); out.writeUTF(guard.blockData());
            }
            out.writeUTF(entry.state.name());
            out.writeUTF(entry.entityId == null ? "" : entry.entityId.toString());
            out.writeUTF(entry.reason);
        }
        return bytes.toByteArray();
    }

    /**
     * A truncated record fails with EOFException. Bad UUIDs, enum names or record invariants raise
     * IllegalArgumentException, which is rethrown as IOException so the constructor reports every
     * bad file the same way.
     */
    private static Status decode(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != 1) throw new IOException("Unsupported activation version");
            UUID id = UUID.fromString(in.readUTF()), world = UUID.fromString(in.readUTF()),
                    instance = UUID.fromString(in.readUTF());
            String role = in.readUTF();
            GeneratedActivation.Kind kind = GeneratedActivation.Kind.valueOf(in.readUTF());
            ChunkBlueprint.Position target = position(in);
            int count = in.readInt();
            if (count < 1 || count > 256)
                throw new IOException("Invalid proof count");
            List<GeneratedActivation.GeometryProof> proofs = new ArrayList<>();
            for (int i = 0; i < count; i++) proofs.add(new GeneratedActivation.GeometryProof(
                    UUID.fromString(in.readUTF()), in.readInt(), in.readInt()));
            count = in.readInt();
            if (count < 1 || count > 32)
                throw new IOException("Invalid guard count");
            List<GeneratedActivation.Guard> guards = new ArrayList<>();
            for (int i = 0; i < count; i++) guards.add(new GeneratedActivation.Guard(
                    position(in), in.readUTF()));
            State state = State.valueOf(in.readUTF());
            String entity = in.readUTF(), reason = in.readUTF();
            // For a byte-array stream this is the exact number of unread bytes, so any extra data
            // rejects the record.
            if (in.available() != 0) throw new IOException("Trailing activation bytes");
            return new Status(new GeneratedActivation(id, world, instance, role, kind, target,
                    proofs, guards), state, entity.isEmpty() ? null : UUID.fromString(entity), reason);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid activation record", invalid);
        }
    }

    /**
     * A position is three ints in x, y, z order; the reader below must match.
     */
    private static void position(DataOutputStream out, ChunkBlueprint.Position point) throws IOException {
        out.writeInt(point.x()); out.writeInt(point.y()); out.writeInt(point.z());
    }
    private static ChunkBlueprint.Position position(DataInputStream in) throws IOException {
        return new ChunkBlueprint.Position(in.readInt(), in.readInt(), in.readInt());
    }
}
