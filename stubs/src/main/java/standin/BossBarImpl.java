// Stand-in for Paper's server (see README): boss bars; a player is told when one is shown to them.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

final class BossBarImpl implements BossBar {
    private final String title;
    private final List<Player> players = new ArrayList<>();
    private BarColor color;
    private double progress = 1;
    private boolean visible = true;

    BossBarImpl(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    @Override public String getTitle() { return title; }
    @Override public BarColor getColor() { return color; }
    @Override public void setColor(BarColor newColor) { color = newColor; }
    @Override public double getProgress() { return progress; }

    @Override public void setProgress(double value) {
        if (value < 0 || value > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        progress = value;
    }

    @Override public boolean isVisible() { return visible; }
    @Override public void setVisible(boolean show) { visible = show; }

    @Override public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        ((PlayerImpl) player).tell("(boss bar) " + ChatColor.stripColor(title));
    }

    @Override public void removePlayer(Player player) {
        if (players.remove(player)) ((PlayerImpl) player).tell("(boss bar gone) " + ChatColor.stripColor(title));
    }
    @Override public List<Player> getPlayers() { return List.copyOf(players); }
    /**
     * Clears the list without the notice removePlayer gives; on Paper, removeAll takes the bar off
     * every player's screen, just as removePlayer does for one player.
     */
    @Override public void removeAll() { players.clear(); }
}
