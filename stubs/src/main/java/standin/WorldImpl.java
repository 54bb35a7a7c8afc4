// Stand-in for Paper's server (see README): a world of chunks generated on demand, with its entities.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A chunk is first generated as terrain (noise, surface, bedrock, caves), then populated once the
 * chunks around it have terrain, then loaded. Loaded chunks fire their events and hold their
 * entities; unloading saves them.
 */
final class WorldImpl implements World {
    final StandinServer server;
    final Path folder;
    private final String name;
    private final UUID uid;
    private final long seed;
    private final Environment environment;
    private final ChunkGenerator generator;
    BiomeProvider biomes;
    private final int minHeight, maxHeight;
    private final Map<Long, ChunkImpl> chunks = new HashMap<>();
    private final Set<Long> populating = new HashSet<>();
    private final List<BlockPopulator> populators = new ArrayList<>();
    private final Map<UUID, EntityImpl> entities = new LinkedHashMap<>();
    PdcImpl pdc = new PdcImpl();
    Location spawn;
    long time;
    boolean daylightCycle = true;

    WorldImpl(StandinServer server, Path folder, String name, UUID uid, long seed, Environment environment,
              ChunkGenerator generator, BiomeProvider biomes) {
        this.server = server;
        this.folder = folder;
        this.name = name;
        this.uid = uid;
        this.seed = seed;
        this.environment = environment;
        this.generator = generator;
        this.biomes = biomes;
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
    }

    private static long key(int x, int z) { return Chunk.getChunkKey(x, z); }

    /** The chunk with at least its terrain, read from disk or generated. */
    ChunkImpl terrain(int x, int z) {
        ChunkImpl chunk = chunks.get(key(x, z));
        if (chunk == null) {
            chunk = WorldStore.readChunk(this, x, z);
            if (chunk == null) chunk = generate(x, z);
            chunks.put(key(x, z), chunk);
        }
        return chunk;
    }

    private ChunkImpl generate(int x, int z) {
        ChunkImpl chunk = new ChunkImpl(this, x, z);
        ChunkDataImpl data = new ChunkDataImpl(chunk);
        Random random = new Random(seed ^ key(x, z) * 0x9E3779B97F4A7C15L);
        generator.generateNoise(this, random, x, z, data);
        generator.generateSurface(this, random, x, z, data);
        generator.generateBedrock(this, random, x, z, data);
        generator.generateCaves(this, random, x, z, data);
        for (int y = minHeight; y < maxHeight; y += 4) {
            for (int lz = 0; lz < 16; lz += 4) {
                for (int lx = 0; lx < 16; lx += 4) {
                    chunk.biomes[chunk.biomeIndex(lx, y, lz)] = biomes.getBiome(this, x << 4 | lx, y, z << 4 | lz);
                }
            }
        }
        return chunk;
    }

