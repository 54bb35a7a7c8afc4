/*
 * Builds a round boss arena in the world around a centre location by setting blocks directly, and
 * records what it placed in an ArenaStructure. generateKingSkeletonArena runs the private steps in
 * a fixed order: clear a disc, lay the floor and lamps, raise wall arcs, then add cover pillars,
 * spawn platforms, the throne and torches. Each step appends to the shared ArenaStructure lists,
 * and a later step overwrites any block an earlier one set at the same position.
 * getArenaSpawnLocations then hands out the recorded spawn points.
 */
package com.talvalor.FastSurvival.MobIntelligence;

import com.talvalor.FastSurvival.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.util.Vector;

public class BossArenaGenerator {
    
    /**
     * Result of one generation run. The getters hand out the live lists, so anything appended
     * through them changes the structure.
     */
    public static class ArenaStructure {
        private final Location center;
        /**
         * Holds only the pillar blocks from createCoverStructure; arenaBlocks never receives them.
         */
        private final List<Block> destructibleCover;
        /**
         * One entry per spawn platform, each one block above the platform's centre.
         */
        private final List<Location> spawnPoints;
        /**
         * Floor, lamp, wall and platform blocks. The throne and torches from
         * generateArenaDecorations are not recorded anywhere.
         */
        private final List<Block> arenaBlocks;
        
        public ArenaStructure(Location center) {
            this.center = center;
            this.destructibleCover = new ArrayList<>();
            this.spawnPoints = new ArrayList<>();
            this.arenaBlocks = new ArrayList<>();
        }
        
        public Location getCenter() { return center; }
        public List<Block> getDestructibleCover() { return destructibleCover; }
        public List<Location> getSpawnPoints() { return spawnPoints; }
        public List<Block> getArenaBlocks() { return arenaBlocks; }
    }
    
    /**
     * Genera la arena completa del boss Rey Esqueleto
     */
    public static ArenaStructure generateKingSkeletonArena(Location centerLocation) {
        // The clear radius of 25 is wider than the floor and wall radius of 20, so the wall
        // footprint is emptied too. The clear reaches 20 blocks up, above the tallest structure,
        // whose top is at y 5.
        ArenaStructure arena = new ArenaStructure(centerLocation);
        
        // Limpiar área y generar terreno
        clearArenaArea(centerLocation, 25);
        generateArenaFloor(arena, 20);
        generateArenaWalls(arena, 20, 4);
        
        // Generar cobertura destructible estratégica
        generateCoverPillars(arena, 15, 6);
        // Platforms come after the lamps and replace any lamp in their 3x3 footprint. For example,
        // the lamp at (13, 1) lies inside the platform centred on (12, 0).
        generateSpawnPlatforms(arena, 12, 8);
        
        // Decoración especial
        generateArenaDecorations(arena);
        
        return arena;
    }
    
