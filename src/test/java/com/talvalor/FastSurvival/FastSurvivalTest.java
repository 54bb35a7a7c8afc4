/*
 * Starts the plug-in in a TestServer and checks that it enables, writes its config, shares its
 * instance and disables when the server stops. It also checks the text that /fshelp sends to a
 * player and to the console, including its error replies. The help output shows a single page.
 */
package com.talvalor.FastSurvival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastSurvivalTest {
    @TempDir
    Path folder;

    @Test
    void enablesWithItsConfigAndDisablesOnStop() {
        // The server is stopped by hand here so that the plug-in can be checked as disabled
        // afterwards.
        TestServer test = new TestServer(folder);
        Plugin plugin = Bukkit.getPluginManager().getPlugin("FastSurvival");
        assertTrue(plugin.isEnabled());
        assertSame(plugin, FastSurvival.getPlugin());
        // Enabling writes config.yml into the plug-in's data folder under the server folder.
        assertTrue(Files.exists(folder.resolve("plugins/FastSurvival/config.yml")));
        test.server.stop();
        assertFalse(plugin.isEnabled());
    }

    @Test
    void helpListsPagesAndExplainsCommands() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = test.join("alex");
            test.server.dispatch(alex, "fshelp");
            // Both replies land in one list; the header comes from the first command and the last
            // two lines from the second.
            test.server.dispatch(alex, "fshelp fshelp");
            List<String> told = test.server.messages(alex);
            assertEquals("FastSurvival commands (1/1)", told.get(0));
            assertTrue(told.contains("/fshelp [page|command] - Lists the FastSurvival commands you may use, or explains one."));
            assertEquals(List.of("/fshelp [page|command]", "Lists the FastSurvival commands you may use, or explains one."),
                    told.subList(told.size() - 2, told.size()));
        }
    }

    @Test
    void helpAnswersItsErrorPaths() {
        try (TestServer test = new TestServer(folder)) {
            test.console();
            // The five lines give too many arguments, two pages outside 1 to 1, a number beyond
            // int range and an unknown command name; the three page lines all get the same range
            // reply.
            for (String line : List.of("fshelp a b", "fshelp 0", "fshelp 2", "fshelp 99999999999", "fshelp nosuch")) {
                test.server.dispatch(test.server.console(), line);
            }
            assertEquals(List.of("Usage: /fshelp [page|command]", "Page must be between 1 and 1.",
                    "Page must be between 1 and 1.", "Page must be between 1 and 1.",
                    "Unknown FastSurvival command: nosuch"), test.console());
        }
    }
}
