// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();
    boolean isSneaking();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void giveExp(int amount);
    int getTotalExperience();
}