    /**
     * Limpia el área antes de generar nueva arena
     */
    private static void clearArenaArea(Location center, int radius) {
        // Keeps only the columns whose squared distance is at most radius². With radius 25, the
        // column (15, 20) passes at exactly 625, while (18, 18) at 648 is skipped.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) {
                    // In each column, y 1 to 20 become air, y -5 to -1 become stone and y 0
                    // becomes grass. The floor step later overwrites that grass within its own
                    // radius.
                    Location loc = center.clone().add(x, 0, z);
                    
                    // Limpiar hacia arriba
                    for (int y = 1; y <= 20; y++) {
                        Block block = loc.clone().add(0, y, 0).getBlock();
                        if (!block.getType().isAir()) {
                            block.setType(Material.AIR);
                        }
                    }
                    
                    // Nivel base sólido
                    for (int y = -5; y < 0; y++) {
                        Block block = loc.clone().add(0, y, 0).getBlock();
                        block.setType(Material.STONE);
                    }
                    
                    loc.getBlock().setType(Material.GRASS_BLOCK);
                }
            }
        }
    }
    
    /**
     * Genera el suelo principal de la arena
     */
    private static void generateArenaFloor(ArenaStructure arena, int radius) {
        Location center = arena.getCenter();
        
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // With radius 20, a distance above 18 gives the two-block stone brick rim, so (19,
                // 0) is rim. Anything closer gets leaves, so (12, 13), at about 17.7, is leaves.
                double distance = Math.sqrt(x * x + z * z);
                if (distance <= radius) {
                    Location loc = center.clone().add(x, 0, z);
                    Block block = loc.getBlock();
                    
                    // Diferentes tipos de terreno según la distancia
                    if (distance > radius - 2) {
                        // Borde con piedras
                        block.setType(Material.STONE_BRICKS);
                    } else {
                        // Centro de hojas
                        block.setType(Material.OAK_LEAVES);
                        // The leaves are marked persistent so they do not decay away from logs.
                        // The change only takes effect once the data is passed back to
                        // setBlockData.
                        Leaves leaves = (Leaves) block.getBlockData();
                        leaves.setPersistent(true);
                        block.setBlockData(leaves);
                    }
                    
                    arena.getArenaBlocks().add(block);
                }
            }
        }
        
        // Añadir detalles al suelo
        for (int x = -radius + 3; x <= radius - 3; x += 6) {
            // Each axis runs -17, -11, -5, 1, 7, 13, and a point needs distance 17 or less. So
            // (13, 13), at about 18.4, is dropped, while (13, 7), at about 14.8, gets a lamp.
            for (int z = -radius + 3; z <= radius - 3; z += 6) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance <= radius - 3) {
                    Location lampLoc = center.clone().add(x, 1, z);
                    Block lampBlock = lampLoc.getBlock();
                    lampBlock.setType(Material.REDSTONE_LAMP);
                    
                    // Bloque de poder debajo
                    Block powerBlock = lampLoc.clone().add(0, -1, 0).getBlock();
                    // The redstone block replaces the floor block at y 0 under each lamp and
                    // powers the lamp above it.
                    powerBlock.setType(Material.REDSTONE_BLOCK);
                    
                    arena.getArenaBlocks().add(lampBlock);
                    arena.getArenaBlocks().add(powerBlock);
                }
            }
        }
    }
    
    /**
     * Genera las paredes de la arena
     */
    private static void generateArenaWalls(ArenaStructure arena, int radius, int height) {
        Location center = arena.getCenter();
        
        // Generar paredes en sectores
        double[] wallAngles = {0, 60, 120, 180, 240, 300};
        
        // Six arcs are centred every 60 degrees, and each spans 50 degrees. This leaves a
        // 10-degree gap between neighbouring arcs, for example from 25 to 35 degrees.
        for (double angle : wallAngles) {
            double rad = Math.toRadians(angle);
            
            // A step of 5 gives 11 columns per arc, both ends included; whole-number doubles add
            // exactly, so angle + 25 is reached.
            for (double a = angle - 25; a <= angle + 25; a += 5) {
                double r = Math.toRadians(a);
                // The int cast truncates toward zero. At 25 degrees, 18.13 and 8.45 become the
                // column (18, 8).
                int wallX = (int)(Math.cos(r) * radius);
                int wallZ = (int)(Math.sin(r) * radius);
                
                Location wallLoc = center.clone().add(wallX, 0, wallZ);
                
                for (int y = 1; y <= height; y++) {
                    Block block = wallLoc.clone().add(0, y, 0).getBlock();
                    
                    // With height 4, only y 4 is a wall block; y 1 to 3 are stone bricks.
                    if (y == height) {
                        block.setType(Material.STONE_BRICK_WALL);
                    } else {
                        block.setType(Material.STONE_BRICKS);
                    }
                    
                    arena.getArenaBlocks().add(block);
                }
            }
        }
    }
    
    /**
     * Genera pilares de cobertura estratégica
     */
    private static void generateCoverPillars(ArenaStructure arena, int spawnRadius, int count) {
        Location center = arena.getCenter();
        
        for (int i = 0; i < count; i++) {
            // Pillars are spaced 360 / count degrees apart, which is 60 for six, then shifted by
            // the value Utils.NombreEntre(-15, 15) returns.
            double angle = (360.0 / count) * i + Utils.NombreEntre(-15, 15);
            double radian = Math.toRadians(angle);
            
            int pillarX = (int)(Math.cos(radian) * spawnRadius);
            int pillarZ = (int)(Math.sin(radian) * spawnRadius);
            
            // The base sits at y 1 on the floor. i % 3 cycles the shape through 0, 1 and 2, so six
            // pillars use each shape twice.
            Location pillarLoc = center.clone().add(pillarX, 1, pillarZ);
            
            // Crear estructura de cobertura
            createCoverStructure(arena, pillarLoc, i % 3);
        }
    }
    
    /**
     * Crea diferentes tipos de estructuras de cobertura
     */
    private static void createCoverStructure(ArenaStructure arena, Location base, int type) {
        List<Vector> pattern = new ArrayList<>();
        
        // A type outside 0 to 2 matches no case, so the pattern stays empty and nothing is placed.
        switch (type) {
            case 0: // Pilar simple
                pattern.add(new Vector(0, 0, 0));
                pattern.add(new Vector(0, 1, 0));
                pattern.add(new Vector(0, 2, 0));
                pattern.add(new Vector(1, 0, 0));
                pattern.add(new Vector(1, 1, 0));
                pattern.add(new Vector(0, 0, 1));
                break;
                
            case 1: // Torre pequeña
                pattern.add(new Vector(0, 0, 0));
                pattern.add(new Vector(0, 1, 0));
                pattern.add(new Vector(0, 2, 0));
                pattern.add(new Vector(-1, 1, 0));
                pattern.add(new Vector(1, 1, 0));
                break;
                
            case 2: // Estructura avanzada
                pattern.add(new Vector(0, 0, 0));
                pattern.add(new Vector(0, 1, 0));
                pattern.add(new Vector(0, 2, 0));
                pattern.add(new Vector(0, 3, 0));
                pattern.add(new Vector(0, 4, 0));
                pattern.add(new Vector(1, 4, 0));
                pattern.add(new Vector(-1, 4, 0));
                pattern.add(new Vector(0, 4, 1));
                pattern.add(new Vector(0, 4, -1));
                break;
        }
        
        for (Vector offset : pattern) {
            Block block = base.clone().add(offset).getBlock();
            // Only shape 2 reaches height 3. It gets a plank block at offset 3 and a plank cross
            // at offset 4 on a cobblestone stem.
            if (offset.getY() >= 3) {
                block.setType(Material.OAK_PLANKS);
            } else {
                block.setType(Material.COBBLESTONE);
            }
            arena.getDestructibleCover().add(block);
        }
    }
    
    /**
     * Genera plataformas de spawn
     */
    private static void generateSpawnPlatforms(ArenaStructure arena, int radius, int count) {
        Location center = arena.getCenter();
        
        for (int i = 0; i < count; i++) {
            // There are eight platforms 45 degrees apart on radius 12. The diagonal ones truncate
            // to offsets such as (8, 8), since 12 × 0.7071 is 8.49.
            double angle = (360.0 / count) * i;
            double rad = Math.toRadians(angle);
            
            int platformX = (int)(Math.cos(rad) * radius);
            int platformZ = (int)(Math.sin(rad) * radius);
            
            Location platformLoc = center.clone().add(platformX, 1, platformZ);
            
            // Crear plataforma 3x3
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // Each 3x3 platform sits at y 1, one block above the floor, and replaces
                    // whatever was there before.
                    Block block = platformLoc.clone().add(x, 0, z).getBlock();
                    block.setType(Material.MOSSY_STONE_BRICKS);
                    arena.getArenaBlocks().add(block);
                    
                    // Centro es punto de spawn
                    if (x == 0 && z == 0) {
                        // The spawn point is the block above the platform centre, at y 2 relative
                        // to the arena centre.
                        arena.getSpawnPoints().add(platformLoc.clone().add(0, 1, 0));
                    }
                }
            }
        }
    }
    
    /**
     * Añade decoraciones especiales a la arena
     */
    private static void generateArenaDecorations(ArenaStructure arena) {
        Location center = arena.getCenter();
        
        // Trono del Rey Esqueleto (centro elevado)
        Location throneBase = center.clone().add(0, 1, 0);
        // The seat is on the centre column at y 1 and y 2. Its back is one block toward negative z
        // and reaches y 3.
        throneBase.getBlock().setType(Material.CHISELED_STONE_BRICKS);
        throneBase.clone().add(0, 1, 0).getBlock().setType(Material.STONE_BRICK_STAIRS);
        throneBase.clone().add(0, 0, -1).getBlock().setType(Material.STONE_BRICKS);
        throneBase.clone().add(0, 1, -1).getBlock().setType(Material.STONE_BRICK_WALL);
        throneBase.clone().add(0, 2, -1).getBlock().setType(Material.STONE_BRICK_WALL);
        
        // Antorchas alrededor de la arena
        for (int i = 0; i < 4; i++) {
            double angle = 90 * i;
            double rad = Math.toRadians(angle);
            // At multiples of 90 degrees, the tiny cos and sin leftovers truncate to 0. This puts
            // the torches at (8, 0), (0, 8), (-8, 0) and (0, -8), standing on the floor at y 1.
            int torchX = (int)(Math.cos(rad) * 8);
            int torchZ = (int)(Math.sin(rad) * 8);
            
            Location torchLoc = center.clone().add(torchX, 1, torchZ);
            torchLoc.getBlock().setType(Material.TORCH);
        }
    }
    
    /**
     * Obtiene puntos de spawn en la arena
     */
    public static List<Location> getArenaSpawnLocations(ArenaStructure arena, int count) {
        List<Location> spawnPoints = arena.getSpawnPoints();
        List<Location> result = new ArrayList<>();
        
        // Tomar puntos de spawn predefinidos al azar
        List<Location> pool = new ArrayList<>(spawnPoints);
        // Picks are removed from a copy, so no point repeats and the structure's own list is left
        // unchanged. With 8 platforms and count 3, three distinct platform centres come back.
        for (int i = 0; i < Math.min(count, spawnPoints.size()); i++) {
            // The upper bound shrinks with each removal, so it follows the remaining pool size.
            int randomIndex = Utils.NombreEntre(0, pool.size() - 1);
            result.add(pool.remove(randomIndex));
        }
        
        // Si necesitamos más, generar ubicaciones adicionales
        while (result.size() < count) {
            // Any count beyond the recorded points is filled with random offsets around the
            // centre, with no check against blocks or earlier picks. For example, count 10 with 8
            // platforms adds 2 such offsets. A count of zero or below skips both loops and gives
            // an empty list.
            Location center = arena.getCenter();
            double angle = Math.random() * 360;
            double radius = 8 + Math.random() * 5; // Entre 8 y 13 bloques del centro
            
            // The radius runs from 8 up to, but not including, 13. Truncation can still bring a
            // point closer: radius 8 at 45 degrees gives (5, 5), about 7.1 from the centre.
            int x = (int)(Math.cos(Math.toRadians(angle)) * radius);
            int z = (int)(Math.sin(Math.toRadians(angle)) * radius);
            
            Location spawnLoc = center.clone().add(x, 1, z);
            result.add(spawnLoc);
        }
        
        return result;
    }
}
