/*
 * Keeps an on-disk journal that lets each generated chunk slice be written into its chunk at most
 * once, even across crashes and restarts. A slice enters as a checksummed ".slice" record, either
 * directly through submit or through a ".batch" file that is written first and then split into
 * records. The constructor reloads both kinds of file. reconcile moves an entry from PENDING to
 * APPLIED: it checks every target block, writes the planned blocks, and stamps the process id into
 * the chunk as a receipt. A later process that finds that receipt marks the entry COMPLETED. Every
 * public method synchronizes on the journal, and after any persistence failure the mutating
 * methods refuse to run.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Crash-safe once-apply lifecycle for verified chunk slices. */
public final class ChunkSliceJournal {
    /**
     * PENDING entries, and APPLIED entries whose applier was another process, are runnable.
     * APPLIED by this process waits for a save. COMPLETED drops the slice body. QUARANTINED makes
     * reconcile stop at once.
     */
    public enum State { PENDING, APPLIED, COMPLETED, QUARANTINED }
    public enum Result { APPLIED, AWAIT_DURABLE_SAVE, ACKNOWLEDGED, QUARANTINED, ALREADY_COMPLETED }
    public record WorldChunk(UUID worldId, int chunkX, int chunkZ) {}
    /**
     * blocks is the number of planned changes, or 0 once the entry is COMPLETED, because the slice
     * body has been dropped by then.
     */
    public record Status(UUID operationId, WorldChunk target, State state, String reason, int blocks) {}
    /**
     * slice is null exactly when state is COMPLETED, which decode enforces. appliedProcess is the
     * process that wrote the chunk receipt. planHash is the fingerprint that separates a harmless
     * resubmission from an id collision.
     */
    private record Entry(UUID operationId, WorldChunk target, byte[] planHash, GeneratedChunkSlice slice,
                         State state, UUID appliedProcess, String reason) {}

    /** Platform boundary exposing exact chunk facts and one durable receipt per operation. */
    public interface ChunkAccess {
        WorldChunk target();
        /**
         * Returns null when the chunk has no receipt. reconcile reads any non-null value as
         * process-id text and quarantines the entry if it does not parse as a UUID.
         */
        String receipt(UUID operationId);
        /**
         * Must not return null: reconcile calls equals on the result against the planned before
         * and after strings.
         */
        String blockData(ChunkBlueprint.Position position);
        void setBlockData(ChunkBlueprint.Position position, String exactBlockData);
        void receipt(UUID operationId, String receiptValue);
        /**
         * reconcile calls this once per tile intent, after the blocks are set and before the
         * receipt is written. Slices that carry intents therefore fail unless an adapter overrides
         * this default.
         */
        default void enqueueTile(SerializedTileIntent intent) {
            throw new UnsupportedOperationException("Tile intent adapter is required");
        }
        /**
         * With this default, isAppliedBrewingState never accepts a differing brewing stand.
         */
        default boolean hasAppliedTileReceipt(SerializedTileIntent intent) { return false; }
    }

    /**
     * Matches only a brewing stand state that holds exactly the three bottle flags, in this order,
     * with nothing else.
     */
    private static final Pattern BREWING_BOTTLE_STATE = Pattern.compile(
            "minecraft:brewing_stand\\[has_bottle_0=(?:true|false),has_bottle_1=(?:true|false),"
                    + "has_bottle_2=(?:true|false)\\]");

    /**
     * MAX_FILE_BYTES caps one ".slice" record, whether it stands alone on disk or sits inside a
     * batch. MAGIC opens ".slice" files and BATCH_MAGIC opens ".batch" files.
     */
    private static final int MAGIC = 0x46534353, BATCH_MAGIC = 0x46534342, MAX_FILE_BYTES = 16 * 1024 * 1024;
    private static final int MAX_BATCH_BYTES = 64 * 1024 * 1024;
    private final Path directory;
    private final UUID processId;
    /**
     * Every known operation keyed by id, in the order it was first indexed. Replacing an entry
     * keeps its position, and statuses reports in this order.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /**
     * For each chunk, the operation ids that reconcile still has to run. Only index changes this
     * map.
     */
    private final Map<WorldChunk, Set<UUID>> runnable = new HashMap<>();
    /**
     * failed is set by any write failure and is never cleared. closed is set by close. healthy
     * checks both.
     */
    private boolean failed, closed;

