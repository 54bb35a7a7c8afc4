package com.talvalor.FastSurvival.Turrets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

/**
 * Short-lived cache of turret targeting data, plus per-turret timing
 * metrics and a per-chunk registry of turret ids.
 */
public class TurretCache {
    
    /**
     * Cache entry for turret targeting data
     */
    public static class TargetCache {
        public final LivingEntity target;
        public final ArrayList<LivingEntity> nearbyTargets;
        public final long timestamp;
        
        public TargetCache(LivingEntity target, ArrayList<LivingEntity> nearbyTargets) {
            this.target = target;
            this.nearbyTargets = nearbyTargets;
            this.timestamp = System.currentTimeMillis();
        }
        
        public boolean isValid() {
            // Cache expires after 500ms (10 ticks)
            return System.currentTimeMillis() - timestamp < 500;
        }
    }
    
    // Cache for turret targeting data
    private static final Map<Integer, TargetCache> targetCache = new ConcurrentHashMap<>();
    private static final long CACHE_TIMEOUT = 500; // 500ms cache timeout
    
    /**
     * Caches target information for a turret
     */
    public static void cacheTarget(int turretId, LivingEntity target, ArrayList<LivingEntity> nearbyTargets) {
        // Replaces any earlier entry for the turret and restarts its 500 ms lifetime. The list is
        // stored as given, not copied.
        targetCache.put(turretId, new TargetCache(target, nearbyTargets));
    }
    
    /**
     * Gets cached target data if valid
     */
    public static TargetCache getCachedTarget(int turretId) {
        TargetCache cache = targetCache.get(turretId);
        if (cache != null && cache.isValid()) {
            return cache;
        }
        // Expired entries are dropped on read, so stale entries leave the map only when that
        // turret asks again or a clear method runs.
        targetCache.remove(turretId);
        return null;
    }
    
    /**
     * Clears cache for a specific turret
     */
    public static void clearCache(int turretId) {
        targetCache.remove(turretId);
    }
    
    /**
     * Clears all turret caches
     */
    public static void clearAllCaches() {
        targetCache.clear();
    }
    
    /**
     * Last recorded execution time per turret
     */
    private static final Map<Integer, Long> performanceMetrics = new HashMap<>();
    
    public static void recordPerformance(int turretId, long executionTime) {
        // Keeps only the latest time per turret, so the average covers one sample each.
        performanceMetrics.put(turretId, executionTime);
    }
    
    public static long getAverageExecutionTime() {
        if (performanceMetrics.isEmpty()) return 0;
        // Integer division truncates, e.g. times 3 and 4 average to 3.
        return performanceMetrics.values().stream()
                .mapToLong(Long::longValue)
                .sum() / performanceMetrics.size();
    }
    
    /**
     * Turret ids registered per chunk, keyed by world name and chunk coordinates
     */
    private static final Map<String, ArrayList<Integer>> chunkTurretMap = new ConcurrentHashMap<>();
    
    public static String getChunkKey(Location loc) {
        // Arithmetic shift by 4 gives the chunk coordinate and floors negatives: block x 17 is
        // chunk 1, block x -1 is chunk -1.
        return loc.getWorld().getName() + ":" + (loc.getBlockX() >> 4) + ":" + (loc.getBlockZ() >> 4);
    }
    
    public static void registerTurretInChunk(int turretId, Location loc) {
        String key = getChunkKey(loc);
        // Duplicates are not checked. Registering twice adds the id twice, and each unregister
        // removes one occurrence.
        chunkTurretMap.computeIfAbsent(key, k -> new ArrayList<>()).add(turretId);
    }
    
    public static void unregisterTurretFromChunk(int turretId, Location loc) {
        String key = getChunkKey(loc);
        ArrayList<Integer> turrets = chunkTurretMap.get(key);
        if (turrets != null) {
            // The cast selects remove(Object); remove(int) would treat the id as an index.
            turrets.remove((Integer) turretId);
            if (turrets.isEmpty()) {
                chunkTurretMap.remove(key);
            }
        }
    }
    
    public static ArrayList<Integer> getTurretsInChunk(Location loc) {
        String key = getChunkKey(loc);
        // For an unknown chunk the returned list is fresh and not stored in the map, so adding to
        // it registers nothing. For a known chunk it is the live stored list.
        return chunkTurretMap.getOrDefault(key, new ArrayList<>());
    }
}
