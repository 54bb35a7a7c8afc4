package com.talvalor.FastSurvival;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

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

    /** Sets level-seed in the folder's server.properties, as the README's sites assume (seed 1). */
    public static void levelSeed(Path folder, long seed) {
        try {
            Files.writeString(folder.resolve("server.properties"), "level-seed=" + seed + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A server whose config.yml turns every generated structure off, so that a test sees only what it places. */
    public static TestServer withoutStructures(Path folder) {
        try (InputStream defaults = TestServer.class.getResourceAsStream("/config.yml")) {
            Path config = Files.createDirectories(folder.resolve("plugins/FastSurvival")).resolve("config.yml");
            Files.writeString(config, new String(defaults.readAllBytes(), StandardCharsets.UTF_8).replace(": true", ": false"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new TestServer(folder);
    }

    /** A player past the first-join welcome, its starter items taken and its messages cleared, so a test sees only what follows. */
    public Player join(String name) {
        Player player = server.join(name);
        player.getInventory().clear();
        server.clearMessages(player);
        return player;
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
