package com.talvalor.FastSurvival;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;

import standin.StandinServer;

/**
 * Runs the stand-in server in a folder with the plug-in loaded from its compiled classes, as the
 * server loads it from its jar, and records what the console is told.
 */
public final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Path folder;
    public final StandinServer server;

    public TestServer(Path folder) {
        // A test that failed before stopping its server leaves it running; it is stopped here.
        if (Bukkit.getServer() instanceof StandinServer leftover) {
            leftover.stop();
        }
        this.folder = folder;
        this.server = StandinServer.start(folder, new PrintStream(output, true, StandardCharsets.UTF_8),
                List.of(Path.of("target/classes")));
    }

    /** Lines printed since the last call. */
    public List<String> console() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text.lines().toList();
    }

    /** Stops this server and starts a new one in the same folder. */
    public TestServer restart() {
        server.stop();
        return new TestServer(folder);
    }

    @Override
    public void close() {
        if (Bukkit.getServer() == server) server.stop();
    }
}
