/*
 * Stores each population site's capture progress as one binary ".site" file per world and instance
 * pair, and mirrors those files in an in-memory map. The constructor loads every file and checks
 * that each file's name matches the identity it decodes to. capture adds chunk snapshots until
 * every target of the site is present, which moves the site from CAPTURING to READY; submitted and
 * reject then move it on. Each change is encoded and written to disk before the map is updated.
 * Every public instance method shares the object's lock.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public final class PopulationSiteJournal {
    /**
     * 16 MiB, which is 16,777,216 bytes; it limits how much is read per file, and encode checks
     * each encoding against it, minus the headroom described there.
     */
    public static final int MAX_ENCODED_BYTES = 16 * 1024 * 1024;
    /**
     * Maximum number of distinct block-data strings per site; encode rejects more, and decode
     * rejects larger counts.
     */
    public static final int MAX_PALETTE = 4096;

    /**
     * CAPTURING becomes READY once every target has a snapshot; only READY can become SUBMITTED;
     * reject or a capture that exceeds the budget gives REJECTED from any state except SUBMITTED.
     */
    public enum State { CAPTURING, READY, SUBMITTED, REJECTED }

    /**
     * The reason is empty except for rejected sites. The constructor checks every snapshot against
     * the site and refuses two snapshots for the same chunk.
     */
    public record Status(PopulationSite site, State state, List<PopulationSnapshot> snapshots, String reason) {
        public Status {
            Objects.requireNonNull(site); Objects.requireNonNull(state); Objects.requireNonNull(reason);
            if (reason.length() > 512) throw new IllegalArgumentException("Site reason too long");
            snapshots = List.copyOf(snapshots);
            Set<ChunkBlueprint.ChunkCoordinate> targets = new HashSet<>();
            for (PopulationSnapshot snapshot : snapshots) {
                snapshot.validate(site);
                if (!targets.add(snapshot.target())) throw new IllegalArgumentException("Duplicate target snapshot");
            }
            // Set equality means a READY or SUBMITTED site has exactly one snapshot per target,
            // none missing.
            if ((state == State.READY || state == State.SUBMITTED) && !targets.equals(site.targets()))
                throw new IllegalArgumentException("Incomplete accepted site");
        }
        /**
         * Snapshot columns belong to their own target chunk and targets are distinct, so merging
         * never overwrites an entry.
         */
        public Map<PopulationSite.Column, PopulationSnapshot.ColumnData> columns() {
            Map<PopulationSite.Column, PopulationSnapshot.ColumnData> result = new HashMap<>();
            for (PopulationSnapshot snapshot : snapshots)
                for (PopulationSnapshot.ColumnData column : snapshot.columns()) result.put(column.column(), column);
            return Collections.unmodifiableMap(result);
        }
        public SnapshotView view() { return new SnapshotView(site, columns()); }
    }

    public record SnapshotView(PopulationSite site,
                               Map<PopulationSite.Column, PopulationSnapshot.ColumnData> columns) {
        public SnapshotView { columns = Map.copyOf(columns); }
        /**
         * The world y is turned into an offset from minY, so with minY -64, y 0 reads offset 64; y
         * must lie in [minY, maxY).
         */
        public String blockData(int x, int y, int z) {
            PopulationSnapshot.ColumnData column = columns.get(new PopulationSite.Column(x, z));
            if (column == null) throw new IllegalArgumentException("Outside captured footprint");
            return column.atOffset(y - site.minY());
        }
        /**
         * After each run, y is the exclusive top of that run, so y - 1 is its top block. Example:
         * minY 0 with runs 5 stone then 3 air gives highest 4. A column that is all air returns
         * minY.
         */
        public int highestOccupiedY(int x, int z) {
            PopulationSnapshot.ColumnData column = Objects.requireNonNull(
                    columns.get(new PopulationSite.Column(x, z)), "Missing anchor column");
            int y = site.minY(), highest = site.minY();
            for (PopulationSnapshot.Run run : column.runs()) {
                y += run.length();
                if (!Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air")
                        .contains(run.blockData())) highest = y - 1;
            }
            return highest;
        }
    }

    /**
     * Identity of a site in the map and in its file name.
     */
    private record Key(UUID world, UUID instance) {}

    private final Path directory;
    /**
     * Keeps insertion order, which is sorted filename order on load followed by new sites;
     * statuses() returns entries in this order.
     */
    private final Map<Key, Status> entries = new LinkedHashMap<>();
    /**
     * closed is set by close and failed by a failed write; either one makes healthy() throw, while
     * statuses and status keep working.
     */
    private boolean closed, failed;

    public PopulationSiteJournal(Path directory) {
        // Normalised so that path(site) can be compared exactly with the paths Files.list returns.
        this.directory = directory.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.directory);
            try (Stream<Path> paths = Files.list(this.directory)) {
                for (Path path : paths.filter(p -> p.getFileName().toString().endsWith(".site")).sorted().toList()) {
                    Status status = decode(GenerationJournalFiles.read(path, MAX_ENCODED_BYTES));
                    // A renamed or copied file would decode to an identity whose filename differs,
                    // so two files could claim one key; loading aborts instead.
                    if (!path.equals(path(status.site))) throw new IOException("Site filename identity mismatch");
                    entries.put(key(status.site), status);
                }
            }
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }

    /**
     * Only blocks later mutating calls; no file handles are held between calls.
     */
    public synchronized void close() { closed = true; }
    public synchronized List<Status> statuses() { return List.copyOf(entries.values()); }
    public synchronized Optional<Status> status(UUID world, UUID instance) {
        return Optional.ofNullable(entries.get(new Key(world, instance)));
    }

    /**
     * Returns true when the site is unknown, or when it is still capturing and this target has no
     * snapshot; returns false for READY, SUBMITTED, REJECTED or an already captured target.
     */
    public synchronized boolean needsCapture(PopulationSite site, ChunkBlueprint.ChunkCoordinate target) {
        healthy();
        if (site.columnsIn(target).isEmpty())
            throw new IllegalArgumentException("Target outside site footprint");
        Status existing = entries.get(key(site));
        if (existing == null) return true;
        if (!existing.site.equals(site)) throw new IllegalStateException("Site identity collision");
        return existing.state == State.CAPTURING && existing.snapshots.stream()
                .noneMatch(snapshot -> snapshot.target().equals(target));
    }

    /**
     * Returns the site's state after the call. A duplicate target, or a site that is no longer
     * capturing, returns the existing state without writing anything.
     */
    public synchronized State capture(PopulationSite site, PopulationSnapshot snapshot) {
        healthy(); snapshot.validate(site);
        Status previous = entries.get(key(site));
        if (previous != null && !previous.site.equals(site))
            throw new IllegalStateException("Site identity collision");
        if (previous != null && (previous.state != State.CAPTURING || previous.snapshots.stream()
                .anyMatch(existing -> existing.target().equals(snapshot.target()))))
            return previous.state;
        List<PopulationSnapshot> snapshots = new ArrayList<>(previous == null ? List.of() : previous.snapshots);
        snapshots.add(snapshot);
        // Sorting by target x and then z makes the encoding independent of the order in which
        // snapshots arrive.
        snapshots.sort(Comparator.comparingInt((PopulationSnapshot value) ->
                value.target().x()).thenComparingInt(value -> value.target().z()));
        // Duplicates are refused and every snapshot must match the footprint, so a snapshot count
        // equal to the target count means full coverage.
        Status next = new Status(site, snapshots.size() == site.targets().size() ? State.READY : State.CAPTURING,
                snapshots, "");
        // Encoding before the commit means a palette or size overflow is found before any bytes
        // reach disk. A write failure is not caught here and propagates.
        try { byte[] body = encode(next); commit(next, body); }
        catch (BudgetExceeded exceeded) {
            // The new snapshot is dropped and the earlier ones are kept. They were encoded under
            // the capturing limit, which is 2048 bytes tighter than the full limit that applies to
            // REJECTED.
            Status rejected = new Status(site, State.REJECTED,
                    previous == null ? List.of() : previous.snapshots, exceeded.getMessage());
            commit(rejected, encode(rejected));
        }
        // Read back from the map, so the caller sees whichever status was actually committed.
        return entries.get(key(site)).state;
    }

    public synchronized void submitted(UUID world, UUID instance) {
        // Repeating the call on a SUBMITTED site is a no-op; any state other than READY throws.
        healthy(); Status previous = required(world, instance);
        if (previous.state == State.SUBMITTED) return;
        if (previous.state != State.READY) throw new IllegalStateException("Only complete sites can be submitted");
        Status next = new Status(previous.site, State.SUBMITTED, previous.snapshots, "");
        commit(next, encode(next));
    }

    public synchronized void reject(UUID world, UUID instance, String reason) {
        // Rejecting an already rejected site is a no-op; the snapshots are kept alongside the
        // reason.
        healthy(); Status previous = required(world, instance);
        if (previous.state == State.SUBMITTED)
            throw new IllegalStateException("Cannot reject after geometry submission");
        if (previous.state == State.REJECTED) return;
        Status next = new Status(previous.site, State.REJECTED, previous.snapshots, Objects.requireNonNull(reason));
        commit(next, encode(next));
    }

    private Status required(UUID world, UUID instance) {
        // An unknown world and instance pair throws NullPointerException with "Unknown site".
        return Objects.requireNonNull(entries.get(new Key(world, instance)), "Unknown site");
    }
    private static Key key(PopulationSite site) { return new Key(site.worldId(), site.instanceId()); }
    private Path path(PopulationSite site) {
        // Produces a filename of the form world_instance.site; the constructor relies on this to
        // match files to keys.
        return directory.resolve(site.worldId() + "_" + site.instanceId() + ".site");
    }
    private void healthy() { if (closed || failed) throw new IllegalStateException(
            "Site journal closed or failed; restart required"); }
    private void commit(Status status, byte[] body) {
        // The map changes only after the write succeeds, so memory never gets ahead of disk. On
        // failure, failed stays set until restart.
        try { GenerationJournalFiles.write(path(status.site), body); entries.put(key(status.site), status); }
        catch (IOException failure) { failed = true; throw new UncheckedIOException(failure); }
    }
    /**
     * A private subclass, so capture catches only budget overflows and lets other argument errors
     * propagate.
     */
    private static final class BudgetExceeded extends IllegalArgumentException {
        BudgetExceeded(String message) { super(message); }
    }

    private static byte[] encode(Status status) {
        // Palette indices follow first-seen order; at most 4096 entries means every index fits in
        // the unsigned shorts written below.
        LinkedHashMap<String, Integer> palette = new LinkedHashMap<>();
        for (PopulationSnapshot snapshot : status.snapshots)
            for (PopulationSnapshot.ColumnData column : snapshot.columns())
                for (PopulationSnapshot.Run run : column.runs())
                    palette.computeIfAbsent(run.blockData(), ignored -> palette.size());
        if (palette.size() > MAX_PALETTE) throw new BudgetExceeded("Whole site rejected: block-data palette budget exceeded");
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(bytes)) {
            PopulationSite site = status.site;
            // The layout begins with format version 1; decode reads the fields back in exactly
            // this order.
            out.writeInt(1); out.writeUTF(site.worldId().toString()); out.writeUTF(site.instanceId().toString());
            out.writeUTF(site.feature()); out.writeInt(site.version()); out.writeLong(site.worldSeed());
            out.writeInt(site.anchorX()); out.writeInt(site.anchorZ()); out.writeInt(site.minY()); out.writeInt(site.maxY());
            out.writeInt(site.columns().size());
            for (PopulationSite.Column column : site.columns()) { out.writeInt(column.x()); out.writeInt(column.z()); }
            out.writeUTF(status.state.name()); out.writeUTF(status.reason); out.writeInt(palette.size());
            for (String data : palette.keySet()) out.writeUTF(data);
            out.writeInt(status.snapshots.size());
            // The size is checked after each snapshot is written, with 32 bytes of slack. A
            // capturing or ready site is limited to 16,775,168 bytes and any other state to
            // 16,777,216.
            for (PopulationSnapshot snapshot : status.snapshots) {
                out.writeInt(snapshot.target().x()); out.writeInt(snapshot.target().z()); out.writeInt(snapshot.columns().size());
                for (PopulationSnapshot.ColumnData column : snapshot.columns()) {
                    out.writeInt(column.column().x()); out.writeInt(column.column().z()); out.writeInt(column.runs().size());
                    for (PopulationSnapshot.Run run : column.runs()) {
                        // Run lengths of at most 1024 and palette indices below 4096 both fit in
                        // 16 bits, and decode reads them back as unsigned.
                        out.writeShort(run.length()); out.writeShort(palette.get(run.blockData()));
                    }
                }
                // Sites still capturing or ready keep 2 KiB of headroom below the full file budget.
                if (bytes.size() + 32 > (status.state == State.CAPTURING || status.state == State.READY
                        ? MAX_ENCODED_BYTES - 2048 : MAX_ENCODED_BYTES))
                    throw new BudgetExceeded("Whole site rejected: encoded snapshot budget exceeded");
            }
            return bytes.toByteArray();
        } catch (IOException impossible) { throw new UncheckedIOException(impossible); }
    }

    /**
     * Negative or oversized counts from a corrupted file are turned into IOException before any
     * loop runs.
     */
    private static int count(DataInputStream in, int maximum) throws IOException {
        int value = in.readInt(); if (value < 0 || value > maximum) throw new IOException("Invalid site count");
        return value;
    }

    /**
     * Reads fields in encode's order, with caps of 4096 site columns, 25 snapshots, 256 columns
     * per snapshot and 1024 runs per column. IllegalArgumentException from UUID parsing,
     * State.valueOf or the record constructors becomes IOException.
     */
    private static Status decode(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != 1) throw new IOException("Unsupported site journal version");
            UUID world = UUID.fromString(in.readUTF()), instance = UUID.fromString(in.readUTF());
            String feature = in.readUTF();
            int version = in.readInt(); long seed = in.readLong();
            int x = in.readInt(), z = in.readInt(), minY = in.readInt(), maxY = in.readInt();
            int columnCount = count(in, 4096);
            List<PopulationSite.Column> columns = new ArrayList<>();
            for (int i = 0; i < columnCount; i++) columns.add(new PopulationSite.Column(in.readInt(), in.readInt()));
            PopulationSite site = new PopulationSite(world, instance, feature, version, seed, x, z, minY, maxY, columns);
            State state = State.valueOf(in.readUTF()); String reason = in.readUTF();
            int paletteCount = count(in, MAX_PALETTE); List<String> palette = new ArrayList<>();
            for (int i = 0; i < paletteCount; i++) { String data = in.readUTF(); ChunkBlueprint.requireBlockData(data); palette.add(data); }
            List<PopulationSnapshot> snapshots = new ArrayList<>();
            int snapshotCount = count(in, 25);
            for (int i = 0; i < snapshotCount; i++) {
                ChunkBlueprint.ChunkCoordinate target = new ChunkBlueprint.ChunkCoordinate(in.readInt(), in.readInt());
                List<PopulationSnapshot.ColumnData> data = new ArrayList<>();
                int width = count(in, 256);
                for (int j = 0; j < width; j++) {
                    PopulationSite.Column column = new PopulationSite.Column(in.readInt(), in.readInt());
                    List<PopulationSnapshot.Run> runs = new ArrayList<>();
                    int runCount = count(in, 1024);
                    for (int k = 0; k < runCount; k++) {
                        int length = in.readUnsignedShort(), index = in.readUnsignedShort();
                        // Stops an index from reaching past the palette that was read.
                        if (index >= palette.size()) throw new IOException("Unknown snapshot palette entry");
                        runs.add(new PopulationSnapshot.Run(length, palette.get(index)));
                    }
                    data.add(new PopulationSnapshot.ColumnData(column, runs));
                }
                snapshots.add(new PopulationSnapshot(target, data));
            }
            // On a ByteArrayInputStream, available() is the exact number of unread bytes, so any
            // extra data fails the load.
            if (in.available() != 0) throw new IOException("Trailing site bytes");
            // The Status constructor rechecks the footprint, the duplicates and, for READY or
            // SUBMITTED, completeness.
            return new Status(site, state, snapshots, reason);
        } catch (IllegalArgumentException invalid) { throw new IOException("Invalid site snapshot", invalid); }
    }
}
