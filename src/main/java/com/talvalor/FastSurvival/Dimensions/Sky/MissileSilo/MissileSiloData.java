/*
 * Stores each silo's state as keyed entries in the persistent data container of the chunk holding
 * it, and each key joins the silo's block coordinates with a property name, so several silos can
 * share one chunk. Neither constructor loads a chunk; both require it to be loaded already.
 * Turning a silo active adds its coordinate to an encoded list in its chunk's container, and
 * turning it inactive removes the coordinate from both the chunk list and the world-level list.
 * getAllActiveSilos merges those lists and rebuilds objects only for silos that are in loaded
 * chunks and are both active and built. Generation code reaches the same keys through the adapter
 * that is handed to GeneratedSiloState.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Generation.GeneratedActivationQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class MissileSiloData {
    
    // Property keys
    private static final String SILO_PREFIX = "missile_silo_";
    /**
     * The same key names the coordinate list in both chunk and world containers, and the value is
     * the string made by SiloCoordinateRegistry.encode.
     */
    private static final NamespacedKey SILO_LIST_KEY = new NamespacedKey(FastSurvival.getPlugin(), "missile_silo_list");
    
    private final Location location;
    private final Chunk chunk;

    /**
     * requireLoadedChunk throws IllegalStateException for an unloaded chunk rather than loading
     * it.
     */
    public MissileSiloData(Location location) {
        this(location, requireLoadedChunk(location));
    }

    public MissileSiloData(Location location, Chunk loadedChunk) {
        // floorDiv keeps negative coordinates in the right chunk: block x = -1 maps to chunk -1,
        // where plain division would give 0. A null world fails the first test, so every
        // constructed instance has a non-null world.
        if (location.getWorld() == null
                || loadedChunk.getWorld() != location.getWorld()
                || loadedChunk.getX() != Math.floorDiv(location.getBlockX(), 16)
                || loadedChunk.getZ() != Math.floorDiv(location.getBlockZ(), 16)
                || !loadedChunk.isLoaded()) {
            throw new IllegalArgumentException("Silo data requires its already-loaded target chunk");
        }
        // Location is mutable, so the copy stops a caller's later edits from moving the base of
        // every property key.
        this.location = location.clone();
        this.chunk = loadedChunk;
    }

    private static Chunk requireLoadedChunk(Location location) {
        World world = location.getWorld();
        int chunkX = Math.floorDiv(location.getBlockX(), 16);
        int chunkZ = Math.floorDiv(location.getBlockZ(), 16);
        // isChunkLoaded is checked first, so getChunkAt only ever returns a chunk that is already
        // loaded.
        if (world == null || !world.isChunkLoaded(chunkX, chunkZ)) {
            throw new IllegalStateException("Refusing to load an unloaded silo chunk");
        }
        return world.getChunkAt(chunkX, chunkZ);
    }
    
    // Create key with location ID
    private NamespacedKey getKey(String property) {
        // Block (10, 64, -3) with property "active" gives the key "missile_silo_10_64_-3_active",
        // so each property is scoped to one silo.
        String locKey = location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ();
        return new NamespacedKey(FastSurvival.getPlugin(), SILO_PREFIX + locKey + "_" + property);
    }
    
    private PersistentDataContainer getContainer() {
        return chunk.getPersistentDataContainer();
    }
    
    // Getters
    public boolean isActive() {
        // Absent keys fall back to defaults, so a silo that was never written reads as inactive,
        // enabled and unbuilt.
        return getContainer().getOrDefault(getKey("active"), PersistentDataType.BOOLEAN, false);
    }
    
    public boolean isEnabled() {
        return getContainer().getOrDefault(getKey("enabled"), PersistentDataType.BOOLEAN, true);
    }
    
    public boolean isBuilt() {
        return getContainer().getOrDefault(getKey("built"), PersistentDataType.BOOLEAN, false);
    }
    
    public int getCooldownTicks() {
        return getContainer().getOrDefault(getKey("cooldown"), PersistentDataType.INTEGER, 0);
    }
    
    public int getMissileCount() {
        // An unset count reads as 5, while initialize stores 20.
        return getContainer().getOrDefault(getKey("missiles"), PersistentDataType.INTEGER, 5);
    }
    
    public int getMaxMissiles() {
        // The cap is fixed and not stored, and setMissileCount clamps to it.
        return 20;
    }
    
    public float getRange() {
        return getContainer().getOrDefault(getKey("range"), PersistentDataType.FLOAT, 45.0f);
    }
    
    public float getYield() {
        return getContainer().getOrDefault(getKey("yield"), PersistentDataType.FLOAT, 2.0f);
    }
    
    public long getLastFiredTime() {
        return getContainer().getOrDefault(getKey("lastFired"), PersistentDataType.LONG, 0L);
    }
    
    public int getTotalLaunches() {
        return getContainer().getOrDefault(getKey("totalLaunches"), PersistentDataType.INTEGER, 0);
    }
    
    public Location getLocation() {
        return location.clone();
    }
    
    // Setters
    public void setActive(boolean active) {
        // The flag and registry membership change together: true adds the coordinate to the chunk
        // list, and false strips it from both the chunk and world lists.
        getContainer().set(getKey("active"), PersistentDataType.BOOLEAN, active);
        if (active) {
            registerSilo();
        } else {
            unregisterSilo();
        }
    }
    
    public void setEnabled(boolean enabled) {
        getContainer().set(getKey("enabled"), PersistentDataType.BOOLEAN, enabled);
    }
    
    public void setBuilt(boolean built) {
        getContainer().set(getKey("built"), PersistentDataType.BOOLEAN, built);
    }
    
    public void setCooldownTicks(int ticks) {
        getContainer().set(getKey("cooldown"), PersistentDataType.INTEGER, ticks);
    }

    public void setMissileCount(int count) {
        // Clamped to 0..20, so 25 is stored as 20 and -3 as 0.
        getContainer().set(getKey("missiles"), PersistentDataType.INTEGER, Math.max(0, Math.min(count, getMaxMissiles())));
    }
    
    public void setRange(float range) {
        getContainer().set(getKey("range"), PersistentDataType.FLOAT, range);
    }
    
    public void setYield(float yieldValue) {
        getContainer().set(getKey("yield"), PersistentDataType.FLOAT, yieldValue);
    }
    
    public void setLastFiredTime(long time) {
        getContainer().set(getKey("lastFired"), PersistentDataType.LONG, time);
    }
    
    public void incrementTotalLaunches() {
        // Read-modify-write; an unset total counts as 0, so the first call stores 1.
        int total = getTotalLaunches() + 1;
        getContainer().set(getKey("totalLaunches"), PersistentDataType.INTEGER, total);
    }
    
    /**
     * Built from the same block coordinates that getKey uses, so a registry entry turned back into
     * a Location finds this silo's properties.
     */
    private SiloCoordinateRegistry.Coordinate coordinate() {
        return new SiloCoordinateRegistry.Coordinate(
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Parses the chunk's list (an empty string when the key is absent), adds this coordinate and
     * writes it back. Only the chunk container is written, never the world one.
     */
    private void registerSilo() {
        Set<SiloCoordinateRegistry.Coordinate> coordinates =
                SiloCoordinateRegistry.parse(getContainer().getOrDefault(
                        SILO_LIST_KEY, PersistentDataType.STRING, ""));
        coordinates.add(coordinate());
        getContainer().set(SILO_LIST_KEY, PersistentDataType.STRING,
                SiloCoordinateRegistry.encode(coordinates));
    }

    private void unregisterSilo() {
        // The world is non-null by the constructor check, so the world container can always be
        // reached here.
        for (PersistentDataContainer container : List.of(getContainer(),
                location.getWorld().getPersistentDataContainer())) {
            Set<SiloCoordinateRegistry.Coordinate> coordinates =
                    SiloCoordinateRegistry.parse(container.getOrDefault(
                            SILO_LIST_KEY, PersistentDataType.STRING, ""));
            coordinates.remove(coordinate());
            // The list is written back even when nothing was removed, so an absent key becomes the
            // encoding of an empty set.
            container.set(SILO_LIST_KEY, PersistentDataType.STRING,
                    SiloCoordinateRegistry.encode(coordinates));
        }
    }
    
    // Static methods
    public static List<MissileSiloData> getAllActiveSilos(World world) {
        List<MissileSiloData> silos = new ArrayList<>();
        // A null world yields an empty list rather than an exception.
        if (world == null) {
            return silos;
        }
        Set<SiloCoordinateRegistry.Coordinate> coordinates =
                SiloCoordinateRegistry.parse(world.getPersistentDataContainer().getOrDefault(
                        SILO_LIST_KEY, PersistentDataType.STRING, ""));
        // Loaded chunks are indexed by chunk key so the second pass can find a coordinate's chunk
        // without loading anything.
        Map<Long, Chunk> loaded = new HashMap<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            loaded.put(Chunk.getChunkKey(chunk.getX(), chunk.getZ()), chunk);
            for (SiloCoordinateRegistry.Coordinate coordinate : SiloCoordinateRegistry.parse(
                    chunk.getPersistentDataContainer().getOrDefault(
                            SILO_LIST_KEY, PersistentDataType.STRING, ""))) {
                // Only coordinates that really lie in the listing chunk are kept: x = 40 belongs
                // to chunk 2, so an entry for it stored in chunk 3's list is ignored.
                if (Math.floorDiv(coordinate.x(), 16) == chunk.getX()
                        && Math.floorDiv(coordinate.z(), 16) == chunk.getZ()) {
                    coordinates.add(coordinate);
                }
            }
        }
        for (SiloCoordinateRegistry.Coordinate coordinate : coordinates) {
            Chunk chunk = loaded.get(Chunk.getChunkKey(
                    Math.floorDiv(coordinate.x(), 16), Math.floorDiv(coordinate.z(), 16)));
            // Coordinates from the world list whose chunk is not loaded are skipped, not loaded.
            if (chunk == null || !chunk.isLoaded()) continue;
            MissileSiloData data = new MissileSiloData(
                    new Location(world, coordinate.x(), coordinate.y(), coordinate.z()), chunk);
            // Being listed is not enough; both flags must be set, so a freshly initialized silo,
            // which is unbuilt, stays out until it is built.
            if (data.isActive() && data.isBuilt()) {
                silos.add(data);
            }
        }
        return silos;
    }
    
    public static List<MissileSiloData> getAllActiveSilos() {
        List<MissileSiloData> allSilos = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            // Results are concatenated world by world, in the order Bukkit.getWorlds returns them.
            allSilos.addAll(getAllActiveSilos(world));
        }
        return allSilos;
    }

    private GeneratedSiloState.Properties generatedProperties() {
        // Exposes this silo's keys by plain name to GeneratedSiloState; reads have to pick a data
        // type for each name because the container needs one.
        return new GeneratedSiloState.Properties() {
            @Override
            public boolean has(String name) {
                return getContainer().has(getKey(name));
            }

            @Override
            public Object get(String name) {
                NamespacedKey key = getKey(name);
                return switch (name) {
                    case "generation_action" -> getContainer().get(key, PersistentDataType.STRING);
                    case "active", "enabled", "built", "generation_ready" ->
                        getContainer().get(key, PersistentDataType.BOOLEAN);
                    case "range", "yield" ->
                        getContainer().get(key, PersistentDataType.FLOAT);
                    case "lastFired" ->
                        getContainer().get(key, PersistentDataType.LONG);
                    // Any name not listed, such as "cooldown" or "missiles", is read as an
                    // INTEGER.
                    default -> getContainer().get(key, PersistentDataType.INTEGER);
                };
            }

            @Override
            public void set(String name, Object value) {
                NamespacedKey key = getKey(name);
                // The type is taken from the runtime class of the value; anything other than
                // String, Boolean, Integer or Float, Long included, throws
                // IllegalArgumentException.
                if (value instanceof String text) {
                    getContainer().set(key, PersistentDataType.STRING, text);
                } else if (value instanceof Boolean flag) {
                    getContainer().set(key, PersistentDataType.BOOLEAN, flag);
                } else if (value instanceof Integer number) {
                    getContainer().set(key, PersistentDataType.INTEGER, number);
                } else if (value instanceof Float number) {
                    getContainer().set(key, PersistentDataType.FLOAT, number);
                } else {
                    throw new IllegalArgumentException("Unsupported generated silo field");
                }
            }
        };
    }

    public boolean isGeneratedFor(UUID action) {
        // Returns false when no action is stored, because equals(null) is false.
        return action.toString().equals(getContainer().get(
                getKey("generation_action"), PersistentDataType.STRING));
    }

    public GeneratedSiloState.State generatedState(UUID action) {
        return GeneratedSiloState.inspect(generatedProperties(), action);
    }

    public void initializeGenerated(UUID action) {
        GeneratedSiloState.initialize(generatedProperties(), action);
        // Registration depends on the flags as they stand after generated initialization, so a
        // silo generated inactive or unbuilt is not listed.
        if (isActive() && isBuilt()) {
            registerSilo();
        }
    }

    // Initialize new silo with sane values
    public void initialize() {
        // This call registers the coordinate at once even though built is false; getAllActiveSilos
        // still skips the silo until setBuilt(true).
        setActive(true);
        setEnabled(true);
        setBuilt(false); // Must be built in-world first
        setCooldownTicks(0);
        setMissileCount(20);
        setRange(45.0f);
        setYield(2.0f);
    }
    
    public void destroy() {
        // A stored generation action is handed to GeneratedActivationQueue before the flags are
        // cleared; UUID.fromString throws on a malformed string. After destroy the other property
        // keys remain in the container.
        String action = getContainer().get(getKey("generation_action"), PersistentDataType.STRING);
        if (action != null) {
            GeneratedActivationQueue.consumeSilo(UUID.fromString(action), "Silo explicitly destroyed");
        }
        setActive(false);
        setBuilt(false);
    }
}
