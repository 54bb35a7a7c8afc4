/*
 * Stores one turret's state as separate entries in the persistent data container of the chunk
 * holding its block. Each instance holds only a location, that chunk's container and a
 * coordinate-based key prefix. Every getter and setter builds a plugin-namespaced key from that
 * prefix plus a fixed suffix and reads or writes the container directly, so there is no in-memory
 * copy to keep in sync. getOrCreate and migrateFromOld write a full set of entries, and a stored
 * integer "id" entry is what marks a location as holding a turret. Lists are flattened to
 * comma-joined strings, with enum lists stored by ordinal.
 */
package com.talvalor.FastSurvival.Turrets;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.ArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Turret data stored in the chunk's PersistentDataContainer.
 * Every value is kept under a key prefixed with the turret's block coordinates.
 */
public class ModernTurretData {
    private final Location location;
    private final PersistentDataContainer container;
    /**
     * The prefix has the form "turret_X_Y_Z_" built from block coordinates. For example, block
     * (10, 64, -3) gives "turret_10_64_-3_". The world name is not part of it; separation between
     * worlds comes only from each chunk having its own container.
     */
    private final String locationKey;
    
    private NamespacedKey getKey(String suffix) {
        // Only the prefix tells turrets apart. Two turrets in the same chunk share one container,
        // and each suffix such as "health" becomes a distinct key per location.
        return new NamespacedKey(FastSurvival.getPlugin(), locationKey + suffix);
    }
    
    /**
     * The constructor writes nothing, so building an instance at an empty location leaves the
     * chunk unchanged, and every getter returns its fallback default.
     */
    public ModernTurretData(Location location) {
        this.location = location;
        Chunk chunk = location.getChunk();
        this.container = chunk.getPersistentDataContainer();
        // This format must stay identical to the one rebuilt in isTurret, or that check will look
        // under different keys than the accessors use.
        this.locationKey = "turret_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ() + "_";
    }
    
    /**
     * Gets or creates turret data at the specified location
     */
    public static ModernTurretData getOrCreate(Location location, int id) {
        // Any stored id counts as an existing turret, even -1. In that case the passed id is
        // ignored and the stored values are returned untouched.
        ModernTurretData data = new ModernTurretData(location);
        
        // Check if turret already exists
        if (data.hasId()) {
            return data;
        }
        
        // Create new turret
        data.setId(id);
        // Most values written here equal the getters' fallbacks, such as tier 1 and health 150.
        // "active" differs: it is written as true but reads as false when absent. last_mod is not
        // written, so it reads as 0 until set.
        data.setActive(true);
        data.setBuilt(false);
        data.setEnabled(true);
        data.setNoPlayers(false);
        data.setTier(1);
        data.setHealth(150);
        data.setMaxHealth(150);
        data.setElapsedRegenTicks(0);
        data.setKills(0);
        data.setTicks(0L);
        data.setNormalShots(0L);
        data.setOwner("");
        data.setFriendlyPlayers(new ArrayList<>());
        data.setAttackGroups(new ArrayList<>());
        data.setUpgrades(new ArrayList<>());

        // save has an empty body; the setters above have already written every entry to the
        // container.
        data.save();
        return data;
    }
    
    /**
     * Saves the turret data (automatic with PDC, but kept for compatibility)
     */
    public void save() {
        // PDC automatically saves data, no manual save needed
        // Data is stored at chunk level and persists automatically
    }
    
    // Core methods
    public int getId() { 
        // A missing id reads as -1, which is the value exists() treats as "no turret".
        return container.getOrDefault(getKey("id"), PersistentDataType.INTEGER, -1); 
    }
    
    public Boolean getActive() { 
        return container.getOrDefault(getKey("active"), PersistentDataType.BOOLEAN, false); 
    }
    
    public Boolean getBuilt() { 
        return container.getOrDefault(getKey("built"), PersistentDataType.BOOLEAN, false); 
    }
    
    public Boolean getEnabled() { 
        // Unlike the other flags, a missing "enabled" entry reads as true.
        return container.getOrDefault(getKey("enabled"), PersistentDataType.BOOLEAN, true); 
    }
    
    public Boolean getNoPlayers() { 
        return container.getOrDefault(getKey("no_players"), PersistentDataType.BOOLEAN, false); 
    }
    
    public int getTier() { 
        return container.getOrDefault(getKey("tier"), PersistentDataType.INTEGER, 1); 
    }
    
