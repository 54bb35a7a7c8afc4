/*
 * Keeps each item's key=value data in a numbered file "<id>.txt", next to an allocations.txt
 * manifest that holds the highWater counter and per-operation reservations. The constructor
 * imports legacy files once, checks the manifest and raises highWater to at least the highest item
 * file. allocate and resolve then hand out IDs above it; resolve records a pending reservation
 * before initialize writes the data, and marks it ready afterwards. Every file is written through
 * atomicWrite. A failed manifest commit blocks further allocation until a new instance is made.
 * allocate, resolve, initialize, values and set are synchronized on the instance.
 */
package com.talvalor.FastSurvival.SpecialItems;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Allocates special-item IDs and keeps item data in atomically written files. */
final class SpecialItemStore {
    private final Path directory;
    private final Path manifestPath;
    /**
     * In-memory copy of the manifest; it is replaced only after the new version is on disk, so it
     * never runs ahead of the file.
     */
    private Map<String, String> manifest;
    /**
     * Set by a failed commit; after that, allocate and resolve refuse to run because the file on
     * disk may no longer match memory.
     */
    private boolean failed;

    SpecialItemStore(Path directory, Path legacy) {
        this.directory = directory.toAbsolutePath().normalize();
        this.manifestPath = this.directory.resolve("allocations.txt");
        try {
            Files.createDirectories(this.directory);
            boolean initialized = Files.exists(manifestPath);
            // Legacy files are imported only before the first manifest exists, and never from the
            // store's own directory.
            if (!initialized && Files.isDirectory(legacy)
                    && !legacy.toAbsolutePath().normalize().equals(this.directory)) {
                try (Stream<Path> paths = Files.list(legacy)) {
                    for (Path legacyFile : paths.filter(path ->
                            path.getFileName().toString().matches("[0-9]+\\.txt")).toList()) {
                        Path target = this.directory.resolve(legacyFile.getFileName());
                        // An existing target with identical bytes is accepted, so an import that
                        // was interrupted can run again; different content aborts startup.
                        if (Files.exists(target)
                                && !Arrays.equals(Files.readAllBytes(legacyFile),
                                        Files.readAllBytes(target))) {
                            throw new IOException("Conflicting legacy item data: " + legacyFile);
                        }
                        if (!Files.exists(target)) {
                            atomicWrite(target, Files.readAllBytes(legacyFile));
                        }
                    }
                }
            }
            this.manifest = initialized ? read(manifestPath) : new TreeMap<>();
            int highest;
            try (Stream<Path> paths = Files.list(this.directory)) {
                highest = SpecialItemData.getHighestId(paths.map(path -> path.getFileName()
                        .toString()).toList());
            }
            int saved = Integer.parseInt(manifest.getOrDefault("highWater", "0"));
            // An existing manifest must carry highWater; a new manifest starts from 0.
            if (initialized && !manifest.containsKey("highWater")) {
                throw new IOException("Missing allocator high-water mark");
            }
            if (saved < 0) {
                throw new IOException("Negative allocator high-water mark");
            }
            for (Map.Entry<String, String> entry : manifest.entrySet()) {
                if (entry.getKey().equals("highWater")) {
                    continue;
                }
                String[] parts = entry.getValue().split(":");
                // Each reservation key is operation.<36-character UUID>.<slot>, mapped to
                // itemId:classId:state such as "43:9:pending", and itemId may not exceed the saved
                // highWater.
                if (!entry.getKey().matches("operation\\.[0-9a-f-]{36}\\.[0-9]+")
                        || parts.length != 3
                        || Integer.parseInt(parts[0]) <= 0
                        || Integer.parseInt(parts[0]) > saved
                        || Integer.parseInt(parts[1]) <= 0
                        || (!parts[2].equals("pending") && !parts[2].equals("ready"))) {
                    throw new IOException("Invalid allocator reservation " + entry.getKey());
                }
            }
            // The high-water mark never falls below the highest existing item file.
            manifest.put("highWater", Integer.toString(Math.max(saved, highest)));
            // The manifest is always rewritten, which also creates it on first start, so later
            // starts skip the legacy import.
            write(manifestPath, manifest);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    synchronized int allocate() {
        requireHealthy();
        Map<String, String> next = new TreeMap<>(manifest);
        // addExact throws ArithmeticException rather than wrapping at Integer.MAX_VALUE. The new
        // highWater is committed before the ID is returned, so a restart never hands the same ID
        // out again; with highWater 42 this returns 43.
        int id = Math.addExact(Integer.parseInt(next.get("highWater")), 1);
        next.put("highWater", Integer.toString(id));
        commit(next);
        return id;
    }

    /**
     * The first call for an operation and slot reserves highWater+1 as pending and commits it
     * before any item file is written, so a retry after a crash gets the same ID. A pending
     * reservation is initialized if its file is missing, checked against classId and then marked
     * ready. A ready slot only has its stored identity rechecked, and a different classId for the
     * same slot throws.
     */
    synchronized int resolve(UUID operation, int slot, int classId,
            Consumer<SpecialItemData> initializer) {
        requireHealthy();
        Objects.requireNonNull(operation, "operation");
        if (slot < 0) {
            throw new IllegalArgumentException("Negative slot");
        }
        String key = "operation." + operation + "." + slot;
        String reservation = manifest.get(key);
        int id;
        if (reservation == null) {
            Map<String, String> next = new TreeMap<>(manifest);
            id = Math.addExact(Integer.parseInt(next.get("highWater")), 1);
            next.put("highWater", Integer.toString(id));
            next.put(key, id + ":" + classId + ":pending");
            commit(next);
        } else {
            String[] fields = reservation.split(":");
            if (fields.length != 3 || Integer.parseInt(fields[1]) != classId) {
                throw new IllegalStateException("Conflicting special-item reservation " + key);
            }
            id = Integer.parseInt(fields[0]);
            if (fields[2].equals("ready")) {
                requireIdentity(id, classId);
                return id;
            }
            if (!fields[2].equals("pending")) {
                throw new IllegalStateException("Invalid reservation " + key);
            }
        }
        // The file can already exist when an earlier attempt wrote it but stopped before marking
        // the reservation ready.
        if (!exists(id)) {
            initialize(id, initializer);
        }
        requireIdentity(id, classId);
        Map<String, String> next = new TreeMap<>(manifest);
        next.put(key, id + ":" + classId + ":ready");
        commit(next);
        return id;
    }

    /**
     * Existing data is never overwritten. complete adds the receipt and validates before write, so
     * a map that fails validation never reaches disk.
     */
    synchronized void initialize(int id,
            Consumer<SpecialItemData> initializer) {
        if (exists(id)) {
            throw new IllegalStateException("Item data already exists: " + id);
        }
        Map<String, String> values = new TreeMap<>();
        initializer.accept(new SpecialItemData(id, values));
        SpecialItemFields.complete(values);
        write(path(id), values);
    }

    private void requireIdentity(int id, int classId) {
        Map<String, String> values = values(id);
        SpecialItemFields.validate(values, true);
        // The data's id field holds the class ID, not the file's item ID.
        if (!Integer.toString(classId).equals(values.get("id"))) {
            throw new IllegalStateException("Missing/corrupt data for reserved item " + id);
        }
    }

    synchronized Map<String, String> values(int id) {
        return read(path(id));
    }

    synchronized void set(int id, String key, String value) {
        Map<String, String> values = values(id);
        if (!exists(id)) {
            throw new IllegalStateException("Missing item data: " + id);
        }
        values.put(key, value);
        write(path(id), values);
    }

    boolean exists(int id) {
        return Files.isRegularFile(path(id));
    }

    private Path path(int id) {
        if (id <= 0) {
            throw new IllegalArgumentException("Invalid item ID " + id);
        }
        return directory.resolve(id + ".txt");
    }

    private void requireHealthy() {
        if (failed) {
            throw new IllegalStateException(
                    "Special-item allocator requires restart after failed durable write");
        }
    }

    private void commit(Map<String, String> next) {
        try {
            write(manifestPath, next);
            manifest = next;
        } catch (RuntimeException failure) {
            failed = true;
            throw failure;
        }
    }

    /**
     * A missing file gives an empty map. Each line splits at its first '=', so values may contain
     * '='; empty keys, lines without '=' (blank lines included) and repeated keys throw.
     */
    private static Map<String, String> read(Path path) {
        Map<String, String> values = new TreeMap<>();
        if (!Files.exists(path)) {
            return values;
        }
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                int separator = line.indexOf('=');
                if (separator <= 0 || values.put(line.substring(0, separator),
                        line.substring(separator + 1)) != null) {
                    throw new IOException("Malformed special-item data: " + path);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return values;
    }

    private static void write(Path path, Map<String, String> values) {
        StringBuilder text = new StringBuilder();
        // Sorted keys make equal maps produce identical bytes.
        new TreeMap<>(values).forEach((key, value) ->
                text.append(key).append('=').append(value).append('\n'));
        try {
            atomicWrite(path, text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static void forceDirectoryWhereSupported(Path directory, String operatingSystem)
            throws IOException {
        // The directory flush is skipped on Windows.
        if (operatingSystem.toLowerCase(Locale.ROOT).startsWith("windows")) {
            return;
        }
        // Forcing the directory makes the rename just done by atomicWrite persist on storage.
        try (var channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    private static void atomicWrite(Path target, byte[] bytes) throws IOException {
        // TRUNCATE_EXISTING clears any .tmp file left behind by an earlier interrupted write.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // A single channel write may write only part of the buffer, hence the loop.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // The content is forced to storage before the rename, so the renamed file holds
                // the complete bytes.
                channel.force(true);
            }
            // ATOMIC_MOVE lets readers see either the old file or the new one; where atomic moves
            // are unsupported, Files.move throws rather than copying.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            forceDirectoryWhereSupported(target.getParent(), System.getProperty("os.name", ""));
        } finally {
            // After a successful move the temporary file is already gone; after a failure this
            // removes it.
            Files.deleteIfExists(temporary);
        }
    }
}