    /** The chunk, populated: its neighbours get terrain first, then every populator runs once. */
    ChunkImpl populated(int x, int z) {
        ChunkImpl chunk = terrain(x, z);
        if (chunk.populated || !populating.add(key(x, z))) return chunk;
        try {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) terrain(x + dx, z + dz);
            List<BlockPopulator> all = new ArrayList<>(generator.getDefaultPopulators(this));
            all.addAll(populators);
            LimitedRegionImpl region = new LimitedRegionImpl(this, x, z);
            for (BlockPopulator populator : all) {
                try {
                    populator.populate(this, new Random(seed ^ key(x, z) * 0x632BE59BD9B4E019L), x, z, region);
                } catch (RuntimeException | LinkageError failure) {
                    server.getLogger().log(Level.SEVERE, "Populator " + populator.getClass().getSimpleName()
                            + " failed in chunk " + x + "," + z + " of " + name, failure);
                }
            }
            chunk.populated = true;
        } finally {
            populating.remove(key(x, z));
        }
        return chunk;
    }

    /** The chunk, populated and loaded; loading it fires its load events. */
    ChunkImpl loadedChunk(int x, int z) {
        ChunkImpl chunk = terrain(x, z);
        if (chunk.loaded) return chunk;
        boolean fresh = !chunk.populated;
        populated(x, z);
        if (chunk.loaded) return chunk;
        chunk.loaded = true;
        List<Entity> restored = new ArrayList<>(chunk.stored);
        for (EntityImpl entity : chunk.stored) entities.put(entity.uuid, entity);
        chunk.stored = new ArrayList<>();
        server.callEvent(new ChunkLoadEvent(chunk, fresh));
        if (fresh) server.callEvent(new ChunkPopulateEvent(chunk));
        server.callEvent(new EntitiesLoadEvent(chunk, restored));
        return chunk;
    }

    /** Saves and unloads a loaded chunk; its entities leave the world with it. */
    boolean unload(ChunkImpl chunk) {
        if (!chunk.loaded) return false;
        server.callEvent(new ChunkUnloadEvent(chunk));
        List<Entity> leaving = new ArrayList<>();
        for (EntityImpl entity : List.copyOf(entities.values())) {
            if (!(entity instanceof PlayerImpl) && entity.chunkX() == chunk.x && entity.chunkZ() == chunk.z) {
                leaving.add(entity);
                entities.remove(entity.uuid);
                chunk.stored.add(entity);
            }
        }
        server.callEvent(new EntitiesUnloadEvent(chunk, leaving));
        chunk.loaded = false;
        WorldStore.writeChunk(chunk);
        return true;
    }

    Collection<ChunkImpl> chunks() { return chunks.values(); }
    Map<UUID, EntityImpl> entityMap() { return entities; }
    List<EntityImpl> entities() { return List.copyOf(entities.values()); }

    void tick() {
        if (daylightCycle) time = (time + 1) % 24000;
        for (EntityImpl entity : entities()) if (!entity.isDead()) entity.tick();
    }

    /** Living entities within the radius take damage that falls off with distance. */
    void hurt(Location center, double radius, EntityDamageEvent.DamageCause cause, Entity source) {
        for (Entity near : getNearbyEntities(center, radius, radius, radius)) {
            double distance = near.getLocation().distance(center);
            if (near != source && near instanceof LivingImpl living && distance <= radius) {
                living.damage(Math.max(1, (radius - distance) * 2), cause);
            }
        }
    }

    <T extends EntityImpl> T add(T entity) {
        loadedChunk(entity.chunkX(), entity.chunkZ());
        entities.put(entity.uuid, entity);
        return entity;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public long getSeed() { return seed; }
    @Override public int getMinHeight() { return minHeight; }
    @Override public int getMaxHeight() { return maxHeight; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public Block getBlockAt(int x, int y, int z) { return new BlockImpl(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public int getHighestBlockYAt(int x, int z) { return loadedChunk(x >> 4, z >> 4).highest(x & 15, z & 15); }
    @Override public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    @Override public Biome getBiome(int x, int y, int z) {
        ChunkImpl chunk = terrain(x >> 4, z >> 4);
        return chunk.biomes[chunk.biomeIndex(x & 15, Math.max(minHeight, Math.min(maxHeight - 1, y)), z & 15)];
    }

    @Override public Chunk getChunkAt(int x, int z) { return loadedChunk(x, z); }
    @Override public Chunk[] getLoadedChunks() { return chunks.values().stream().filter(c -> c.loaded).toArray(Chunk[]::new); }

    @Override public boolean isChunkLoaded(int x, int z) {
        ChunkImpl chunk = chunks.get(key(x, z));
        return chunk != null && chunk.loaded;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }
    /**
     * Always NORMAL here, whatever difficulty has been set, while Paper reports the world's own
     * setting.
     */
    @Override public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    @Override public long getTime() { return time; }
    /**
     * The raw value is stored without wrapping, so after setTime(30000) getTime returns 30000
     * until the next tick reduces it to 6001. Paper always reports a time of day from 0 to 23999.
     */
    @Override public void setTime(long newTime) { time = newTime; }

    /**
     * Only the daylight cycle rule has any effect and every other rule is dropped, whereas Paper
     * stores and applies each rule.
     */
    @Override public <T> void setGameRule(GameRule<T> rule, T value) {
        if (rule == GameRule.DO_DAYLIGHT_CYCLE) daylightCycle = (Boolean) value;
    }

    @Override public ChunkGenerator getGenerator() { return generator; }
    @Override public List<BlockPopulator> getPopulators() { return populators; }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    @Override public List<Player> getPlayers() {
        return entities.values().stream().filter(e -> e instanceof PlayerImpl p && p.online).map(e -> (Player) e).toList();
    }

    /**
     * Only each entity's position is tested against the box, while Paper checks the box against
     * the entity's bounding box, so a large mob whose edge reaches into the box is missed here.
     */
    @Override public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (EntityImpl entity : entities.values()) {
            Location l = entity.location;
            if (!entity.isDead() && Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y
                    && Math.abs(l.getZ() - at.getZ()) <= z) near.add(entity);
        }
        return near;
    }

    @Override public Entity spawnEntity(Location at, EntityType type) { return add(Mobs.create(type, at)); }

    @Override public <T extends Entity> T spawn(Location at, Class<T> kind, Consumer<? super T> function) {
        T entity = kind.cast(Mobs.create(Mobs.type(kind), at));
        if (function != null) function.accept(entity);
        add((EntityImpl) entity);
        return entity;
    }

    @Override public FallingBlock spawnFallingBlock(Location at, BlockData data) { return add(new Mobs.Falling(at, data)); }
    /**
     * The item drops at the exact location, whereas Paper adds a small random offset.
     */
    @Override public Item dropItemNaturally(Location at, ItemStack item) { return add(new Mobs.Dropped(at, item.clone())); }

    @Override public LightningStrike strikeLightning(Location at) {
        Mobs.Lightning bolt = add(new Mobs.Lightning(at));
        hurt(at, 3, EntityDamageEvent.DamageCause.LIGHTNING, bolt);
        return bolt;
    }

    /**
     * setFire is ignored, the result is always true, and every block in the sphere except bedrock
     * becomes air with no drops. Paper can start fires, returns false when the explosion event is
     * cancelled, and lets blast resistance spare blocks.
     */
    @Override public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks) {
        if (breakBlocks) {
            int r = (int) Math.ceil(power);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                Block block = getBlockAt(at.clone().add(dx, dy, dz));
                if (dx * dx + dy * dy + dz * dz <= power * power && block.getY() >= minHeight && block.getY() < maxHeight
                        && block.getType() != Material.BEDROCK) block.setType(Material.AIR);
            }
        }
        if (power > 0) hurt(at, power * 2, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, null);
        return true;
    }

    @Override public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(new Location(this, x, y, z), power, setFire, breakBlocks);
    }

    /**
     * Sounds and particles do nothing in this stub, while Paper sends them to nearby players.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { }
    @Override public void spawnParticle(Particle particle, Location location, int count) { }
    @Override public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) { }
    @Override public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) { }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, T data) { }
    @Override public String toString() { return "World{" + name + "}"; }
}