    public int getHealth() { 
        return container.getOrDefault(getKey("health"), PersistentDataType.INTEGER, 150); 
    }
    
    public int getMaxHealth() { 
        return container.getOrDefault(getKey("max_health"), PersistentDataType.INTEGER, 150); 
    }
    
    public int getElapsedRegenTicks() { 
        return container.getOrDefault(getKey("regen_ticks"), PersistentDataType.INTEGER, 0); 
    }
    
    public long getLastTimeModified() { 
        return container.getOrDefault(getKey("last_mod"), PersistentDataType.LONG, 0L); 
    }
    
    public int getKills() { 
        return container.getOrDefault(getKey("kills"), PersistentDataType.INTEGER, 0); 
    }
    
    public long getTicks() { 
        return container.getOrDefault(getKey("ticks"), PersistentDataType.LONG, 0L); 
    }
    
    public long getNormalShots() { 
        return container.getOrDefault(getKey("normal_shots"), PersistentDataType.LONG, 0L); 
    }
    
    public Location getLocation() { 
        // A clone is returned so that a caller moving the returned location cannot change what
        // this object reports. The key prefix was already fixed in the constructor.
        return location.clone(); 
    }
    
    // String arrays storage using simple comma-separated strings
    public String getOwner() { 
        return container.getOrDefault(getKey("owner"), PersistentDataType.STRING, ""); 
    }
    
    public ArrayList<String> getFriendlyPlayers() {
        String data = container.getOrDefault(getKey("friendly_players"), PersistentDataType.STRING, "");
        if (data.isEmpty()) return new ArrayList<>();
        // The empty check is needed because "".split(",") yields one empty element, not an empty
        // array. Stored names must not contain commas, or one name reads back as two.
        return new ArrayList<>(java.util.Arrays.asList(data.split(",")));
    }
    
    public ArrayList<TurretLogic.AttackGroups> getAttackGroups() {
        String data = container.getOrDefault(getKey("attack_groups"), PersistentDataType.STRING, "");
        if (data.isEmpty()) return new ArrayList<>();
        // Each token is parsed as an integer and used as an index into AttackGroups.values(). For
        // example, "0,2" becomes the first and third constants. Reordering the enum changes what
        // stored data means. A non-numeric token throws NumberFormatException, and an index past
        // the last constant throws ArrayIndexOutOfBoundsException.
        return java.util.Arrays.stream(data.split(","))
                .map(Integer::parseInt)
                .map(i -> TurretLogic.AttackGroups.values()[i])
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
    }
    
    public ArrayList<TurretLogic.Upgrades> getUpgrades() {
        String data = container.getOrDefault(getKey("upgrades"), PersistentDataType.STRING, "");
        if (data.isEmpty()) return new ArrayList<>();
        // This uses the same ordinal decoding as getAttackGroups, so the declaration order of
        // Upgrades is part of the stored format.
        return java.util.Arrays.stream(data.split(","))
                .map(Integer::parseInt)
                .map(i -> TurretLogic.Upgrades.values()[i])
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
    }
    
    // Setters
    public void setId(int value) { 
        container.set(getKey("id"), PersistentDataType.INTEGER, value); 
    }
    
    public void setActive(Boolean value) { 
        container.set(getKey("active"), PersistentDataType.BOOLEAN, value); 
    }
    
    public void setBuilt(Boolean value) { 
        container.set(getKey("built"), PersistentDataType.BOOLEAN, value); 
    }
    
    public void setEnabled(Boolean value) { 
        container.set(getKey("enabled"), PersistentDataType.BOOLEAN, value); 
    }
    
    public void setNoPlayers(Boolean value) { 
        container.set(getKey("no_players"), PersistentDataType.BOOLEAN, value); 
    }
    
    public void setTier(int value) { 
        container.set(getKey("tier"), PersistentDataType.INTEGER, value); 
    }
    
    public void setHealth(int value) { 
        container.set(getKey("health"), PersistentDataType.INTEGER, value); 
    }
    
    public void setMaxHealth(int value) { 
        container.set(getKey("max_health"), PersistentDataType.INTEGER, value); 
    }
    
    public void setElapsedRegenTicks(int value) { 
        container.set(getKey("regen_ticks"), PersistentDataType.INTEGER, value); 
    }
    
    public void setLastTimeModified(long value) { 
        container.set(getKey("last_mod"), PersistentDataType.LONG, value); 
    }
    
    public void setKills(int value) { 
        container.set(getKey("kills"), PersistentDataType.INTEGER, value); 
    }
    
