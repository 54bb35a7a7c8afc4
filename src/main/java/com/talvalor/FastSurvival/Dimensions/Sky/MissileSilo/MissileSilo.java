package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.MobIntelligence.BossWeapons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Missile silo that fires homing TNT at nearby targets.
 * Features telegraphing, targeting priority, and multi-target support.
 */
public class MissileSilo {
    
    public final MissileSiloData data;
    
    private final Location location;
    private final World world;
    
    // Configuration
    private static final int BASE_COOLDOWN = 40; // 2 seconds between volleys
    private static final int MISSILE_DELAY = 3; // ticks between each missile in a volley
    private static final int RELOAD_TIME = 200; // 10 seconds to reload missiles
    private static final double RAMPAGE_CHANCE = 0.15; // 15% chance to activate rampage
    private static final int RAMPAGE_BURSTS = 3; // 3 rounds of bombardment
    private static final int RAMPAGE_BURST_SIZE = 5; // 5 missiles per burst
    private static final int RAMPAGE_BURST_DELAY = 25; // 1.25 seconds between bursts
    
    public MissileSilo(MissileSiloData data) {
        this.data = data;
        this.location = data.getLocation();
        this.world = location.getWorld();
    }
    
    public MissileSilo(Location location) {
        this(new MissileSiloData(location));
    }
    
    /**
     * Main silo logic - called periodically
     */
    public void doSiloLogic() {
        if (!data.isBuilt()) return;
        // A disabled silo skips the structure check, so damage is only noticed while enabled.
        if (!data.isEnabled()) return;
        if (!validateStructure()) {
            // Silo damaged - needs repair
            data.setBuilt(false);
            return;
        }
        
        // Update status indicator
        updateProgressIndicator();
        
        // Update cooldown
        int cooldown = data.getCooldownTicks();
        if (cooldown > 0) {
            // The logic task calls every 20 ticks, so each call takes 20 off: a cooldown of 40
            // skips two calls and the third may fire.
            data.setCooldownTicks(Math.max(0, cooldown - 20));
            return;
        }
        
        // Check if we have missiles
        if (data.getMissileCount() <= 0) {
            // Reloading
            reloadMissiles();
            return;
        }
        
        // Find and engage targets
        List<LivingEntity> targets = findTargets();
        if (!targets.isEmpty()) {
            launchMissileVolley(targets);
        }
    }
    
    /**
     * Update visual indicator showing missile count/progress
     */
    private void updateProgressIndicator() {
        int missiles = data.getMissileCount();
        int maxMissiles = data.getMaxMissiles();
        
        // Calculate fill percentage
        float fillPercent = (float) missiles / maxMissiles;
        
        // Spawn progress particles above silo
        Location indicatorLoc = location.clone().add(0.5, 4.0, 0.5);
        
        // Visual feedback based on fill level
        if (fillPercent >= 1.0f) {
            // Fully loaded - villager sparkles
            world.spawnParticle(Particle.HAPPY_VILLAGER, indicatorLoc, 2, 0.3, 0.3, 0.3, 0.0);
        } else if (fillPercent >= 0.5f) {
            // Half loaded - gray smoke
            world.spawnParticle(Particle.SMOKE, indicatorLoc, 1, 0.2, 0.2, 0.2, 0.01);
        } else if (fillPercent > 0.0f) {
            // Low ammo - orange warning
            if (Math.random() < 0.3) { // Only occasionally to avoid spam
                world.spawnParticle(Particle.DUST, indicatorLoc, 1, 0.2, 0.2, 0.2, 0,
                    new Particle.DustOptions(Color.ORANGE, 0.8f));
            }
        } else {
            // Empty - red warning
            world.spawnParticle(Particle.DUST, indicatorLoc, 2, 0.3, 0.3, 0.3, 0,
                new Particle.DustOptions(Color.RED, 1.0f));
        }
    }
    
    /**
     * Fire a rampage on demand if the silo is loaded, off cooldown and has targets
     */
    public boolean triggerManualRampage() {
        // Same 10-missile minimum as the random rampage in launchMissileVolley.
        if (data.getMissileCount() < 10) return false;
        if (data.getCooldownTicks() > 0) return false;
        
        List<LivingEntity> targets = findTargets();
        if (targets.isEmpty()) return false;
        
        triggerRampageMode(targets);
        return true;
    }
    
    /**
     * Validate the silo structure is intact
     */
    private boolean validateStructure() {
        // Quick check: verify core block is still solid
        Block coreBlock = location.getBlock();
        return coreBlock.getType().isSolid();
    }
    
