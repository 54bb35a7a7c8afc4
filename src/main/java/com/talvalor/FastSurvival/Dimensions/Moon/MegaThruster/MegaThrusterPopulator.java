/*
 * Builds a mega thruster structure on the Moon through two separate population paths. The override
 * taking a LimitedRegion hands everything to MegaThrusterMaterializer.populate: a per-world
 * terrain sampler, a view of the region, a cached plan lookup per site, a replacement policy and
 * GeneratedChunkSliceQueue::submit as the slice sink. The other populate overload works on a live
 * World instead. It derives thruster centers from the seed and records each world and center pair
 * so a structure is drawn only on its first hit. It then writes blocks directly in a fixed order:
 * foundation, housing ring, core, beam, legs and control room. Later steps rely on blocks placed
 * by earlier ones, so that order matters.
 */
package com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster;

import com.talvalor.FastSurvival.Dimensions.Moon.MoonChunkGenerator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonUtils;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;

import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.Vector;

public class MegaThrusterPopulator extends BlockPopulator {

    /**
     * Attachment catalog handed to the materializer; the no-argument constructor leaves it null,
     * which makes the region-based populate throw.
     */
    private final GenerationReservations.Catalog reservations;
    /**
     * Sampler used while materializing chunk columns; for a MoonChunkGenerator it samples with the
     * world's height bounds.
     */
    private final TerrainSampler terrain;
    /**
     * Sampler used only when resolving plans; for a MoonChunkGenerator it is the natural column,
     * sampled without height bounds.
     */
    private final TerrainSampler layoutTerrain;
    /**
     * Bound per world at call time, so the materializer only sees a (position, data) predicate.
     */
    private final ReplacementPolicy replacementPolicy;
    /**
     * One resolved plan per key, shared by every chunk and thread that populates that site.
     */
    private final ConcurrentHashMap<PlanKey, MegaThrusterPlan.Plan> plans = new ConcurrentHashMap<>();

    /**
     * Gives the materializer a yes or no for a blueprint position and a block data string, with
     * the world supplied by populate.
     */
    @FunctionalInterface
    private interface ReplacementPolicy {
        boolean allows(WorldInfo world, ChunkBlueprint.Position position, String data);
    }

    /**
     * Height bounds are part of the key, so two worlds with the same seed but different vertical
     * ranges never share a plan.
     */
    private record PlanKey(long seed, int site, int minHeight, int maxHeight) {}

    @FunctionalInterface
    public interface TerrainSampler {
        MoonChunkGenerator.TerrainColumn sample(WorldInfo world, int x, int z);
    }

    /**
     * The cast picks the TerrainSampler overload, since a bare null would match both two-argument
     * constructors. All fields stay null, so only the World-based populate can run on this
     * instance.
     */
    public MegaThrusterPopulator() {
        this(null, (TerrainSampler) null);
    }

    /**
     * Adapts a MoonChunkGenerator into the two samplers and the policy; a null generator leaves
     * all three null, which populate later rejects.
     */
    public MegaThrusterPopulator(GenerationReservations.Catalog reservations, MoonChunkGenerator terrain) {
        this(
                reservations,
                terrain == null ? null : (world, x, z) -> terrain.sampleTerrainColumn(
                        world.getSeed(),
                        x,
                        z,
                        world.getMinHeight(),
                        world.getMaxHeight()),
                terrain == null ? null : (world, x, z) -> terrain.sampleNaturalTerrainColumn(world.getSeed(), x, z),
                terrain == null ? null : (world, position, data) -> MegaThrusterMaterializer.natural(
                        position,
                        data,
                        terrain,
                        world.getSeed()));
    }

    /**
     * The same sampler serves both materializing and layout. The policy narrows it to an (x, z)
     * lookup for the world in hand.
     */
    public MegaThrusterPopulator(GenerationReservations.Catalog reservations, TerrainSampler terrain) {
        this(reservations, terrain, terrain, (world, position, data) -> MegaThrusterMaterializer.natural(
                position,
                data,
                (x, z) -> terrain.sample(world, x, z)));
    }

    private MegaThrusterPopulator(
            GenerationReservations.Catalog reservations,
            TerrainSampler terrain,
            TerrainSampler layoutTerrain,
            ReplacementPolicy replacementPolicy) {
        this.reservations = reservations;
        this.terrain = terrain;
        this.layoutTerrain = layoutTerrain;
        this.replacementPolicy = replacementPolicy;
    }

