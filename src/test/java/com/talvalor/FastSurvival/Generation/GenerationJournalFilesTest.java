/*
 * Checks that a journal read fails when the file exceeds the given byte cap. It also checks that a
 * write replaces the file's whole content rather than leaving earlier bytes behind.
 */
package com.talvalor.FastSurvival.Generation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationJournalFilesTest {
    @TempDir
    Path folder;

    @Test
    void aReadOverTheCapFailsAndAWriteReplacesTheWholeFile() throws IOException {
        Path journal = folder.resolve("a.activation");
        GenerationJournalFiles.write(journal, new byte[]{1, 2, 3, 4, 5});
        // The shorter second write must not keep the trailing 3, 4, 5 of the first.
        GenerationJournalFiles.write(journal, new byte[]{9, 8});
        assertArrayEquals(new byte[]{9, 8}, GenerationJournalFiles.read(journal, 2));
        // A two-byte file read with a cap of one must fail.
        assertThrows(IOException.class, () -> GenerationJournalFiles.read(journal, 1));
        // Only the journal itself remains in the folder after the two writes.
        assertArrayEquals(new String[]{"a.activation"}, Files.list(folder).map(p -> p.getFileName().toString()).toArray());
    }
}
