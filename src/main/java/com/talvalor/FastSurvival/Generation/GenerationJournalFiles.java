/*
 * Reads journal files under a size cap, and replaces them durably: the bytes go to a sibling
 * temporary file that is forced to disk, atomically renamed over the target, and then the parent
 * directory is forced so the rename persists.
 */
package com.talvalor.FastSurvival.Generation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

/** Size-capped reads and atomic, durable replacement of the generation journals' files. */
public final class GenerationJournalFiles {
    private GenerationJournalFiles() {
    }

    /** The whole file; a file larger than maxBytes is an IOException. */
    public static byte[] read(Path path, int maxBytes) throws IOException {
        // The size is checked before reading, so an oversized file is rejected without loading it;
        // exactly maxBytes still passes.
        if (Files.size(path) > maxBytes) throw new IOException("Oversized journal file " + path);
        return Files.readAllBytes(path);
    }

    public static void write(Path target, byte[] bytes) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        // If any step throws, finally removes the temporary file; after a successful move it no
        // longer exists, so the delete does nothing.
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                // A channel write may take only part of the buffer, hence the loop; force(true)
                // puts the bytes on disk before the rename exposes them.
                ByteBuffer buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true);
            }
            // Readers see either the old file or the complete new one, never a partial write.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            forceDirectory(target.getParent());
        } finally { Files.deleteIfExists(temporary); }
    }
    static void forceDirectory(Path directory) throws IOException {
        // A missing os.name property reads as empty and counts as non-Windows, so the directory is
        // forced.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) { channel.force(true); }
        }
    }
}