    /**
     * Static pass-through that exposes the plan's seed-derived reservations without needing an
     * instance.
     */
    public static List<GenerationReservations.Reservation> fixedReservations(long worldSeed) {
        return MegaThrusterPlan.fixedReservations(worldSeed);
    }

    /**
     * The Random is unused; all variation comes from the world seed through the materializer and
     * plan. Block access goes through the LimitedRegion wrapper, so writes are limited to what the
     * materializer produces and submits.
     */
    @Override
    public void populate(WorldInfo world, Random ignored, int chunkX, int chunkZ, LimitedRegion region) {
        // Both checks run before any work, so a misconfigured instance fails on its first chunk
        // rather than part way through.
        Objects.requireNonNull(this.reservations, "Modern Mega Thruster requires the complete attachment catalog");
        Objects.requireNonNull(this.terrain, "Modern Mega Thruster requires the attached Moon terrain sampler");
        MegaThrusterMaterializer.populate(
                world.getSeed(),
                world.getUID(),
                world.getMinHeight(),
                world.getMaxHeight(),
                chunkX,
                chunkZ,
                this.reservations,
                (x, z) -> this.terrain.sample(world, x, z),
                new TargetChunkMaterializer.Region() {
                    // Bounds test delegated to the LimitedRegion, so the materializer never reads
                    // outside the accessible area.
                    @Override
                    public boolean contains(int x, int y, int z) {
                        return region.isInRegion(x, y, z);
                    }

                    @Override
                    public String blockData(int x, int y, int z) {
                        // Block state is passed as its full string form, the same form the
                        // replacement policy receives.
                        return region.getBlockData(x, y, z).getAsString();
                    }
                },
                candidate -> this.plans.computeIfAbsent(
                        new PlanKey(world.getSeed(), candidate.site().index(), world.getMinHeight(),
                                world.getMaxHeight()),
                        ignoredKey -> MegaThrusterPlan.resolve(
                                world.getSeed(),
                                candidate,
                                world.getMinHeight(),
                                world.getMaxHeight(),
                                (x, z) -> this.layoutTerrain.sample(world, x, z))),
                (position, data) -> this.replacementPolicy.allows(world, position, data),
                GeneratedChunkSliceQueue::submit);
    }

    /**
     * Filled from the current world's seed and recomputed whenever a world with another seed is
     * populated.
     */
    private List<Vector> thrusterLocations = null;
    /**
     * Seed the cached thrusterLocations list was built for; a mismatch forces a rebuild.
     */
    private long thrusterLocationsSeed;
    /**
     * Entries are [world UID, center]. A successful add marks that thruster as built in that
     * world.
     */
    private final Set<List<Object>> builtThrusters = ConcurrentHashMap.newKeySet();

    /**
     * Draws the whole structure through World block writes when the first chunk inside a thruster
     * arrives.
     */
    public void populate(World world, Random random, Chunk source) {
        if (!MoonUtils.IsMoon(world)) return;

        // Rebuilds the location list on first use or when a world with a different seed arrives.
        if (thrusterLocations == null || thrusterLocationsSeed != world.getSeed()) {
            thrusterLocations = MegaThrusterLocations.calculateThrusterLocations(world.getSeed());
            thrusterLocationsSeed = world.getSeed();
        }

        Vector thrusterCenter = MegaThrusterLocations.isChunkInThruster(
                source.getX(), source.getZ(), thrusterLocations);
        
        // A null center means this chunk lies inside no thruster.
        if (thrusterCenter == null) return;
        // add returns false for a pair already recorded, so later chunks of the same thruster
        // return here.
        if (!builtThrusters.add(List.of(world.getUID(), thrusterCenter))) return;
        // The clone comes after the set insert, so the setY below cannot change the vector stored
        // as a key.
        thrusterCenter = thrusterCenter.clone();

        // The deck sits five blocks above the highest block at the center column. For example, a
        // top block at y=70 gives a center Y of 75 and a deck surface at 74.
        int centerY = world.getHighestBlockYAt(
                (int)thrusterCenter.getX(), 
                (int)thrusterCenter.getZ());
        
        thrusterCenter.setY(centerY + 5);

        generateFoundationPlatform(world, thrusterCenter, random);
        generateHousingRing(world, thrusterCenter, random);
        generateCore(world, thrusterCenter, random);
        generateThrustBeam(world, thrusterCenter, random);
        generateSupportLegs(world, thrusterCenter, random);
        generateControlRoom(world, thrusterCenter, random);
    }

