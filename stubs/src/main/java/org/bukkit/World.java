// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;

public interface World extends WorldInfo, PersistentDataHolder {
    enum Environment { NORMAL, NETHER, THE_END }

    Environment getEnvironment();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Block getHighestBlockAt(int x, int z);
    /** The y of the top non-air block of the column. */
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(Location location);
    Biome getBiome(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    Chunk[] getLoadedChunks();
    boolean isChunkLoaded(int x, int z);
    Location getSpawnLocation();
    Difficulty getDifficulty();
    long getTime();
    void setTime(long time);
    <T> void setGameRule(GameRule<T> rule, T value);
    ChunkGenerator getGenerator();
    List<BlockPopulator> getPopulators();
    List<Entity> getEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Entity spawnEntity(Location location, EntityType type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    FallingBlock spawnFallingBlock(Location location, BlockData data);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightning(Location location);
    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks);
    boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                       double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data);
}
