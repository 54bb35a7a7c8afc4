// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
    String getTitle();
    BarColor getColor();
    void setColor(BarColor color);
    double getProgress();
    void setProgress(double progress);
    boolean isVisible();
    void setVisible(boolean visible);
    void addPlayer(Player player);
    void removePlayer(Player player);
    List<Player> getPlayers();
    void removeAll();
}