    /**
     * Fills a disc of radius 60 from each column's highest block up to the deck at center Y - 1. A
     * column whose ground already reaches center Y gets nothing.
     */
    private void generateFoundationPlatform(World world, Vector center, Random random) {
        int radius = 60;
        int thickness = 3;
        MegaThrusterLocations.getThrustDirection();

        // The square scan is clipped to the circle by the distance test below.
        for (int xOffset = -radius; xOffset <= radius; xOffset++) {
            for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                double distance = Math.sqrt(xOffset * xOffset + zOffset * zOffset);
                
                if (distance <= radius) {
                    int x = (int)(center.getX() + xOffset);
                    int z = (int)(center.getZ() + zOffset);
                    int groundY = world.getHighestBlockYAt(x, z);
                    
                    // roadWidth / 2 is integer 2. A road cell is within 1 of one axis and under 30
                    // from the center along the other, giving two crossing strips three blocks
                    // wide.
                    boolean isRoad = false;
                    int roadWidth = 5;
                    int roadLength = 30;
                    
                    if (Math.abs(xOffset) < roadWidth / 2 && Math.abs(zOffset) < roadLength) {
                        isRoad = true;
                    }
                    if (Math.abs(zOffset) < roadWidth / 2 && Math.abs(xOffset) < roadLength) {
                        isRoad = true;
                    }

                    // With center Y 75 the deck is y=74, y=72..73 become stone bricks and anything
                    // lower becomes stone.
                    for (int y = groundY; y < center.getY(); y++) {
                        Block block = world.getBlockAt(x, y, z);
                        
                        if (y == center.getY() - 1) {
                            Material mat;
                            
                            if (isRoad) {
                                // Stairs go wherever either offset equals exactly 2, the integer
                                // half width.
                                if (Math.abs(xOffset) == roadWidth / 2 || 
                                    Math.abs(zOffset) == roadWidth / 2) {
                                    mat = Material.POLISHED_ANDESITE_STAIRS;
                                } else {
                                    mat = Material.POLISHED_ANDESITE;
                                }
                            } else {
                                // Outer rings, from the rim inward, are 5 blocks each: white,
                                // light gray with glowstone, gray, then light gray.
                                if (distance > radius - 5 && distance <= radius) {
                                    mat = Material.WHITE_CONCRETE;
                                } else if (distance > radius - 10 && distance <= radius - 5) {
                                    // The % test also holds for negative multiples of 8, since
                                    // Java keeps the sign and -8 % 8 is 0. This gives diagonal
                                    // glowstone stripes across the band.
                                    if ((xOffset + zOffset) % 8 == 0) {
                                        mat = Material.GLOWSTONE;
                                    } else {
                                        mat = Material.LIGHT_GRAY_CONCRETE;
                                    }
                                } else if (distance > radius - 15 && distance <= radius - 10) {
                                    mat = Material.GRAY_CONCRETE;
                                } else if (distance > radius - 20 && distance <= radius - 15) {
                                    mat = Material.LIGHT_GRAY_CONCRETE;
                                } else {
                                    // Inside radius 40, about one block in ten is light gray and
                                    // the rest white.
                                    mat = random.nextInt(10) == 0 ? 
                                          Material.LIGHT_GRAY_CONCRETE : Material.WHITE_CONCRETE;
                                }
                            }
                            block.setType(mat);
                        } else if (y >= center.getY() - thickness) {
                            block.setType(Material.STONE_BRICKS);
                        } else {
                            block.setType(Material.STONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a ring 15 tall starting at center Y, between radii 28 and 40. Angles are sampled every
     * 2 degrees and coordinates truncated, so some cells are written more than once.
     */
    private void generateHousingRing(World world, Vector center, Random random) {
        int outerRadius = 40;
        int innerRadius = 28;
        int height = 15;

        for (int y = 0; y < height; y++) {
            for (double angle = 0; angle < 360; angle += 2.0) {
                double angleRad = Math.toRadians(angle);
                
                for (int r = innerRadius; r <= outerRadius; r++) {
                    int x = (int)(center.getX() + Math.cos(angleRad) * r);
                    int z = (int)(center.getZ() + Math.sin(angleRad) * r);
                    int blockY = (int)(center.getY() + y);
                    
                    Block block = world.getBlockAt(x, blockY, z);
                    
                    // Radii 39 and 40 form the patterned outer skin and radii 28 and 29 the inner
                    // skin. Between them only the rib radii are written.
                    if (r >= outerRadius - 1) {
                        Material mat = getHousingMaterial(y, angle, random);
                        block.setType(mat);
                    } else if (r <= innerRadius + 1) {
                        block.setType(Material.LIGHT_GRAY_CONCRETE);
                    } else if (r == innerRadius + 5 || r == outerRadius - 5) {
                        if (angle % 30 < 2) {
                            block.setType(Material.IRON_BLOCK);
                        }
                    }
                }
            }
        }
        
        // Runs after the ring so the panes replace skin blocks already placed.
        addWindows(world, center, outerRadius, height, random);
    }

    /**
     * Alternates 15-degree segments; for example, 20 degrees is segment 1 and light gray. Even
     * segments are gray, with a 1-in-20 oxidized copper block.
     */
    private Material getHousingMaterial(int y, double angle, Random random) {
        int segment = (int)(angle / 15);
        
        if (segment % 2 == 0) {
            return random.nextInt(20) == 0 ? 
                   Material.OXIDIZED_COPPER : Material.GRAY_CONCRETE;
        } else {
            return Material.LIGHT_GRAY_CONCRETE;
        }
    }

    /**
     * Eight windows 45 degrees apart. With height 15 they span rows 5 through 9 above center Y.
     */
    private void addWindows(World world, Vector center, int radius, int height, Random random) {
        for (int windowAngle = 0; windowAngle < 360; windowAngle += 45) {
            double angleRad = Math.toRadians(windowAngle);
            
            for (int wy = height / 3; wy < height * 2 / 3; wy++) {
                for (int wr = radius - 2; wr <= radius; wr++) {
                    int x = (int)(center.getX() + Math.cos(angleRad) * wr);
                    int z = (int)(center.getZ() + Math.sin(angleRad) * wr);
                    Block block = world.getBlockAt(x, (int)center.getY() + wy, z);
                    
                    // Only radius - 1, which is 39, is written; the other radii in the loop are
                    // left as the ring made them.
                    if (wr == radius - 1) {
                        block.setType(Material.GLASS_PANE);
                    }
                }
            }
        }
    }

    /**
     * A sphere of radius 10 centered 12 blocks above center Y, with a glowstone core under 5, blue
     * glass under 8 and a sea lantern shell.
     */
    private void generateCore(World world, Vector center, Random random) {
        int coreRadius = 10;
        
        for (int xOffset = -coreRadius; xOffset <= coreRadius; xOffset++) {
            for (int yOffset = -coreRadius; yOffset <= coreRadius; yOffset++) {
                for (int zOffset = -coreRadius; zOffset <= coreRadius; zOffset++) {
                    double distance = Math.sqrt(xOffset * xOffset + yOffset * yOffset + zOffset * zOffset);
                    
                    if (distance <= coreRadius) {
                        int x = (int)(center.getX() + xOffset);
                        int y = (int)(center.getY() + 12 + yOffset);
                        int z = (int)(center.getZ() + zOffset);
                        Block block = world.getBlockAt(x, y, z);
                        
                        if (distance < coreRadius * 0.5) {
                            block.setType(Material.GLOWSTONE);
                        } else if (distance < coreRadius * 0.8) {
                            block.setType(Material.BLUE_STAINED_GLASS);
                        } else {
                            block.setType(Material.SEA_LANTERN);
                        }
                    }
                }
            }
        }
        
        // Set after the sphere so it replaces the glowstone at the exact center.
        Block beaconBlock = world.getBlockAt(
                (int)center.getX(), 
                (int)center.getY() + 12, 
                (int)center.getZ());
        beaconBlock.setType(Material.BEACON);
    }

    /**
     * The beam starts 50 blocks out along the thrust direction and runs for 70 slices. Each slice
     * is a vertical disc whose width tapers from 30 toward 15.
     */
    private void generateThrustBeam(World world, Vector center, Random random) {
        BlockFace direction = MegaThrusterLocations.getThrustDirection();
        int length = 70;
        int startWidth = 30;
        int endWidth = 15;
        
        Vector dirVector = getDirectionVector(direction);
        
        for (int i = 0; i < length; i++) {
            double progress = (double)i / length;
            // At i=35 the progress is 0.5, so the width is 30 - 15 * 0.5 = 22.5, truncated to 22
            // with a half width of 11.
            int currentWidth = (int)(startWidth - (startWidth - endWidth) * progress);
            
            Vector beamCenter = center.clone().add(dirVector.clone().multiply(i + 50));
            
            // currentWidth / 2 is integer division, so the disc radius steps down in whole blocks.
            for (int dy = -currentWidth / 2; dy <= currentWidth / 2; dy++) {
                for (int dPerp = -currentWidth / 2; dPerp <= currentWidth / 2; dPerp++) {
                    double distance = Math.sqrt(dy * dy + dPerp * dPerp);
                    
                    if (distance <= currentWidth / 2) {
                        Vector offset = getPerpendicularOffset(direction, dPerp, dy);
                        int x = (int)(beamCenter.getX() + offset.getX());
                        int y = (int)(beamCenter.getY() + offset.getY());
                        int z = (int)(beamCenter.getZ() + offset.getZ());
                        
                        Block block = world.getBlockAt(x, y, z);
                        
                        // The outer two blocks form a shell, which turns to blackstone past slice
                        // 56. The inner core, under a sixth of the width, is blue glass up to
                        // slice 63 and random glowstone or sea lantern after. Cells between shell
                        // and core are left unchanged.
                        if (distance > currentWidth / 2 - 2) {
                            block.setType(i > length * 0.8 ? 
                                        Material.BLACKSTONE : Material.GRAY_CONCRETE);
                        } else if (distance < currentWidth / 6) {
                            if (i > length * 0.9) {
                                block.setType(random.nextInt(2) == 0 ? 
                                            Material.GLOWSTONE : Material.SEA_LANTERN);
                            } else {
                                block.setType(Material.BLUE_STAINED_GLASS);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Four 7-by-7 legs at 0, 90, 180 and 270 degrees and radius 45. Each rises from the highest
     * block at its center up to center Y + 5. The foundation is drawn first, so that lookup sees
     * any platform blocks already placed there.
     */
    private void generateSupportLegs(World world, Vector center, Random random) {
        int legCount = 4;
        int legRadius = 45;
        int legThickness = 7;
        
        for (int i = 0; i < legCount; i++) {
            double angle = (360.0 / legCount) * i;
            double angleRad = Math.toRadians(angle);
            
            int legX = (int)(center.getX() + Math.cos(angleRad) * legRadius);
            int legZ = (int)(center.getZ() + Math.sin(angleRad) * legRadius);
            
            int topY = (int)center.getY() + 5;
            int bottomY = world.getHighestBlockYAt(legX, legZ);
            
            for (int y = bottomY; y <= topY; y++) {
                for (int dx = -legThickness / 2; dx <= legThickness / 2; dx++) {
                    for (int dz = -legThickness / 2; dz <= legThickness / 2; dz++) {
                        Block block = world.getBlockAt(legX + dx, y, legZ + dz);
                        
                        // The bottom layer is white concrete, the next two are iron and the rest
                        // copper, with one block in five oxidized.
                        if (y == bottomY) {
                            block.setType(Material.WHITE_CONCRETE);
                        } else if (y < bottomY + 3) {
                            block.setType(Material.IRON_BLOCK);
                        } else {
                            block.setType(random.nextInt(5) == 0 ? 
                                        Material.OXIDIZED_COPPER : Material.COPPER_BLOCK);
                        }
                    }
                }
            }
            
            // Runs after the fill, so every second block up the leg's central column is replaced
            // by chain.
            for (int chainY = bottomY; chainY <= topY; chainY += 2) {
                world.getBlockAt(legX, chainY, legZ).setType(Material.IRON_CHAIN);
            }
        }
    }

    /**
     * The room sits 65 blocks to the side of the thrust axis, always toward positive z for east or
     * west and positive x for north or south. It rests on the highest block at its center.
     */
    private void generateControlRoom(World world, Vector center, Random random) {
        BlockFace thrustDirection = MegaThrusterLocations.getThrustDirection();
        Vector roomOffset = getPerpendicularVector(thrustDirection).multiply(65);
        Vector roomCenter = center.clone().add(roomOffset);
        
        int roomX = (int)roomCenter.getX();
        int roomZ = (int)roomCenter.getZ();
        int groundY = world.getHighestBlockYAt(roomX, roomZ);
        
        int width = 10;
        int depth = 8;
        int height = 7;
        
        // The box spans 11 by 9 blocks and is 8 tall. Floor and roof are tested before walls, so
        // edge cells at those levels take floor or roof material.
        for (int x = roomX - width / 2; x <= roomX + width / 2; x++) {
            for (int z = roomZ - depth / 2; z <= roomZ + depth / 2; z++) {
                for (int y = groundY; y <= groundY + height; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    
                    boolean isWall = x == roomX - width / 2 || x == roomX + width / 2 ||
                                   z == roomZ - depth / 2 || z == roomZ + depth / 2;
                    boolean isFloor = y == groundY;
                    boolean isRoof = y == groundY + height;
                    
                    if (isFloor) {
                        block.setType(Material.POLISHED_ANDESITE);
                    } else if (isRoof) {
                        block.setType(Material.OXIDIZED_CUT_COPPER_STAIRS);
                    } else if (isWall) {
                        boolean isThrusterSide = 
                            (thrustDirection == BlockFace.EAST && x == roomX + width / 2) ||
                            (thrustDirection == BlockFace.WEST && x == roomX - width / 2) ||
                            (thrustDirection == BlockFace.NORTH && z == roomZ - depth / 2) ||
                            (thrustDirection == BlockFace.SOUTH && z == roomZ + depth / 2);
                        
                        // Panes cover rows groundY+2 through groundY+5, only on the wall facing
                        // the thrust direction.
                        if (isThrusterSide && y > groundY + 1 && y < groundY + height - 1) {
                            block.setType(Material.GLASS_PANE);
                        } else {
                            block.setType(Material.WHITE_CONCRETE);
                        }
                    } else {
                        // Clears the interior, so terrain inside the box is removed.
                        block.setType(Material.AIR);
                    }
                }
            }
        }
        
        // The panel's lowest block is two above the floor.
        addControlPanel(world, roomX, roomZ, groundY + 2, thrustDirection);
    }

    /**
     * The panel sits 3 blocks from the room center, opposite the thrust direction. That is one
     * block inside the wall on the z axis and two blocks inside it on the x axis.
     */
    private void addControlPanel(World world, int roomX, int roomZ, int y, BlockFace thrustDirection) {
        Vector backWallOffset = getDirectionVector(thrustDirection.getOppositeFace()).multiply(3);
        int panelX = (int)(roomX + backWallOffset.getX());
        int panelZ = (int)(roomZ + backWallOffset.getZ());
        
        // Every iron block here is overwritten below, leaving a lamp, a button and a lamp from
        // bottom to top.
        for (int dy = 0; dy < 3; dy++) {
            world.getBlockAt(panelX, y + dy, panelZ).setType(Material.IRON_BLOCK);
        }
        
        Block buttonBlock = world.getBlockAt(panelX, y + 1, panelZ);
        buttonBlock.setType(Material.STONE_BUTTON);
        
        world.getBlockAt(panelX, y + 2, panelZ).setType(Material.REDSTONE_LAMP);
        world.getBlockAt(panelX, y, panelZ).setType(Material.REDSTONE_LAMP);
    }

    /**
     * Unit vector for a cardinal face; any other face falls back to east.
     */
    private Vector getDirectionVector(BlockFace face) {
        switch (face) {
            case EAST: return new Vector(1, 0, 0);
            case WEST: return new Vector(-1, 0, 0);
            case NORTH: return new Vector(0, 0, -1);
            case SOUTH: return new Vector(0, 0, 1);
            default: return new Vector(1, 0, 0);
        }
    }

    /**
     * Always the positive horizontal axis across the face's axis; any non-cardinal face is treated
     * like east or west.
     */
    private Vector getPerpendicularVector(BlockFace face) {
        switch (face) {
            case EAST:
            case WEST: return new Vector(0, 0, 1);
            case NORTH:
            case SOUTH: return new Vector(1, 0, 0);
            default: return new Vector(0, 0, 1);
        }
    }

    /**
     * Turns a cross-section (perpendicular, vertical) pair into a world offset. The perpendicular
     * part goes along z for east or west and along x for every other face.
     */
    private Vector getPerpendicularOffset(BlockFace direction, int perpDist, int yDist) {
        if (direction == BlockFace.EAST || direction == BlockFace.WEST) {
            return new Vector(0, yDist, perpDist);
        } else {
            return new Vector(perpDist, yDist, 0);
        }
    }

}