    /**
     * All ".slice" files load before any ".batch" file, so the submit calls inside finishBatch
     * skip slices that already have records and add only the missing ones. A batch left behind by
     * an interrupted submitAll is finished here. Any corrupt, oversized or mismatched file stops
     * construction with UncheckedIOException.
     */
    public ChunkSliceJournal(Path directory, UUID processId) {
        this.directory = directory.toAbsolutePath().normalize();
        this.processId = Objects.requireNonNull(processId);
        try {
            Files.createDirectories(this.directory);
            try (Stream<Path> paths = Files.list(this.directory)) {
                for (Path path : paths.filter(p -> p.getFileName().toString().endsWith(".slice")).sorted().toList()) {
                    if (Files.size(path) > MAX_FILE_BYTES) throw new IOException("Oversized slice journal " + path);
                    Entry entry = decode(Files.readAllBytes(path));
                    // The file name must equal the record's own operation id, so a record renamed
                    // or copied under another id is rejected.
                    if (!path.getFileName().toString().equals(entry.operationId + ".slice")) throw new IOException("Mismatched journal identity");
                    index(entry);
                }
            }
            try (Stream<Path> paths = Files.list(this.directory)) {
                for (Path path : paths.filter(p -> p.getFileName().toString().endsWith(".batch")).sorted().toList()) {
                    if (Files.size(path) > MAX_BATCH_BYTES) throw new IOException("Oversized slice batch " + path);
                    List<GeneratedChunkSlice> slices = decodeBatch(Files.readAllBytes(path));
                    validateBatch(slices);
                    // A batch must sit at the name derived from its own world and instance. For
                    // example, a valid batch renamed to another ".batch" name fails this check.
                    if (!path.equals(batchPath(slices))) throw new IOException("Mismatched slice batch identity");
                    finishBatch(path, slices);
                }
            }
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }
    /**
     * Only sets the flag. Later submit, submitAll and reconcile calls throw, while read methods
     * such as pending and statuses still answer.
     */
    public synchronized void close() { closed = true; }

    public synchronized void submit(GeneratedChunkSlice slice) { submit(slice, null); }

    /**
     * A non-null rejectedReason stores the slice directly as QUARANTINED with that reason, so it
     * is journaled but never runnable. Resubmitting a known id with the same fingerprint does
     * nothing, whatever state the entry has reached. A different fingerprint throws before
     * anything is written.
     */
    public synchronized void submit(GeneratedChunkSlice slice, String rejectedReason) {
        healthy();
        byte[] hash = planHash(slice); Entry existing = entries.get(slice.operationId());
        if (existing != null) {
            if (!Arrays.equals(hash, existing.planHash)) throw new IllegalStateException("Slice identity collision " + slice.operationId());
            return;
        }
        commit(new Entry(slice.operationId(), new WorldChunk(slice.worldId(), slice.chunkX(), slice.chunkZ()), hash,
                slice, rejectedReason == null ? State.PENDING : State.QUARANTINED, null, rejectedReason == null ? "" : rejectedReason));
    }

    /** Atomically admits a complete batch of slices; does nothing when every slice is already known. */
    public synchronized void submitAll(List<GeneratedChunkSlice> submitted) {
        // The list is copied before it is validated and written. The batch file is written before
        // any ".slice" record, so if writing stops midway the constructor can replay the file. The
        // file is deleted once every slice has its own record.
        healthy(); List<GeneratedChunkSlice> slices = List.copyOf(submitted); validateBatch(slices);
        if (slices.stream().allMatch(slice -> entries.containsKey(slice.operationId()))) return;
        Path path = batchPath(slices);
        try { GenerationJournalFiles.write(path, encodeBatch(slices)); finishBatch(path, slices); }
        catch (IOException | RuntimeException failure) { failed = true; if (failure instanceof IOException io) throw new UncheckedIOException(io); throw (RuntimeException) failure; }
    }

    public synchronized boolean containsOperation(UUID operationId) { return entries.containsKey(operationId); }

    /**
     * A batch holds 1 to 256 slices. All must share world, instance, feature and version, their
     * ids must be distinct, and together they may hold at most 100,000 changes. For example, three
     * slices of 40,000 changes (120,000) are rejected. addExact throws ArithmeticException rather
     * than wrapping on int overflow. Ids already known must carry the same fingerprint.
     */
    private void validateBatch(List<GeneratedChunkSlice> slices) {
        if (slices.isEmpty() || slices.size() > 256) throw new IllegalArgumentException("Invalid slice batch size");
        GeneratedChunkSlice first = slices.getFirst(); Set<UUID> ids = new HashSet<>(); int blocks = 0;
        for (GeneratedChunkSlice slice : slices) {
            if (!slice.worldId().equals(first.worldId()) || !slice.instanceId().equals(first.instanceId())
                    || !slice.feature().equals(first.feature()) || slice.version() != first.version()
                    || !ids.add(slice.operationId())) throw new IllegalArgumentException("Mixed or duplicate site batch");
            blocks = Math.addExact(blocks, slice.changes().size());
            Entry existing = entries.get(slice.operationId());
            if (existing != null && !Arrays.equals(existing.planHash, planHash(slice))) throw new IllegalStateException("Slice identity collision " + slice.operationId());
        }
        if (blocks > 100_000) throw new IllegalArgumentException("Site batch exceeds block budget");
    }
    private Path batchPath(List<GeneratedChunkSlice> slices) {
        GeneratedChunkSlice first = slices.getFirst();
        // nameUUIDFromBytes builds a type-3 (MD5) UUID from world and instance only. The same site
        // therefore always maps to the same batch file name, whatever slices it holds.
        UUID id = UUID.nameUUIDFromBytes(("slice-batch-v1:" + first.worldId() + ":" + first.instanceId()).getBytes(StandardCharsets.UTF_8));
        return directory.resolve(id + ".batch");
    }
    /**
     * The batch file is deleted only after every slice has been committed, so an interruption
     * before that leaves the file to be replayed at the next start.
     */
    private void finishBatch(Path path, List<GeneratedChunkSlice> slices) throws IOException {
        for (GeneratedChunkSlice slice : slices) submit(slice);
        Files.delete(path); GenerationJournalFiles.forceDirectory(directory);
    }
    /**
     * Layout: magic, version 1, slice count, then for each slice a length-prefixed encode record
     * of a PENDING entry, and finally a 32-byte SHA-256 of everything before it. The size check
     * runs after each record and leaves 32 bytes for the trailer.
     */
    private static byte[] encodeBatch(List<GeneratedChunkSlice> slices) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(BATCH_MAGIC); data.writeInt(1); data.writeInt(slices.size());
            for (GeneratedChunkSlice slice : slices) {
                byte[] record = encode(new Entry(slice.operationId(), new WorldChunk(slice.worldId(), slice.chunkX(), slice.chunkZ()),
                        planHash(slice), slice, State.PENDING, null, ""));
                data.writeInt(record.length); data.write(record);
                if (out.size() > MAX_BATCH_BYTES - 32) throw new IOException("Oversized site batch");
            }
        }
        // out still holds the body, so this write appends the digest after it.
        byte[] body = out.toByteArray(); out.write(digest(body)); return out.toByteArray();
    }
    private static List<GeneratedChunkSlice> decodeBatch(byte[] bytes) throws IOException {
        // Twelve header bytes (three ints) plus the 32-byte digest make the smallest possible
        // batch.
        if (bytes.length < 12 + 32) throw new IOException("Truncated site batch");
        byte[] body = Arrays.copyOf(bytes, bytes.length - 32);
        if (!MessageDigest.isEqual(digest(body), Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length))) throw new IOException("Site batch checksum mismatch");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(body))) {
            if (in.readInt() != BATCH_MAGIC || in.readInt() != 1) throw new IOException("Unsupported site batch");
            int count = in.readInt(); if (count < 1 || count > 256) throw new IOException("Invalid site batch size");
            List<GeneratedChunkSlice> slices = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                // 40 bytes is the shortest ".slice" record (8 header bytes plus the digest), the
                // same minimum decode checks.
                int length = in.readInt(); if (length < 40 || length > MAX_FILE_BYTES) throw new IOException("Invalid batched slice size");
                byte[] record = in.readNBytes(length); if (record.length != length) throw new EOFException("Truncated batched slice");
                Entry entry = decode(record);
                // Batched records must be PENDING and must carry their slice, which is how
                // encodeBatch always writes them.
                if (entry.state != State.PENDING || entry.slice == null) throw new IOException("Invalid batched slice lifecycle");
                slices.add(entry.slice);
            }
            if (in.available() != 0) throw new IOException("Trailing site batch data");
            return List.copyOf(slices);
        }
    }

    /**
     * An insertion-ordered copy, or an empty list when the chunk has nothing runnable.
     */
    public synchronized List<UUID> pending(WorldChunk target) { return List.copyOf(runnable.getOrDefault(target, Set.of())); }
    public synchronized boolean durablyCompleted(UUID operationId) {
        Entry entry = entries.get(operationId); return entry != null && entry.state == State.COMPLETED;
    }
    public synchronized List<Status> statuses() {
        return entries.values().stream().map(e -> new Status(e.operationId, e.target, e.state, e.reason,
                e.slice == null ? 0 : e.slice.changes().size())).toList();
    }

    /**
     * Worked trace: process A applies a slice, writes receipt "A" and records APPLIED(A). Further
     * calls in A return AWAIT_DURABLE_SAVE, and index keeps the entry out of pending. After a
     * restart as process B, index lists the entry as runnable again. If the chunk was saved, B
     * finds receipt "A" and commits COMPLETED (ACKNOWLEDGED). If not, no receipt is found, the
     * blocks still match before or after, and B applies the slice again.
     */
    public synchronized Result reconcile(UUID operationId, ChunkAccess access) {
        healthy(); Entry entry = Objects.requireNonNull(entries.get(operationId), "Unknown slice");
        if (entry.state == State.COMPLETED) return Result.ALREADY_COMPLETED;
        if (entry.state == State.QUARANTINED) return Result.QUARANTINED;
        if (!entry.target.equals(access.target())) throw new IllegalArgumentException("Wrong chunk for slice operation");
        String receipt = access.receipt(operationId);
        if (receipt != null) {
            UUID receiptProcess; try { receiptProcess = UUID.fromString(receipt); } catch (IllegalArgumentException invalid) { return quarantine(entry, "Invalid chunk receipt"); }
            // A receipt from another process can only reach this process through the chunk, so the
            // entry is completed and its slice body dropped.
            if (!receiptProcess.equals(processId)) { commit(new Entry(entry.operationId, entry.target, entry.planHash, null, State.COMPLETED, null, "")); return Result.ACKNOWLEDGED; }
            // Records this process as the applier when that is not yet journaled, for example when
            // the receipt reached the chunk but the journal still says PENDING.
            if (entry.state != State.APPLIED || !processId.equals(entry.appliedProcess)) commit(new Entry(entry.operationId, entry.target, entry.planHash,
                    entry.slice, State.APPLIED, processId, ""));
            // A receipt written by this process only counts once a later process sees it after the chunk was saved.
            return Result.AWAIT_DURABLE_SAVE;
        }
        // Within the applying process, a missing receipt is not treated as safe to repeat, so the
        // entry is quarantined instead of applied again.
        if (entry.state == State.APPLIED && processId.equals(entry.appliedProcess)) {
            return quarantine(entry, "Applied slice lost its receipt during this process");
        }
        // This first pass only checks, so a foreign block at any position quarantines the entry
        // before a single block is written. Each position must hold its before value (untouched)
        // or its after value (already applied).
        Set<ChunkBlueprint.Position> appliedTilePositions = new HashSet<>();
        for (GeneratedChunkSlice.Change change : entry.slice.changes()) {
            String actual = access.blockData(change.position());
            if (actual.equals(change.before()) || actual.equals(change.after())) continue;
            if (isAppliedBrewingState(entry.slice, change, actual, access)) appliedTilePositions.add(change.position());
            else return quarantine(entry, "Foreign block at " + change.position());
        }
        // The second pass writes only positions that are not already at their after value. It
        // skips accepted brewing stands so their applied bottle flags are not overwritten.
        for (GeneratedChunkSlice.Change change : entry.slice.changes()) {
            if (!appliedTilePositions.contains(change.position()) && !access.blockData(change.position()).equals(change.after())) {
                access.setBlockData(change.position(), change.after());
            }
        }
        // Order: blocks, then tile intents, then the chunk receipt, then the journal commit. If
        // the run stops after the receipt but before the commit, the journal still says PENDING. A
        // later process then completes the entry if the chunk was saved, or checks and applies it
        // again if it was not.
        for (SerializedTileIntent intent : entry.slice.tileIntents()) access.enqueueTile(intent);
        access.receipt(operationId, processId.toString());
        commit(new Entry(entry.operationId, entry.target, entry.planHash, entry.slice, State.APPLIED, processId, ""));
        return Result.APPLIED;
    }

    /**
     * Accepts a brewing stand whose bottle state differs from the plan only when both states are plain
     * bottle states and a brewing-stand tile intent at the same position reports an applied receipt.
     */
    private static boolean isAppliedBrewingState(GeneratedChunkSlice slice, GeneratedChunkSlice.Change change,
                                                 String actual, ChunkAccess access) {
        if (!BREWING_BOTTLE_STATE.matcher(change.after()).matches() || !BREWING_BOTTLE_STATE.matcher(actual).matches()) return false;
        for (SerializedTileIntent intent : slice.tileIntents()) {
            GeneratedBlockStateTarget target = intent.target();
            ChunkBlueprint.Position point = change.position();
            // Only an intent whose material is literally BREWING_STAND and whose x, y and z equal
            // the change position counts. Among several such intents, the first that reports a
            // receipt decides.
            if (!target.expectedMaterial().equals("BREWING_STAND") || target.x() != point.x()
                    || target.y() != point.y() || target.z() != point.z()) continue;
            if (access.hasAppliedTileReceipt(intent)) return true;
        }
        return false;
    }
    /**
     * Keeps the slice and the applier, so the record still decodes and still appears in statuses.
     * Through index, the id leaves the runnable map.
     */
    private Result quarantine(Entry entry, String reason) {
        commit(new Entry(entry.operationId, entry.target, entry.planHash, entry.slice, State.QUARANTINED, entry.appliedProcess, reason));
        return Result.QUARANTINED;
    }
    private void healthy() {
        if (closed) throw new IllegalStateException("Chunk-slice journal is closed");
        if (failed) throw new IllegalStateException("Chunk-slice journal disabled after persistence failure; restart required");
    }
    /**
     * index runs only after the write returns, so memory never runs ahead of disk. Any failure
     * sets failed for the rest of the process.
     */
    private void commit(Entry entry) {
        try { GenerationJournalFiles.write(directory.resolve(entry.operationId + ".slice"), encode(entry)); index(entry); }
        catch (IOException | RuntimeException failure) { failed = true; if (failure instanceof IOException io) throw new UncheckedIOException(io); throw (RuntimeException) failure; }
    }
    /**
     * An entry is runnable when it is PENDING, or APPLIED by another process and still to be
     * confirmed or applied again. All other states remove it, and a chunk with no ids left is
     * dropped from the map.
     */
    private void index(Entry entry) {
        entries.put(entry.operationId, entry);
        Set<UUID> target = runnable.computeIfAbsent(entry.target, ignored -> new LinkedHashSet<>());
        if (entry.state == State.PENDING || (entry.state == State.APPLIED && !processId.equals(entry.appliedProcess))) target.add(entry.operationId);
        else target.remove(entry.operationId);
        if (target.isEmpty()) runnable.remove(entry.target);
    }

    /**
     * The fingerprint covers identity, chunk, and each position with its after value. Before
     * values are left out, so two slices that differ only in before count as the same plan.
     */
    private static byte[] planHash(GeneratedChunkSlice slice) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(out)) {
                data.writeUTF(slice.worldId().toString()); data.writeUTF(slice.instanceId().toString());
                data.writeUTF(slice.feature()); data.writeInt(slice.version());
                data.writeInt(slice.chunkX()); data.writeInt(slice.chunkZ());
                for (GeneratedChunkSlice.Change change : slice.changes()) { writePosition(data, change.position()); data.writeUTF(change.after()); }
                // Tile intents enter the fingerprint only when present.
                if (!slice.tileIntents().isEmpty()) {
                    // Leaving the section out for slices without intents keeps their hash
                    // identical to that of format-1 records. Those records decode with an empty
                    // intent list and must still pass decode's fingerprint check.
                    data.writeUTF("tile-intents-v1"); data.writeInt(slice.tileIntents().size());
                    for (SerializedTileIntent intent : slice.tileIntents()) writeTile(data, intent);
                }
            }
            return digest(out.toByteArray());
        } catch (IOException impossible) { throw new UncheckedIOException(impossible); }
    }
    private static byte[] digest(byte[] bytes) {
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Format 2 layout: magic, version, id, target chunk, the 32-byte hash, state, applier, reason
     * and a presence flag. When the slice is present, its instance, feature, version, changes with
     * before and after values, and tile intents follow. A SHA-256 trailer ends the record.
     */
    private static byte[] encode(Entry entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(MAGIC); data.writeInt(2); data.writeUTF(entry.operationId.toString());
            data.writeUTF(entry.target.worldId.toString()); data.writeInt(entry.target.chunkX); data.writeInt(entry.target.chunkZ);
            data.write(entry.planHash); data.writeUTF(entry.state.name()); data.writeUTF(entry.appliedProcess == null ? "" : entry.appliedProcess.toString());
            data.writeUTF(entry.reason); data.writeBoolean(entry.slice != null);
            if (entry.slice != null) {
                data.writeUTF(entry.slice.instanceId().toString()); data.writeUTF(entry.slice.feature());
                data.writeInt(entry.slice.version()); data.writeInt(entry.slice.changes().size());
                for (GeneratedChunkSlice.Change change : entry.slice.changes()) {
                    writePosition(data, change.position());
                    data.writeUTF(change.before()); data.writeUTF(change.after());
                }
                data.writeInt(entry.slice.tileIntents().size());
                for (SerializedTileIntent intent : entry.slice.tileIntents()) writeTile(data, intent);
            }
        }
        byte[] body = out.toByteArray(); out.write(digest(body));
        // The cap is checked after the digest is appended, matching the size the constructor
        // checks when reading.
        if (out.size() > MAX_FILE_BYTES) throw new IOException("Oversized slice journal");
        return out.toByteArray();
    }
    private static Entry decode(byte[] bytes) throws IOException {
        if (bytes.length < 8 + 32) throw new IOException("Truncated slice journal");
        byte[] body = Arrays.copyOf(bytes, bytes.length - 32);
        if (!MessageDigest.isEqual(digest(body), Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length))) throw new IOException("Slice journal checksum mismatch");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(body))) {
            if (in.readInt() != MAGIC) throw new IOException("Unsupported slice journal magic");
            int format = in.readInt();
            // Format 1 records have no tile-intent section, so their slices decode with no
            // intents.
            if (format < 1 || format > 2) throw new IOException("Unsupported slice journal version");
            // UUID.fromString and State.valueOf throw IllegalArgumentException on bad text. The
            // catch below turns that into an IOException.
            UUID id = UUID.fromString(in.readUTF()); WorldChunk target = new WorldChunk(UUID.fromString(in.readUTF()), in.readInt(), in.readInt());
            byte[] hash = in.readNBytes(32); State state = State.valueOf(in.readUTF()); String process = in.readUTF();
            String reason = in.readUTF(); GeneratedChunkSlice slice = null;
            if (in.readBoolean()) {
                UUID instance = UUID.fromString(in.readUTF()); String feature = in.readUTF(); int version = in.readInt();
                // A stored slice holds 1 to 16,384 changes, and at most 128 tile intents are read.
                int count = in.readInt(); if (count < 1 || count > 16_384) throw new IOException("Invalid slice size");
                List<GeneratedChunkSlice.Change> changes = new ArrayList<>();
                for (int i = 0; i < count; i++) changes.add(new GeneratedChunkSlice.Change(new ChunkBlueprint.Position(in.readInt(), in.readInt(), in.readInt()), in.readUTF(), in.readUTF()));
                List<SerializedTileIntent> intents = new ArrayList<>();
                if (format >= 2) {
                    int intentCount = in.readInt(); if (intentCount < 0 || intentCount > 128) throw new IOException("Invalid tile intent count");
                    for (int i = 0; i < intentCount; i++) intents.add(readTile(in));
                }
                // The id, world and chunk coordinates come from the record header; the slice
                // section does not store them again.
                slice = new GeneratedChunkSlice(id, target.worldId, instance, feature, version, target.chunkX, target.chunkZ, changes, intents);
                // Recomputing the fingerprint ties the stored body to the hash used for collision
                // checks.
                if (!Arrays.equals(hash, planHash(slice))) throw new IOException("Slice plan fingerprint mismatch");
            }
            // A record must end exactly at the trailer, and it must carry a slice unless it is
            // COMPLETED.
            if (in.available() != 0 || (state == State.COMPLETED) != (slice == null)) throw new IOException("Invalid slice lifecycle record");
            return new Entry(id, target, hash, slice, state, process.isEmpty() ? null : UUID.fromString(process), reason);
        } catch (IllegalArgumentException failure) { throw new IOException("Malformed slice journal", failure); }
    }

    /**
     * The payload is written as length-prefixed raw UTF-8 rather than with writeUTF, which is
     * limited to 65,535 encoded bytes.
     */
    private static void writeTile(DataOutputStream data, SerializedTileIntent intent) throws IOException {
        data.writeUTF(intent.operationId().toString()); GeneratedBlockStateTarget target = intent.target();
        data.writeUTF(target.worldId().toString()); data.writeUTF(target.worldName()); data.writeInt(target.x());
        data.writeInt(target.y()); data.writeInt(target.z()); data.writeUTF(target.expectedMaterial());
        byte[] payload = intent.payloadYaml().getBytes(StandardCharsets.UTF_8);
        data.writeInt(payload.length); data.write(payload);
    }
    private static SerializedTileIntent readTile(DataInputStream data) throws IOException {
        UUID operation = UUID.fromString(data.readUTF()); UUID world = UUID.fromString(data.readUTF());
        String name = data.readUTF(); int x = data.readInt(), y = data.readInt(), z = data.readInt();
        String material = data.readUTF(); int length = data.readInt();
        // Reading accepts payloads from 1 byte up to 1 MiB.
        if (length < 1 || length > 1 << 20) throw new IOException("Invalid tile payload length");
        byte[] payload = data.readNBytes(length); if (payload.length != length) throw new EOFException("Truncated tile payload");
        return new SerializedTileIntent(operation, new GeneratedBlockStateTarget(world, name, x, y, z, material), new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * planHash, encode and so encodeBatch all write positions as three big-endian ints in x, y, z
     * order.
     */
    private static void writePosition(DataOutputStream data, ChunkBlueprint.Position p) throws IOException {
        data.writeInt(p.x()); data.writeInt(p.y()); data.writeInt(p.z());
    }
}
