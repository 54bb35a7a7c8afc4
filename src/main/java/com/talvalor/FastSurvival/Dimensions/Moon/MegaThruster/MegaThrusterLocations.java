package com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

/**
 * Geometry for the mega thruster sites of each Moon seed.
 * Both reservations and generation derive from this source.
 */
public class MegaThrusterLocations {

    /** Generated Moon mega thruster sites. */
    private static final int THRUSTER_COUNT = 3;

    /** Distance from spawn in blocks. */
    private static final double DISTANCE_FROM_SPAWN = 500.0;

    /** One exact thruster site and its stable owner index. */
    public record Site(int index, double x, double z) {
        /** Returns the whole-block x coordinate of the exact site. */
        public int blockX() {
            // The cast truncates toward zero, so -3.7 becomes -3 rather than -4; negative
            // coordinates therefore round toward the origin.
            return (int) x;
        }

        /** Returns the whole-block z coordinate of the exact site. */
        public int blockZ() {
            return (int) z;
        }
    }

    /** Direction the thruster points. */
    private static final BlockFace THRUST_DIRECTION = BlockFace.EAST;

    /** Radius around thruster center to check for nearby chunks. */
    private static final int THRUSTER_RADIUS = 50; // 50 block radius from center

    /**
     * Calculates all mega thruster positions for a given world seed.
     * Positions are equidistant around spawn at DISTANCE_FROM_SPAWN blocks.
     *
     * @param worldSeed The world seed to calculate positions from
     * @return List of thruster positions (one for each thruster count)
     */
    public static List<Vector> calculateThrusterLocations(long worldSeed) {
        List<Vector> thrusters = new ArrayList<>();

        // Use seed to determine starting angle (0-360 degrees)
        double angleOffset = worldSeed % 360;

        // Calculate angle step between thrusters
        double angleStep = 360.0 / THRUSTER_COUNT;

        // The Java remainder keeps the seed's sign, so the start angle lies in -359..359 degrees;
        // a seed of -370 gives -10. Negative angles work the same for cos and sin.
        for (int i = 0; i < THRUSTER_COUNT; i++) {
            // Calculate angle for this thruster (spread evenly around the full circle)
            double angle = angleOffset + (i * angleStep);

            // Convert to radians
            double angleRadians = Math.toRadians(angle);

            // Calculate position at DISTANCE_FROM_SPAWN blocks from spawn
            double x = Math.cos(angleRadians) * DISTANCE_FROM_SPAWN;
            // With offset 0 the three sites are (500, 0), (-250, 433.01) and (-250, -433.01).
            // Neighbouring sites are always about 866 blocks apart (2 * 500 * sin 60°).
            double z = Math.sin(angleRadians) * DISTANCE_FROM_SPAWN;

            // Y is always 80
            double y = 80;

            thrusters.add(new Vector(x, y, z));
        }

        return thrusters;
    }

    /**
     * Returns the fixed world coordinate for every generated site.
     * These coordinates are authoritative for reservations and cannot be
     * perturbed by reservation overlap or chunk-local grammars.
     */
    public static List<Site> calculateSites(long worldSeed) {
        // Owner indices come from list order, so the loop order above fixes which site is
        // "site-0", "site-1" and so on.
        List<Vector> vectors = calculateThrusterLocations(worldSeed);
        List<Site> sites = new ArrayList<>();
        for (int index = 0; index < vectors.size(); index++)
            sites.add(new Site(index, vectors.get(index).getX(), vectors.get(index).getZ()));
        // The returned list cannot be modified.
        return List.copyOf(sites);
    }

    /**
     * Finds the nearest thruster to a given position.
     *
     * @param position The position to check from
     * @param thrusterLocations The list of thruster locations
     * @return The nearest thruster location, or null if the list is empty
     */
    public static Vector findNearestThruster(Vector position, List<Vector> thrusterLocations) {
        if (thrusterLocations.isEmpty()) {
            return null;
        }

        // The first element is compared against itself again in the loop. The strict "<" keeps the
        // earliest site when distances tie.
        Vector nearest = thrusterLocations.get(0);
        double nearestDistance = position.distance(nearest);

        for (Vector thruster : thrusterLocations) {
            double distance = position.distance(thruster);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = thruster;
            }
        }

        return nearest;
    }

    /**
     * Checks if a chunk is near any thruster location.
     *
     * @param chunkX The chunk X coordinate
     * @param chunkZ The chunk Z coordinate
     * @param thrusterLocations The list of thruster locations
     * @return The thruster location if the chunk center is within 80 blocks, null otherwise
     */
    public static Vector isChunkInThruster(int chunkX, int chunkZ, List<Vector> thrusterLocations) {
        // Convert chunk coordinates to block coordinates (center of chunk)
        // A chunk is 16x16 blocks, so the center would be at (chunkX*16 + 8, chunkZ*16 + 8)
        int blockX = chunkX * 16 + 8;
        int blockZ = chunkZ * 16 + 8;

        // Create a position vector at the center of the chunk
        Vector chunkCenter = new Vector(blockX, 0, blockZ); // Y doesn't matter for distance calculation

        for (Vector thruster : thrusterLocations) {
            // Calculate horizontal distance (ignore Y)
            Vector thruster2D = new Vector(thruster.getX(), 0, thruster.getZ());
            // Only horizontal distance counts. The 80-block cutoff is separate from
            // THRUSTER_RADIUS.
            double distance = chunkCenter.distance(thruster2D);

            // Consider a chunk to be near a thruster if it's within 80 blocks (5 chunks)
            if (distance < 80) {
                // Returns the first site in list order that is within range, which is not
                // necessarily the nearest.
                return thruster;
            }
        }

        return null;
    }

    /**
     * Gets the direction a thruster points.
     * 
     * @return The direction the thruster points
     */
    public static BlockFace getThrustDirection() {
        return THRUST_DIRECTION;
    }

    /**
     * Gets the thruster index (0, 1, 2, ...) for tracking purposes.
     *
     * @param thrusterLocation The thruster location
     * @param allThrusterLocations All thruster locations
     * @return The index of the thruster, or -1 if not found
     */
    public static int getThrusterIndex(Vector thrusterLocation, List<Vector> allThrusterLocations) {
        for (int i = 0; i < allThrusterLocations.size(); i++) {
            Vector thruster = allThrusterLocations.get(i);
            // Sites are about 866 blocks apart, so this 100-block tolerance can match at most one
            // of them.
            if (thruster.distance(thrusterLocation) < 100) { // Using larger threshold for vector comparison
                return i;
            }
        }
        return -1;
    }
}
