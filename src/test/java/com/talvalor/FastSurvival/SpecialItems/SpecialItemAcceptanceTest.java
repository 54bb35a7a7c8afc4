/*
 * Runs three acceptance probes across two server processes that share one root folder: a run
 * phase, then a verify phase after a restart. Before the first start it seeds a legacy data file
 * and a bootstrap marker for the bootstrap probe, and writes a plugin.yml naming MigrationFixture
 * as main. In each phase the fixture runs the probes and writes their answers, and serve reads
 * those answers back.
 */
package com.talvalor.FastSurvival.SpecialItems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three probes' run and verify phases, each in its own server JVM started in the server root. */
class SpecialItemAcceptanceTest {
    @TempDir
    Path temporary;

    /**
     * Starts a new java from the current runtime with the test class path. System properties turn
     * the fixture on and choose the phase, the working directory is the server root, and output
     * plus errors go to the phase's .log file in that root.
     */
    private static List<String> serve(Path root, Path fixture, String phase) throws IOException, InterruptedException {
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dfastsurvival.acceptanceFixture=true",
                "-Dfixture.phase=" + phase, "standin.Console", ".", Path.of("target/classes").toAbsolutePath().toString(),
                fixture.toString())
                .directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve(phase + ".log").toFile()).start();
        // Sending "stop" on standard input and closing it shuts the server down, and the process
        // must exit with 0.
        server.getOutputStream().write("stop\n".getBytes());
        server.getOutputStream().close();
        assertEquals(0, server.waitFor());
        // The path comes from the plug-in name in the fixture's plugin.yml:
        // plugins/FastSurvivalMigrationFixture/<phase>.txt.
        return Files.readAllLines(root.resolve("plugins/FastSurvivalMigrationFixture").resolve(phase + ".txt"));
    }

    @Test
    void probesPassTheirRunAndThenTheirVerifyPhaseAfterARestart() throws IOException, InterruptedException {
        // toRealPath gives the resolved temporary folder, so the root handed to the marker is the
        // same path the server process runs in.
        Path root = temporary.toRealPath().resolve("server");
        Files.createDirectories(root.resolve("SpecialItemData"));
        Files.writeString(root.resolve("legacy-bootstrap.fixture"), LiveSpecialItemBootstrapAcceptanceProbe.marker(root));
        Files.writeString(root.resolve("SpecialItemData/730001.txt"), LiveSpecialItemBootstrapAcceptanceProbe.LEGACY);
        Path fixture = Files.createDirectories(temporary.toRealPath().resolve("fixture"));
        Files.writeString(fixture.resolve("plugin.yml"), "name: FastSurvivalMigrationFixture\nversion: '1'\n"
                + "main: " + MigrationFixture.class.getName() + "\n");

        List<String> run = serve(root, fixture, "run");
        // A probe that throws stops the rest and adds one FAILED line, so fewer than three lines
        // means an earlier probe failed. The prefix check covers a failure in the last probe.
        assertEquals(3, run.size(), run.toString());
        assertTrue(run.get(2).startsWith("live-onEnable-import-byte-exact"), run.toString());
        // The second process uses the same root, so the verify phase sees everything the run phase
        // left on disk.
        List<String> verify = serve(root, fixture, "verify");
        assertEquals(List.of("restart-no-reimport identity43-value12-preserved next45 missing-ready43-failed-closed next46",
                "Paper-ItemStack-inherited-dispatch10cases-new9tier1-new10tier2-legacy-signatures-exclusive-ambiguous-"
                        + "inactive-no-stack-or-data-rewrite",
                "later-JVM-live-binding source-unchanged value6 identity730003-value12-preserved next730005-no-recycled-gap"),
                verify);
    }
}