    public void setTicks(long value) { 
        container.set(getKey("ticks"), PersistentDataType.LONG, value); 
    }
    
    public void setNormalShots(long value) { 
        container.set(getKey("normal_shots"), PersistentDataType.LONG, value); 
    }
    
    public void setOwner(String value) { 
        container.set(getKey("owner"), PersistentDataType.STRING, value); 
    }
    
    public void setFriendlyPlayers(ArrayList<String> value) {
        // An empty list is stored as "", which getFriendlyPlayers turns back into an empty list.
        String data = String.join(",", value);
        container.set(getKey("friendly_players"), PersistentDataType.STRING, data);
    }
    
    public void setAttackGroups(ArrayList<TurretLogic.AttackGroups> value) {
        // Only ordinals are stored; getAttackGroups reverses this, so a list [first, third]
        // becomes "0,2".
        String data = value.stream()
                .map(g -> String.valueOf(g.ordinal()))
                .collect(java.util.stream.Collectors.joining(","));
        container.set(getKey("attack_groups"), PersistentDataType.STRING, data);
    }
    
    public void setUpgrades(ArrayList<TurretLogic.Upgrades> value) {
        String data = value.stream()
                .map(u -> String.valueOf(u.ordinal()))
                .collect(java.util.stream.Collectors.joining(","));
        container.set(getKey("upgrades"), PersistentDataType.STRING, data);
    }
    
    // Helper methods
    public Boolean hasId() { 
        // This checks presence only, so a stored id of -1 still counts; exists() adds the value
        // check.
        return container.has(getKey("id"), PersistentDataType.INTEGER); 
    }
    
    public Boolean hasActive() { 
        return container.has(getKey("active"), PersistentDataType.BOOLEAN); 
    }
    
    public Boolean hasTier() { 
        return container.has(getKey("tier"), PersistentDataType.INTEGER); 
    }
    
    public Boolean hasTicks() { 
        return container.has(getKey("ticks"), PersistentDataType.LONG); 
    }
    
    public Boolean hasBuilt() { 
        return container.has(getKey("built"), PersistentDataType.BOOLEAN); 
    }
    
    public Boolean hasOwner() { 
        return container.has(getKey("owner"), PersistentDataType.STRING); 
    }
    
    public Boolean exists() {
        // This is stricter than hasId or isTurret: the id must be present and must not be -1.
        return hasId() && getId() != -1;
    }
    
    /**
     * Checks if a turret exists at the specified location
     */
    public static boolean isTurret(Location location) {
        Chunk chunk = location.getChunk();
        // The constructor's prefix is rebuilt here, so the check needs no instance.
        String locationKey = "turret_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ() + "_";
        NamespacedKey key = new NamespacedKey(FastSurvival.getPlugin(), locationKey + "id");
        return chunk.getPersistentDataContainer().has(key, PersistentDataType.INTEGER);
    }
    
    /**
     * Migration helper: copies old TurretData into the PDC format
     */
    public static ModernTurretData migrateFromOld(TurretData oldData) {
        // Null is returned when the old record does not exist, so callers must handle a null
        // result.
        if (!oldData.exists()) {
            return null;
        }
        
        Location loc = oldData.getLocation();
        // Writing into the chunk at the old location overwrites any entries already stored for
        // that block.
        ModernTurretData modern = new ModernTurretData(loc);
        
        // Copy all data
        modern.setId(oldData.iId);
        modern.setActive(oldData.getActive());
        modern.setBuilt(oldData.getBuilt());
        modern.setEnabled(oldData.getEnabled());
        modern.setNoPlayers(oldData.getNoPlayers());
        modern.setTier(oldData.getTier());
        modern.setHealth(oldData.getHealth());
        modern.setMaxHealth(oldData.getMaxHealth());
        modern.setElapsedRegenTicks(oldData.getElapsedRegenTicks());
        // last_mod is carried over here, even though getOrCreate never initialises it.
        modern.setLastTimeModified(oldData.getLastTimeModified());
        modern.setKills(oldData.getKills());
        modern.setTicks(oldData.getTicks());
        modern.setNormalShots(oldData.getNormalShots());
        modern.setOwner(oldData.getOwner());
        modern.setFriendlyPlayers(oldData.getFriendlyPlayers());
        modern.setAttackGroups(oldData.getAttackGroups());
        modern.setUpgrades(oldData.getUpgrades());
        
        modern.save();
        return modern;
    }
}
