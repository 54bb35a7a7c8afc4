// Stand-in for Paper's server (see README): the console, which may run every command.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

final class ConsoleSender implements CommandSender {
    private final StandinServer server;

    ConsoleSender(StandinServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public void sendMessage(String message) { server.print(ChatColor.stripColor(message)); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    /**
     * Grants every permission, unlike Bukkit's console, which lacks permissions whose default is
     * false.
     */
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
}
