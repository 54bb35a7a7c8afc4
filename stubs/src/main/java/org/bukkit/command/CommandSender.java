// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    String getName();
    Server getServer();
    void sendMessage(String message);
    boolean hasPermission(String permission);
    boolean isOp();
}
