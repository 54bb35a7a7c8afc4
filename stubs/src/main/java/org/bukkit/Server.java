// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Logger getLogger();
    boolean isPrimaryThread();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    PluginCommand getPluginCommand(Plugin plugin, String name);
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID uid);
    World createWorld(WorldCreator creator);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    BlockData createBlockData(String data);
    BlockData createBlockData(Material material);
    ItemFactory getItemFactory();
    Inventory createInventory(InventoryHolder holder, int size, String title);
    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
    boolean addRecipe(Recipe recipe);
    Recipe getRecipe(NamespacedKey key);
    Iterator<Recipe> recipeIterator();
}
