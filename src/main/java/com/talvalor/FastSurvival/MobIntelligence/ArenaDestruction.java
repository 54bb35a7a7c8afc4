/*
 * Breaks and adds blocks in a boss arena, with particles and sounds, working on the arena's
 * destructible cover list. Every method except createFallingDebris first checks that the arena
 * exists and shares the relevant world, and skips unloaded or out-of-height positions through
 * BossArenaAccess. shatterNearestCover picks the cover block closest to the target and hands it to
 * destroyCoverStructure. damageArenaFromExplosion breaks cover by distance and material, and
 * createTemporaryCover adds new pillar blocks to the same list. Broken blocks stay in the list as
 * air and are skipped by the air checks.
 */
package com.talvalor.FastSurvival.MobIntelligence;

import com.talvalor.FastSurvival.Utils.Utils;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * Manages arena destruction and temporary cover mechanics
 * The boss can destroy parts of the arena and spawn temporary cover
 */
public class ArenaDestruction {

    /**
     * Destroys the piece of cover nearest to the target, if it is close enough
     */
    public static void shatterNearestCover(LivingEntity boss, LivingEntity target,
                                            BossArenaGenerator.ArenaStructure arena) {
        if (arena == null || !BossArenaAccess.sameWorld(boss.getLocation(), arena.getCenter())) {
            return;
        }

        List<Block> cover = arena.getDestructibleCover();
        if (cover.isEmpty()) return;

        Block nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (Block block : cover) {
            // Skips entries that are unloaded, in another world or already broken to air.
            if (!BossArenaAccess.loaded(block.getLocation()) || !BossArenaAccess.sameWorld(block.getLocation(), arena.getCenter()) || block.getType() == Material.AIR) continue;

            // Location.distance throws for locations in different worlds, so a target elsewhere
            // must be filtered out first.
            if (!BossArenaAccess.sameWorld(block.getLocation(), target.getLocation())) continue;
            double dist = block.getLocation().distance(target.getLocation());
            if (dist < nearestDistance) {
                nearestDistance = dist;
                nearest = block;
            }
        }

        // Only cover strictly within 15 blocks of the target is shattered; a block at exactly 15
        // is ignored.
        if (nearest == null || nearestDistance >= 15) return;

        // Hit the cover and destroy the area
        destroyCoverStructure(nearest, arena);

        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.6f);
    }

    /**
     * Destroys a cover structure around the hit block
     */
    public static void destroyCoverStructure(Block centerBlock,
                                              BossArenaGenerator.ArenaStructure arena) {
        Location center = centerBlock.getLocation();
        if (!(arena != null && BossArenaAccess.sameWorld(center, arena.getCenter()) && BossArenaAccess.loaded(center))) return;

        // Destroy blocks in a 3x3x3 area
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    // BossArenaAccess.block yields null for unloaded or out-of-height positions,
                    // so those cells of the cube are skipped rather than loaded.
                    Block block = BossArenaAccess.block(center.clone().add(x, y, z));
                    if (block == null) continue;

                    // Only blocks listed as destructible cover break; other arena blocks inside
                    // the 3x3x3 cube are left alone.
                    if (arena.getDestructibleCover().contains(block) && block.getType() != Material.AIR) {
                        // Visual effect before destroying
                        block.getWorld().spawnParticle(Particle.EXPLOSION,
                            block.getLocation().add(0.5, 0.5, 0.5), 3, 0.3, 0.3, 0.3, 0);

                        block.getWorld().spawnParticle(Particle.BLOCK,
                            block.getLocation().add(0.5, 0.5, 0.5), 10,
                            0.5, 0.5, 0.5, 0, block.getBlockData());

                        block.getWorld().playSound(block.getLocation(),
                            Sound.BLOCK_STONE_BREAK, 1.0f, 0.8f);

                        // Destroy the block
                        block.breakNaturally();
                    }
                }
            }
        }
    }

    /**
     * Damages arena when a big enough explosion occurs nearby
     */
    public static void damageArenaFromExplosion(Location explosionLoc, float power,
                                                BossArenaGenerator.ArenaStructure arena) {
        if (!(arena != null && BossArenaAccess.sameWorld(explosionLoc, arena.getCenter()) && BossArenaAccess.loaded(explosionLoc))) return;

        List<Block> cover = arena.getDestructibleCover();

        for (Block block : cover) {
            if (!BossArenaAccess.loaded(block.getLocation()) || !BossArenaAccess.sameWorld(block.getLocation(), arena.getCenter()) || block.getType() == Material.AIR) continue;

            double dist = block.getLocation().distance(explosionLoc);
            // Written as a negation so a NaN distance is also skipped; with power 4 only cover
            // within 6 blocks is considered.
            if (!(dist <= power + 2)) continue; // Too far, not affected

            // Stronger blocks need bigger explosions
            boolean shouldBreak = false;

            // Each material breaks for certain within its own radius and otherwise only by a
            // Utils.Possibilitat roll, if it has one. With power 4, a plank at 5.5 depends on
            // Possibilitat(60) and cobblestone at 4.5 on Possibilitat(30). Any other material at
            // 3.5 stays, since it needs a distance of 3 or less and gets no roll.
            switch (block.getType()) {
                case OAK_PLANKS, BIRCH_PLANKS ->
                    shouldBreak = dist <= power + 1 || Utils.Possibilitat(60);
                case COBBLESTONE, STONE_BRICKS ->
                    shouldBreak = dist <= power || Utils.Possibilitat(30);
                default ->
                    shouldBreak = dist <= power - 1;
            }

            if (shouldBreak) {
                block.getWorld().spawnParticle(Particle.BLOCK,
                    block.getLocation().add(0.5, 0.5, 0.5), 8,
                    0.3, 0.3, 0.3, 0, block.getBlockData());
                block.breakNaturally();
            }
        }
    }

    /**
     * Boss can summon temporary cover blocks
     * These cover blocks are added to the arena's destructible cover
     */
    public static void createTemporaryCover(LivingEntity boss,
                                             BossArenaGenerator.ArenaStructure arena) {
        if (!(arena != null && BossArenaAccess.sameWorld(boss.getLocation(), arena.getCenter()) && BossArenaAccess.loaded(boss.getLocation()))) return;
        Location arenaCenter = arena.getCenter();

        // Spawn 4 temporary barrier pillars around the boss
        for (int i = 0; i < 4; i++) {
            // Pillars sit near 0, 90, 180 and 270 degrees, each shifted by a NombreEntre jitter so
            // they are not perfectly square.
            double angle = (i * 90) + Utils.NombreEntre(-20, 20);
            double distance = 4 + Utils.NombreEntre(0, 2);
            double radian = Math.toRadians(angle);

            // The int cast truncates toward zero; for angle 90 and distance 4, cos gives about 0
            // and sin gives 4, so the pillar goes 4 blocks along +z.
            int x = (int) (Math.cos(radian) * distance);
            int z = (int) (Math.sin(radian) * distance);

            Location barrierLoc = boss.getLocation().clone().add(x, 0.0, z);

            // Place a 1x3x1 pillar
            for (int h = 0; h < 3; h++) {
                Block block = BossArenaAccess.block(barrierLoc.clone().add(0.0, h, 0.0));
                if (block == null) continue;

                // Only air is filled, so existing blocks are kept and never join the cover list.
                // Heights 0 and 1 become dirt and height 2 grass.
                if (block.getType() == Material.AIR) {
                    block.setType(h < 2 ? Material.DIRT : Material.GRASS_BLOCK);
                    // Registering the new blocks as cover lets shatterNearestCover and
                    // damageArenaFromExplosion remove them later.
                    arena.getDestructibleCover().add(block);

                    // Particle effect
                    block.getWorld().spawnParticle(Particle.BLOCK,
                        block.getLocation().add(0.5, 0.5, 0.5), 5,
                        0.3, 0.3, 0.3, 0, block.getBlockData());
                }
            }
        }

        boss.getWorld().playSound(boss.getLocation(), Sound.BLOCK_GRAVEL_BREAK, 2.0f, 0.6f);
    }

    /**
     * Creates falling debris above the given center
     */
    public static void createFallingDebris(Location center, int count) {
        // A count of zero or less spawns nothing, but the anvil sound below still plays.
        for (int i = 0; i < count; i++) {
            double angle = Math.random() * 360;
            // Distance falls in [5, 20) blocks horizontally, and the height added below in [8, 13)
            // blocks above center.
            double distance = Math.random() * 15 + 5;
            double radian = Math.toRadians(angle);

            int x = (int) (Math.cos(radian) * distance);
            int z = (int) (Math.sin(radian) * distance);

            Location spawnLoc = center.clone().add(x, 8 + Math.random() * 5, z);

            // An unloaded spawn point is skipped rather than forcing its chunk to load.
            if (!BossArenaAccess.loaded(spawnLoc)) continue;

            // Spawn falling block
            Material material = Utils.Possibilitat(50) ?
                Material.COBBLESTONE : Material.STONE;

            FallingBlock debris = center.getWorld().spawnFallingBlock(
                spawnLoc, material.createBlockData());

            // Landing debris damages entities but leaves no item or block drop behind.
            debris.setHurtEntities(true); // Deals damage when it hits
            debris.setDropItem(false); // Doesn't drop as item when it lands

            // Give it some random horizontal drift and a downward push
            Vector velocity = new Vector(
                (Math.random() - 0.5) * 0.4,
                -0.5,
                (Math.random() - 0.5) * 0.4
            );
            debris.setVelocity(velocity);

            // Smoke at the spawn point
            center.getWorld().spawnParticle(Particle.SMOKE, spawnLoc, 5,
                0.5, 0.5, 0.5, 0.1);
        }

        center.getWorld().playSound(center, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.8f);
    }
}