    /**
     * Find targets based on priority system
     */
    private List<LivingEntity> findTargets() {
        List<LivingEntity> targets = new ArrayList<>();
        double range = data.getRange();
        
        // Get nearby entities
        for (Entity entity : world.getNearbyEntities(location, range, range, range)) {
            if (isValidTarget(entity)) {
                // The cast holds because isValidTarget rejects anything that is not a
                // LivingEntity.
                targets.add((LivingEntity) entity);
            }
        }
        
        // Sort by priority (currently by distance - closest first)
        targets.sort(Comparator.comparingDouble(e -> e.getLocation().distance(location)));
        
        return targets;
    }
    
    /**
     * Check if entity is a valid target
     */
    private boolean isValidTarget(Entity entity) {
        if (!(entity instanceof LivingEntity)) return false;
        if (entity.isDead()) return false;
        
        LivingEntity living = (LivingEntity) entity;
        
        // Range check with extra allowance for targets below the silo
        double distance = location.distance(entity.getLocation());
        // Targets below get one extra block of range per 10 blocks of drop, targets above get
        // none. Example: range 45 and a target 30 below allows 48.
        double heightBonus = Math.max(0, (location.getY() - entity.getLocation().getY()) / 10.0);
        if (distance > data.getRange() + heightBonus) return false;
        
        // Check if it's a player in creative/spectator
        if (entity instanceof Player) {
            Player player = (Player) entity;
            if (player.getGameMode() == GameMode.CREATIVE ||
                player.getGameMode() == GameMode.SPECTATOR) {
                return false;
            }
            // Adventure-mode players also pass; players return here and never reach the mob
            // checks.
            return true; // Survival players are valid targets
        }
        
        // Check if it's a hostile mob
        if (isHostileMob(entity.getType())) {
            return true;
        }
        
        // Catches hostile types missing from the list in isHostileMob.
        if (entity instanceof Monster) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Check if mob type should be targeted
     */
    private boolean isHostileMob(EntityType type) {
        switch (type) {
            case ZOMBIE, SKELETON, SPIDER, CAVE_SPIDER, CREEPER, ENDERMAN, WITCH, SLIME, 
                 MAGMA_CUBE, BLAZE, GHAST, WITHER_SKELETON, PHANTOM, DROWNED, HUSK, STRAY,
                 PILLAGER, VINDICATOR, EVOKER, VEX, RAVAGER, WARDEN, BREEZE, BOGGED:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Launch a volley of missiles at targets
     */
    private void launchMissileVolley(List<LivingEntity> targets) {
        // Check for rampage activation (15% chance when firing)
        if (Math.random() < RAMPAGE_CHANCE && data.getMissileCount() >= 10) {
            triggerRampageMode(targets);
            return;
        }
        
        // Normal volley: up to 4 missiles
        int missilesToLaunch = Math.min(data.getMissileCount(), 4);
        
        // Create a shuffled copy for target distribution
        List<LivingEntity> shuffledTargets = new ArrayList<>(targets);
        Collections.shuffle(shuffledTargets);
        
        // Telegraph launch
        playLaunchWarning();
        
        // Launch missiles with staggered timing
        for (int i = 0; i < missilesToLaunch; i++) {
            // With fewer targets than missiles the index wraps: 2 targets and 4 missiles hit each
            // twice. Both callers only pass a non-empty list, so the modulo never divides by zero.
            LivingEntity target = shuffledTargets.get(i % shuffledTargets.size());
            
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Launches run up to 9 ticks later, so the target is re-checked when each one
                    // fires.
                    if (!target.isDead() && target.isValid()) {
                        launchMissileAt(target);
                    }
                }
            }.runTaskLater(FastSurvival.getPlugin(), i * MISSILE_DELAY);
        }
        
        // Update state
        data.setMissileCount(data.getMissileCount() - missilesToLaunch);
        data.setCooldownTicks(BASE_COOLDOWN);
        // reloadMissiles measures its 10-second wait from this timestamp.
        data.setLastFiredTime(System.currentTimeMillis());
        data.incrementTotalLaunches();
    }
    
    /**
     * Trigger rampage mode - extended bombardment!
     */
    private void triggerRampageMode(List<LivingEntity> targets) {
        // Visual/audio warning - this is intense!
        activateRampageLights(true);
        playRampageWarning();
        
        // Create a list we can shuffle for randomness
        List<LivingEntity> shuffledTargets = new ArrayList<>(targets);
        
        // Schedule multiple bursts
        for (int burst = 0; burst < RAMPAGE_BURSTS; burst++) {
            final int burstIndex = burst;
            
            // Bursts start at ticks 0, 25 and 50; each reshuffles the one shared target list in
            // place before picking.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Reshuffle targets for this burst
                    Collections.shuffle(shuffledTargets);
                    
                    // Play burst warning
                    world.playSound(location, Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.5f);
                    
                    // Launch burst of missiles
                    for (int i = 0; i < RAMPAGE_BURST_SIZE; i++) {
                        // The index wraps here too: a single target receives all 5 missiles of a
                        // burst.
                        final LivingEntity target = shuffledTargets.get(i % shuffledTargets.size());
                        final int missileIndex = i;
                        
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (!target.isDead() && target.isValid()) {
                                    launchMissileAt(target);
                                }
                            }
                        }.runTaskLater(FastSurvival.getPlugin(), missileIndex * MISSILE_DELAY);
                    }
                    
                    // On last burst, restore lights and reset
                    if (burstIndex == RAMPAGE_BURSTS - 1) {
                        // Runs at tick 70, after the last burst's fifth missile at tick 62.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                activateRampageLights(false);
                                playRampageEnd();
                            }
                        }.runTaskLater(FastSurvival.getPlugin(), 20);
                    }
                }
            }.runTaskLater(FastSurvival.getPlugin(), burst * RAMPAGE_BURST_DELAY);
        }
        
        // Use up more missiles for rampage
        int totalFired = RAMPAGE_BURSTS * RAMPAGE_BURST_SIZE;
        // All 15 are charged up front and clamped at zero, while all 15 launches are still
        // scheduled.
        data.setMissileCount(Math.max(0, data.getMissileCount() - totalFired));
        // 120 ticks is three times BASE_COOLDOWN.
        data.setCooldownTicks(120); // Extra cooldown after rampage
        data.setLastFiredTime(System.currentTimeMillis());
        data.incrementTotalLaunches();
    }
    
    /**
     * Activate redstone lamp override for rampage duration
     */
    private void activateRampageLights(boolean activate) {
        // Find nearby redstone lamps and power them with redstone blocks above
        int radius = 8;
        
        // Scans a 17 x 9 x 17 box, 2601 blocks, from 2 below to 6 above the silo.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -2; y <= 6; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = world.getBlockAt(
                        location.getBlockX() + x,
                        location.getBlockY() + y,
                        location.getBlockZ() + z
                    );
                    
                    // With activate false nothing changes here; the redstone blocks are removed by
                    // their own timers.
                    if (block.getType() == Material.REDSTONE_LAMP && activate) {
                        // Place redstone block above to power the lamp
                        Block above = block.getRelative(0, 1, 0);
                        // Only air is replaced, so existing blocks above a lamp are never
                        // overwritten.
                        if (above.getType().isAir()) {
                            // The 115-tick timer outlasts the rampage, whose last burst starts at
                            // tick 50 and whose end sequence runs at tick 70.
                            above.setType(Material.REDSTONE_BLOCK);
                            
                            // Schedule removal after rampage
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    // Removed only if it is still a redstone block, so a block
                                    // placed there in the meantime stays.
                                    if (above.getType() == Material.REDSTONE_BLOCK) {
                                        above.setType(Material.AIR);
                                    }
                                }
                            }.runTaskLater(FastSurvival.getPlugin(), 115);
                        }
                    }
                }
            }
        }
        
        // Dramatic particle effect from the silo
        if (activate) {
            Location effectLoc = location.clone().add(0.5, 2, 0.5);
            world.spawnParticle(Particle.END_ROD, effectLoc, 50, 3, 3, 3, 0.1);
            world.spawnParticle(Particle.DUST, effectLoc, 100, 4, 4, 4, 0,
                new Particle.DustOptions(Color.RED, 2.0f));
        }
    }
    
    /**
     * Play rampage warning sequence
     */
    private void playRampageWarning() {
        Location effectLoc = location.clone().add(0.5, 2, 0.5);
        
        // Klaxon siren
        world.playSound(effectLoc, Sound.ENTITY_WITHER_SPAWN, 1.0f, 0.5f);
        world.playSound(effectLoc, Sound.BLOCK_BELL_USE, 2.0f, 0.3f);
        
        // Orange warning burst
        world.spawnParticle(Particle.DUST, effectLoc, 100, 3, 3, 3, 0, 
            new Particle.DustOptions(Color.ORANGE, 2.5f));
        world.spawnParticle(Particle.FLASH, effectLoc, 3, 0, 0, 0, 0);
    }
    
    /**
     * Play rampage end sequence
     */
    private void playRampageEnd() {
        Location effectLoc = location.clone().add(0.5, 2, 0.5);
        world.playSound(effectLoc, Sound.BLOCK_BEACON_DEACTIVATE, 1.5f, 0.8f);
        world.spawnParticle(Particle.SMOKE, effectLoc, 30, 2, 2, 2, 0.05);
    }
    
    /**
     * Actually launch a missile at a target
     */
    private void launchMissileAt(LivingEntity target) {
        // Blast from top of silo
        Location launchPos = location.clone().add(0.5, 3.5, 0.5);
        
        // Visual and audio effects
        playLaunchEffect(launchPos);
        
        // Create the actual TNT entity
        BossWeapons.createHomingTNT(launchPos, target, data.getYield(), 1.5);
    }
    
    /**
     * Play warning before launch
     */
    private void playLaunchWarning() {
        Location effectLoc = location.clone().add(0.5, 2, 0.5);
        
        // Klaxon sound
        world.playSound(effectLoc, Sound.BLOCK_NOTE_BLOCK_PLING, 2.0f, 0.5f);
        world.playSound(effectLoc, Sound.BLOCK_BEACON_ACTIVATE, 1.5f, 0.8f);
        
        // Warning particles
        world.spawnParticle(Particle.DUST, effectLoc, 30, 1.5, 1.5, 1.5, 0,
            new Particle.DustOptions(Color.RED, 1.5f));
        
        // Second warning
        new BukkitRunnable() {
            @Override
            public void run() {
                world.playSound(effectLoc, Sound.BLOCK_NOTE_BLOCK_PLING, 2.0f, 0.7f);
            }
        }.runTaskLater(FastSurvival.getPlugin(), 5);
    }
    
    /**
     * Play launch effect
     */
    private void playLaunchEffect(Location launchPos) {
        // Launch smoke and fire
        world.spawnParticle(Particle.LARGE_SMOKE, launchPos.clone().add(0, -1, 0), 
            20, 0.5, 0.3, 0.5, 0.1);
        world.spawnParticle(Particle.FLAME, launchPos.clone().add(0, -1, 0), 
            15, 0.3, 0.2, 0.3, 0.05);
        world.spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, launchPos, 
            5, 0.3, 0.3, 0.3, 0.02);
        
        // Launch sound
        world.playSound(launchPos, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 2.0f, 0.6f);
        world.playSound(launchPos, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);
    }
    
    /**
     * Reload missiles over time
     */
    private void reloadMissiles() {
        // All-or-nothing reload once enough time has passed since the last launch
        Location effectLoc = location.clone().add(0.5, 1, 0.5);
        
        // Reloading particles
        world.spawnParticle(Particle.SMOKE, effectLoc, 5, 0.5, 0.5, 0.5, 0.01);
        
        // Check if enough time has passed
        long timeSinceLastFire = System.currentTimeMillis() - data.getLastFiredTime();
        // Measured in wall-clock milliseconds, not calls or ticks; 10000 ms equals 200 ticks at 20
        // per second.
        if (timeSinceLastFire > 10000) { // 10 seconds
            // Full reload
            data.setMissileCount(data.getMaxMissiles());
            
            // Reload complete effect
            world.playSound(effectLoc, Sound.BLOCK_IRON_DOOR_CLOSE, 1.0f, 1.5f);
            world.spawnParticle(Particle.HAPPY_VILLAGER, effectLoc, 10, 1, 1, 1, 0);
        }
    }
    
    /**
     * Mark the silo as built so it becomes active
     */
    public void build() {
        data.setBuilt(true);
    }
    
    /**
     * Destroy/deactivate silo
     */
    public void destroy() {
        Location effectLoc = location.clone().add(0.5, 1.5, 0.5);
        // Power 4, setting no fire and breaking no blocks.
        world.createExplosion(effectLoc.getX(), effectLoc.getY(), effectLoc.getZ(), 4.0f, false, false);
        world.spawnParticle(Particle.EXPLOSION_EMITTER, effectLoc, 3, 1, 1, 1, 0);
        
        data.destroy();
    }
    
    /**
     * Enable/disable silo
     */
    public void setEnabled(boolean enabled) {
        data.setEnabled(enabled);
        
        Location effectLoc = location.clone().add(0.5, 2, 0.5);
        if (enabled) {
            world.playSound(effectLoc, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.0f);
            world.spawnParticle(Particle.HAPPY_VILLAGER, effectLoc, 20, 1, 1, 1, 0);
        } else {
            world.playSound(effectLoc, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.0f);
            world.spawnParticle(Particle.SMOKE, effectLoc, 20, 1, 1, 1, 0.05);
        }
    }
    
    /**
     * Returns a copy so callers cannot move the silo's stored location.
     */
    public Location getLocation() { return location.clone(); }
}
