// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;

    /** The loader's hook: called once, before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(description.getName());
    }

    /** The loader's hook: enables or disables the plug-in. */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override public final String getName() { return description.getName(); }
    /** The plug-in's namespace: its name in lower case. */
    public final String namespace() { return getName().toLowerCase(Locale.ROOT); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    public final PluginCommand getCommand(String name) { return server.getPluginCommand(this, name); }

    @Override public FileConfiguration getConfig() {
        // Unlike Paper, this stub does not set the jar's config.yml as defaults, so a key missing
        // from the data folder's file reads as absent rather than falling back to the jar's value.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    /** Copies config.yml out of the plug-in jar unless the data folder already holds one. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The plug-in has no config.yml");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Clearing the cache makes the next getConfig read the file just copied; Paper's
        // saveDefaultConfig only copies the file and leaves the loaded configuration as it was.
        config = null;
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
}
