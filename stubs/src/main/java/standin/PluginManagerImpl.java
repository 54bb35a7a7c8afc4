// Stand-in for Paper's server (see README): loads plug-ins from jars or folders, dispatches events, checks permissions.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class PluginManagerImpl implements PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler settings) { }

    private final StandinServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    PluginManagerImpl(StandinServer server) { this.server = server; }

    /** Reads plugin.yml from a jar or folder, creates the main class in its own class loader and calls onLoad. */
    JavaPlugin load(Path source) throws IOException, ReflectiveOperationException {
        // The loader's only parent is the server's class loader, so a plug-in cannot see another
        // plug-in's classes, whereas Paper's plug-in loaders can look them up.
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toUri().toURL()}, StandinServer.class.getClassLoader());
        Map<?, ?> yaml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yaml = new Yaml().load(in);
        } catch (NullPointerException missing) {
            throw new IOException("No plugin.yml in " + source, missing);
        }
        PluginDescriptionFile description = new PluginDescriptionFile((String) yaml.get("name"), (String) yaml.get("main"),
                sections(yaml.get("commands")), sections(yaml.get("permissions")));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        Path dataFolder = server.root.resolve("plugins").resolve(description.getName());
        plugin.init(server, description, dataFolder.toFile(), loader);
        plugins.put(description.getName(), plugin);
        description.getPermissions().forEach((name, settings) ->
                permissionDefaults.put(name, String.valueOf(settings.getOrDefault("default", "op")).toLowerCase(Locale.ROOT)));
        description.getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, plugin, (String) settings.get("description"),
                    (String) settings.get("usage"), (String) settings.get("permission"), aliases(settings.get("aliases")));
            commands.put(name, command);
            command.getAliases().forEach(alias -> commands.putIfAbsent(alias, command));
        });
        plugin.onLoad();
        return plugin;
    }

    /** Each key of a plugin.yml map (a command or permission name, dots and all) with its settings. */
    private static Map<String, Map<String, Object>> sections(Object section) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (section instanceof Map<?, ?> map) {
            map.forEach((key, settings) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                if (settings instanceof Map<?, ?> fields) fields.forEach((field, value) -> values.put(String.valueOf(field), value));
                result.put(String.valueOf(key), values);
            });
        }
        return result;
    }

    private static List<String> aliases(Object value) {
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(String.valueOf(value));
    }

    void enable(JavaPlugin plugin) {
        server.getLogger().info("Enabling " + plugin.getName());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError failure) {
            server.getLogger().log(Level.SEVERE, "Error enabling " + plugin.getName(), failure);
            disable(plugin);
        }
    }

    void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException | LinkageError failure) {
            server.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), failure);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    List<JavaPlugin> loaded() { return List.copyOf(plugins.values()); }

    PluginCommand command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Declared defaults: true, false, op or not op; a permission nobody declared is for ops. */
    boolean hasPermission(PlayerImpl player, String permission) {
        if (permission == null) throw new IllegalArgumentException("Permission name cannot be null");
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op" -> !player.op;
            default -> player.op;
        };
    }

    boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = command(parts[0]);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            return command.execute(sender, parts[0], args);
        } catch (RuntimeException failure) {
            server.getLogger().log(Level.SEVERE, "Command /" + line + " failed", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /**
     * A plug-in that is not enabled can still register here, whereas Paper throws
     * IllegalPluginAccessException.
     */
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so private or protected handlers are never registered,
        // whereas Paper also scans the listener's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            // A handler with a wrong signature is skipped silently here, whereas Paper logs an
            // error about the invalid EventHandler method.
            if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, plugin, method, settings));
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings.priority()));
    }

    @Override public void unregisterEvents(Listener listener) { handlers.removeIf(handler -> handler.listener == listener); }

    @Override public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || !handlers.contains(handler)) continue;
            if (handler.settings.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException failure) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to "
                        + handler.plugin.getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(Plugin[]::new); }

    @Override public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }
}
