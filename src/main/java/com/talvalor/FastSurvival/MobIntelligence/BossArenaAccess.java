/*
 * Holds one binding per boss of its world, spawn origin and arena, and offers the world,
 * loaded-chunk and ownership guards the arena code uses before touching blocks. Each attach that
 * changes a binding stamps it with a new generation number. A token from capture therefore stops
 * passing canAct once the boss is reattached differently, detached, or its world cleared. Every
 * lookup by boss also requires the boss's current world to match the bound world. Origins can be
 * saved as "worldUID,x,y,z" text and read back with decodeOrigin.
 */
package com.talvalor.FastSurvival.MobIntelligence;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

public final class BossArenaAccess {
    private BossArenaAccess() {}
    /**
     * Rejects NaN and infinite coordinates, so a stored origin always maps to a real position.
     */
    public record Origin(double x, double y, double z) {
        public Origin {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("Nonfinite boss origin");
        }
    }
    /**
     * The generation tells successive bindings of the same boss apart, so an older token never
     * equals the current one.
     */
    public record OwnerToken(UUID bossId, UUID worldId, long generation) {}
    record Binding(OwnerToken token, Origin spawnOrigin, BossArenaGenerator.ArenaStructure arena) {}
    static final class Registry {
        private final Map<UUID, Binding> bindings = new HashMap<>(); private long generation;
        Binding attach(UUID boss, UUID world, Origin origin, BossArenaGenerator.ArenaStructure arena) {
            Binding prior = bindings.get(boss);
            // An identical reattach, with the arena compared by identity, returns the old binding
            // so tokens already captured stay valid.
            if (prior != null && prior.token.worldId.equals(world) && prior.spawnOrigin.equals(origin) && prior.arena == arena) return prior;
            // The counter is shared across all bosses and pre-increments, so the first binding
            // ever made gets generation 1.
            Binding created = new Binding(new OwnerToken(boss, world, ++generation), origin, arena); bindings.put(boss, created); return created;
        }
        /**
         * A boss now in a different world than it was bound in is treated as unbound.
         */
        Binding get(UUID boss, UUID world) { Binding binding = bindings.get(boss); return binding != null && binding.token.worldId.equals(world) ? binding : null; }
        /**
         * Record equality includes the generation, so a token from a replaced binding fails even
         * with the same boss and world.
         */
        boolean current(OwnerToken token) { Binding binding = bindings.get(token.bossId); return binding != null && binding.token.equals(token); }
        void detach(UUID boss) { bindings.remove(boss); }
        void detachWorld(UUID world) { bindings.values().removeIf(binding -> binding.token.worldId.equals(world)); }
        void clear() { bindings.clear(); }
    }
    private static final Registry registry = new Registry();
    public static void attach(LivingEntity boss, Location origin, BossArenaGenerator.ArenaStructure arena) {
        // Throws when the origin has no world or a different one, or when a non-null arena's
        // center lies in another world; a null arena is allowed.
        if (origin.getWorld() == null || !boss.getWorld().getUID().equals(origin.getWorld().getUID()) || (arena != null && (arena.getCenter().getWorld() == null || !boss.getWorld().getUID().equals(arena.getCenter().getWorld().getUID())))) throw new IllegalArgumentException("Boss arena world ownership mismatch");
        registry.attach(boss.getUniqueId(), boss.getWorld().getUID(), new Origin(origin.getX(), origin.getY(), origin.getZ()), arena);
    }
    public static void detach(LivingEntity boss) { registry.detach(boss.getUniqueId()); }
    public static void detachWorld(UUID world){registry.detachWorld(world);}
    public static void clear(){registry.clear();}
    public static OwnerToken capture(LivingEntity boss) { Binding binding = registry.get(boss.getUniqueId(), boss.getWorld().getUID()); return binding == null ? null : binding.token; }
    /**
     * Also returns null when the bound arena's center is no longer in the boss's world.
     */
    public static BossArenaGenerator.ArenaStructure arena(LivingEntity boss) { Binding binding = registry.get(boss.getUniqueId(), boss.getWorld().getUID()); return binding != null && (binding.arena == null || sameWorld(boss.getLocation(), binding.arena.getCenter())) ? binding.arena : null; }
    /**
     * The origin is rebuilt in the boss's current world, with yaw and pitch left at zero.
     */
    public static Location origin(LivingEntity boss) { Binding binding = registry.get(boss.getUniqueId(), boss.getWorld().getUID()); return binding == null ? null : new Location(boss.getWorld(), binding.spawnOrigin.x, binding.spawnOrigin.y, binding.spawnOrigin.z); }
    public static String encodeOrigin(Location location) {
        // A null world throws NullPointerException; building an Origin here throws for nonfinite
        // coordinates, so only decodable values get encoded.
        Objects.requireNonNull(location.getWorld()); new Origin(location.getX(), location.getY(), location.getZ());
        return location.getWorld().getUID() + "," + location.getX() + "," + location.getY() + "," + location.getZ();
    }
    public static Optional<Origin> decodeOrigin(UUID world, String encoded) {
        // The -1 limit keeps trailing empty fields, so "uid,1,2," gives four parts and then fails
        // parsing instead of being read as three.
        if (encoded == null) return Optional.empty(); String[] parts = encoded.split(",", -1);
        if (parts.length != 4 || !world.toString().equals(parts[0])) return Optional.empty();
        // NumberFormatException extends IllegalArgumentException, so both unparsable numbers and
        // parsed values such as "NaN" rejected by Origin become empty.
        try { return Optional.of(new Origin(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]))); }
        catch (IllegalArgumentException ex) { return Optional.empty(); }
    }
    /**
     * Checks the world, finite coordinates, the height range (min inclusive, max exclusive) and
     * whether the chunk is loaded, without loading it. floorDiv maps block x -1 to chunk -1 rather
     * than 0.
     */
    public static boolean loaded(Location location) { return location != null && location.getWorld() != null && Double.isFinite(location.getX()) && Double.isFinite(location.getY()) && Double.isFinite(location.getZ()) && location.getBlockY() >= location.getWorld().getMinHeight() && location.getBlockY() < location.getWorld().getMaxHeight() && location.getWorld().isChunkLoaded(Math.floorDiv(location.getBlockX(), 16), Math.floorDiv(location.getBlockZ(), 16)); }
    public static boolean sameWorld(Location a, Location b) { return a != null && b != null && a.getWorld() != null && b.getWorld() != null && a.getWorld().getUID().equals(b.getWorld().getUID()); }
    public static Block block(Location location) { return loaded(location) ? location.getWorld().getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()) : null; }
    /**
     * A null token skips the ownership check, leaving only the validity, world and loaded-chunk
     * conditions.
     */
    public static boolean canAct(LivingEntity owner, OwnerToken token, Location target) { return owner != null && owner.isValid() && !owner.isDead() && sameWorld(owner.getLocation(), target) && loaded(owner.getLocation()) && loaded(target) && (token == null || (token.bossId.equals(owner.getUniqueId()) && token.worldId.equals(owner.getWorld().getUID()) && registry.current(token))); }
}
