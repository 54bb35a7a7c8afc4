/*
 * Places a moon escape complex during world generation by two separate routes. The region-based
 * populate checks a 7 by 7 grid of owner chunks around the chunk being filled and asks
 * EscapeComplexPlan for each owner's candidate. It hands each candidate to
 * EscapeComplexMaterializer together with the reservation catalog, a terrain sampler, a read view
 * of the LimitedRegion, and a builder that turns the plan's containers into serialized inventory
 * intents queued through GeneratedChunkSliceQueue. The Chunk-based populate instead builds the
 * whole complex at once in the live World, on the moon, in chunks whose coordinates are multiples
 * of 4, far from thruster sites and other structures, and on a 1 in 80 roll. That build places
 * five sites, then cables, roads and scattered props, taking its layout choices from the one
 * Random passed in, so the order of calls fixes the result for a given Random state.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Bows.BowRecipeGenerator;
import com.talvalor.FastSurvival.Bows.BowUtils;
import com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster.MegaThrusterLocations;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.GeneratedTileIntentCodec;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.SerializedTileIntent;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;
import com.talvalor.FastSurvival.NetherStructures.NetherHutPopulator;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemsUtils;
import com.talvalor.FastSurvival.Utils.Cuboid;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;
import com.talvalor.FastSurvival.Utils.GeneratedInventoryPacking;
import com.talvalor.FastSurvival.Utils.GeneratedInventorySlot;
import com.talvalor.FastSurvival.Utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.util.Vector;

/**
 * Overrides both populate signatures of Bukkit's BlockPopulator; the two final fields are read
 * only by the region-based path through submit, while the Chunk-based path works from its own
 * private builders.
 */
public class MoonEscapeComplexPopulator extends BlockPopulator {

    /**
     * Reservation catalog passed unchanged into every EscapeComplexMaterializer.submit call; the
     * constructors guarantee it is non-null.
     */
    private final GenerationReservations.Catalog reservations;
    /**
     * Supplies terrain columns for the materializer; the default wiring samples MoonChunkGenerator
     * directly instead of reading placed blocks.
     */
    private final TerrainSampler terrainSampler;

    /**
     * Default wiring: a catalog whose first list holds only this feature's reservation source and
     * whose second list is empty, plus exact terrain sampling.
     */
    public MoonEscapeComplexPopulator() {
        this(new GenerationReservations.Catalog(List.of(reservationSource()), List.of()));
    }

    /**
     * Keeps a caller-supplied catalog but still samples terrain through a fresh
     * MoonChunkGenerator.
     */
    public MoonEscapeComplexPopulator(GenerationReservations.Catalog reservations) {
        this(reservations, exactTerrain());
    }

    /**
     * Full constructor, so a test or caller can substitute both the catalog and the terrain
     * source.
     */
    public MoonEscapeComplexPopulator(GenerationReservations.Catalog reservations, TerrainSampler terrainSampler) {
        // Both arguments are checked here so a null fails at construction with a
        // NullPointerException, not later inside a generation callback.
        this.reservations = Objects.requireNonNull(reservations);
        this.terrainSampler = Objects.requireNonNull(terrainSampler);
    }

    /**
     * Builds a sampler that recomputes terrain from the seed instead of reading blocks, so the
     * answer does not depend on which chunks have already been generated.
     */
    private static TerrainSampler exactTerrain() {
        // One generator per sampler; the returned lambda captures it, so every sample taken by
        // this populator reuses the same instance.
        MoonChunkGenerator generator = new MoonChunkGenerator();
        return (world, x, z) -> {
            // Samples at block coordinates x and z with the world's seed and height bounds, so the
            // column matches what MoonChunkGenerator itself would produce for that seed.
            MoonChunkGenerator.TerrainColumn column = generator.sampleTerrainColumn(
                    world.getSeed(), x, z, world.getMinHeight(), world.getMaxHeight());
            // Copies only firstAirY and the two reservation flags into the materializer's own
            // TerrainColumn type; any other data in the generator's column is dropped.
            return new EscapeComplexMaterializer.TerrainColumn(column.firstAirY(),
                    column.infrastructureReserved(), column.acidReserved());
        };
    }

    /**
     * Exposes the materializer's reservation source so callers building a shared catalog register
     * the same source the default constructor uses.
     */
    public static GenerationReservations.Source reservationSource() {
        return EscapeComplexMaterializer.reservationSource();
    }

    /**
     * Region-based entry point; the Random argument is ignored because candidates come from
     * EscapeComplexPlan keyed on the world seed and owner chunk coordinates.
     */
    @Override
    public void populate(WorldInfo world, Random ignored, int chunkX, int chunkZ, LimitedRegion region) {
        // Check every owner chunk whose complex could reach into this chunk
        for (int ownerX = chunkX - 4; ownerX <= chunkX + 2; ownerX++) {
            // ownerX covers chunkX-4 to chunkX+2 and ownerZ covers chunkZ-2 to chunkZ+4, giving 49
            // owners shifted toward negative x and positive z; for chunk (10, 10) that is owners x
            // 6 to 12 and z 8 to 14.
            for (int ownerZ = chunkZ - 2; ownerZ <= chunkZ + 4; ownerZ++) {
                // Asks the plan whether this owner chunk holds a complex; the final false flag is
                // passed through as it stands.
                Optional<EscapeComplexPlan.Candidate> candidate =
                        EscapeComplexPlan.candidate(world.getSeed(), ownerX, ownerZ, false);
                // Several owners may yield candidates, and each one is submitted separately for
                // this same target chunk.
                if (candidate.isPresent()) {
                    // submit's boolean result is discarded here; populate only needs the side
                    // effect of queuing work.
                    submit(world, chunkX, chunkZ, region, candidate.get());
                }
            }
        }
    }

    /**
     * Wires one candidate into EscapeComplexMaterializer for the single target chunk and returns
     * whatever boolean the materializer reports.
     */
    public boolean submit(WorldInfo world, int chunkX, int chunkZ, LimitedRegion region,
                          EscapeComplexPlan.Candidate candidate) {
        // Arguments in order: candidate, seed, world UUID, target chunk, height bounds, catalog, a
        // two-argument terrain lambda that closes over world, the nether hut catalogue, a region
        // adapter, the tile-intent builder, and GeneratedChunkSliceQueue::submit as the sink for
        // finished slices.
        return EscapeComplexMaterializer.submit(candidate, world.getSeed(), world.getUID(), chunkX, chunkZ,
                world.getMinHeight(), world.getMaxHeight(), reservations,
                (x, z) -> terrainSampler.sample(world, x, z), NetherHutPopulator.liveCatalogue(),
                new TargetChunkMaterializer.Region() {
                    // Region adapter over the LimitedRegion, so the materializer can test bounds
                    // without depending on Bukkit types.
                    @Override
                    public boolean contains(int x, int y, int z) {
                        // Delegates to LimitedRegion.isInRegion; coordinates outside the populated
                        // area report false.
                        return region.isInRegion(x, y, z);
                    }

                    // Returns block data in its string form, so the materializer compares plain
                    // strings instead of BlockData objects.
                    @Override
                    public String blockData(int x, int y, int z) {
                        // Callers are expected to check contains first, because LimitedRegion only
                        // serves block data inside its region.
                        return region.getBlockData(x, y, z).getAsString();
                    }
                },
                plan -> tileIntents(plan, candidate, world.getUID(), world.getName(), chunkX, chunkZ),
                GeneratedChunkSliceQueue::submit);
    }

    /**
     * Converts the plan's containers into serialized inventory intents and returns only those
     * whose target lies in chunk (chunkX, chunkZ); candidate supplies the owner coordinates for
     * the operation id.
     */
    public static List<SerializedTileIntent> tileIntents(EscapeComplexPlan.Plan plan,
                                                         EscapeComplexPlan.Candidate candidate,
                                                         UUID world, String worldName,
                                                         int chunkX, int chunkZ) {
        List<SerializedTileIntent> intents = new ArrayList<>();
        // Every container is converted before the chunk filter at the end, so item(loot) runs even
        // for containers outside the target chunk and can throw for them too.
        for (EscapeComplexPlan.Container container : plan.containers()) {
            ChunkBlueprint.Position position = container.position();
            // Containers with no slots yield no intent at all, so their blocks get no inventory
            // payload.
            if (container.slots().isEmpty()) continue;
            List<GeneratedInventorySlot> slots = new ArrayList<>();
            for (EscapeComplexPlan.Slot slot : container.slots()) {
                EscapeComplexPlan.Loot loot = slot.item();
                // SPECIAL loot is not built here; it becomes a deferred entry holding the special
                // class and tier, while every other kind is resolved now through item.
                if (loot.kind().equals("SPECIAL")) {
                    slots.add(new GeneratedInventorySlot.DeferredSpecialItem(
                            slot.slot(), loot.specialClass(), loot.tier()));
                } else {
                    // Non-special loot is turned into a concrete ItemStack immediately and keeps
                    // its slot index.
                    slots.add(new GeneratedInventorySlot.DirectItem(slot.slot(), item(loot)));
                }
            }
            // The target pairs the world UUID and name with the container position and material;
            // its chunkX and chunkZ drive the final filter.
            GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(world, worldName,
                    position.x(), position.y(), position.z(), container.material());
            // The operation id is built from the feature key "moon-escape-complex", the value 1,
            // the owner chunk of the candidate (not the chunk being populated), the target and the
            // container's role.
            UUID operation = GeneratedBlockStateOperationId.forFeature(world,
                    "moon-escape-complex", 1,
                    candidate.chunkX(), candidate.chunkZ(), target, container.role());
            // Slots are packed into 27 positions, the size of a single chest inventory, and
            // wrapped as a CONTAINER payload.
            intents.add(GeneratedTileIntentCodec.prepare(operation, target,
                    new GeneratedBlockStateQueue.InventoryPayload(
                            GeneratedBlockStateQueue.PayloadType.CONTAINER,
                            GeneratedInventoryPacking.pack(slots, 27))));
        }
        // Keep only the containers that lie in the chunk being populated
        return intents.stream().filter(intent -> intent.target().chunkX() == chunkX
                && intent.target().chunkZ() == chunkZ).toList();
    }

    /**
     * Builds the ItemStack for one non-special loot entry, then applies optional book contents and
     * an optional display name with lore.
     */
    public static ItemStack item(EscapeComplexPlan.Loot loot) {
        ItemStack item = switch (loot.kind()) {
            // Material.valueOf throws IllegalArgumentException when the name is not an exact
            // constant, so plan material names must match the enum spelling.
            case "STACK" -> new ItemStack(Material.valueOf(loot.material()), loot.amount());
            // The bow name is resolved the same way through BowUtils.BowType.valueOf, with the
            // same exception on an unknown name.
            case "BOW" -> BowRecipeGenerator.getBow(BowUtils.BowType.valueOf(loot.bow()));
            case "SPACE_GLASS" -> MoonUtils.getSpaceGlass();
            // Any other kind, including SPECIAL, is rejected here; tileIntents routes SPECIAL
            // elsewhere before calling this method.
            default -> throw new IllegalArgumentException(
                    "Unsupported direct escape loot " + loot.kind());
        };
        // A book section is only valid when the built item's meta is a BookMeta, otherwise the
        // cast on the next line fails.
        if (loot.book() != null) {
            // getItemMeta returns a copy, which is why the edited meta is written back with
            // setItemMeta after title, author and pages are set.
            BookMeta meta = (BookMeta) item.getItemMeta();
            // Colour codes are stripped before setting the title, so the check below judges the
            // plain text.
            String title = ChatColor.stripColor(loot.book().title());
            // setTitle reports false when it refuses the title, and that is turned into an
            // exception naming the stripped title rather than keeping an untitled book.
            if (!meta.setTitle(title)) {
                throw new IllegalArgumentException("Invalid escape book title: " + title);
            }
            meta.setAuthor(loot.book().author());
            meta.setPages(loot.book().pages());
            item.setItemMeta(meta);
        }
        // displayName must not be null, since isEmpty is called on it; an empty name leaves the
        // item's own name and lore in place.
        if (!loot.displayName().isEmpty()) {
            // setItemNameAndLore returns the item to keep, so its result replaces item rather than
            // being ignored.
            item = Utils.setItemNameAndLore(item, loot.displayName(), loot.lore().toArray(String[]::new));
        }
        return item;
    }

    /**
     * Functional interface so a lambda, such as the one from exactTerrain, can supply terrain
     * columns per world and block column.
     */
    @FunctionalInterface
    public interface TerrainSampler {
        /**
         * Returns the column at block coordinates x and z of the given world.
         */
        EscapeComplexMaterializer.TerrainColumn sample(WorldInfo world, int x, int z);
    }

    /**
     * Radius constant for the complex; the builders below use their own literal offsets.
     */
    private static final int COMPLEX_RADIUS = 60;
    /**
     * Denominator of the final spawn roll: nextInt(80) == 0 succeeds for one of its 80 values.
     */
    private static final int SPAWN_CHANCE = 80;


    /**
     * Selects which extra rolls getSecondaryLoot adds; COMMAND_CENTER and PARABOLIC_ANTENNA have
     * no case there and only get the shared rolls.
     */
    private enum StructureType {
        COMMAND_CENTER,
        PARABOLIC_ANTENNA,
        BATTERY_COMPLEX,
        PROCESSING_PLANT,
        LAUNCH_PLATFORM
    }

    /**
     * Chunk-based entry point that edits the live World directly through Block.setType calls,
     * unlike the region path.
     */
    @Override
    public void populate(World world, Random random, Chunk source) {
        // Any world that MoonUtils does not recognise as the moon is left untouched.
        if (!MoonUtils.IsMoon(world)) return;

        // Java's % keeps the sign, but a multiple of 4 still gives 0, so chunks -8, -4, 0, 4, 8
        // pass while -5 gives -1 and is skipped.
        if (source.getX() % 4 != 0 || source.getZ() % 4 != 0) return;

        // The centre is recomputed after the check; both calls read the same highest block, so
        // they agree.
        if (canGenerateComplex(world, random, source)) {
            Location complexCenter = getChunkCenter(source);
            generateEscapeComplex(world, random, complexCenter);
        }
    }

    /**
     * Checks run cheapest-last: thruster distance, then a block scan, then the random roll, so the
     * Random is drawn only when both earlier checks pass.
     */
    private boolean canGenerateComplex(World world, Random random, Chunk chunk) {
        Location center = getChunkCenter(chunk);

        // Thruster positions are recomputed from the seed on every call.
        List<Vector> thrusterLocations = MegaThrusterLocations.calculateThrusterLocations(world.getSeed());
        Vector centerVec = center.toVector();

        for (Vector thruster : thrusterLocations) {
            double distSq = centerVec.distanceSquared(thruster);
            // distanceSquared is three-dimensional, so 40000 is 200 squared, a 200-block sphere
            // around each thruster point; e.g. a thruster 150 blocks away gives 22500 and blocks
            // the complex.
            if (distSq < 40000) return false;
        }

        // Any spawner, chest, bedrock or slime block near the centre suppresses the complex.
        if (hasNearbyStructures(center)) return false;

        // Only reached when no thruster or marker block is near, giving one success in 80 draws.
        return random.nextInt(SPAWN_CHANCE) == 0;
    }

    /**
     * Returns the block column at offset 8, 8 inside the chunk, at the height of its highest
     * block.
     */
    private Location getChunkCenter(Chunk chunk) {
        // Shifting by 4 multiplies by 16, so chunk 4 gives 64 + 8 = 72 and chunk -4 gives -64 + 8
        // = -56.
        int centerX = (chunk.getX() << 4) + 8;
        int centerZ = (chunk.getZ() << 4) + 8;
        // The Y comes from getHighestBlockYAt, so the centre sits on the surface of that column.
        int centerY = chunk.getWorld().getHighestBlockYAt(centerX, centerZ);
        return new Location(chunk.getWorld(), centerX, centerY, centerZ);
    }

    /**
     * Scans every block of the box around the centre and stops at the first marker block; the cost
     * grows with the box volume.
     */
    private boolean hasNearbyStructures(Location center) {
        // Extents 30, 10 and 30 are passed to Utils.getCuboidAround as given.
        Cuboid checkArea = Utils.getCuboidAround(center, 30, 10, 30);
        for (Block block : checkArea.getBlocks()) {
            Material type = block.getType();
            // These four materials are treated as signs of an existing structure, including chests
            // this class places itself.
            if (type == Material.SPAWNER ||
                    type == Material.CHEST ||
                    type == Material.BEDROCK ||
                    type == Material.SLIME_BLOCK) return true;
        }
        return false;
    }

    /**
     * Builds the five sites, then the links between them, then scattered details; later steps
     * overwrite earlier blocks where they overlap.
     */
    private void generateEscapeComplex(World world, Random random, Location complexCenter) {
        // Every site starts from a clone because Location.add changes the Location it is called
        // on; adding to complexCenter directly would move every later site and the details pass.
        Location commandPos = complexCenter.clone();
        // Fixed offsets from the centre: antenna at +45, +10, battery at -25, +15, processing at
        // +20, -25, and launch at -15, -30 in x and z.
        Location antennaPos = complexCenter.clone().add(45, 0, 10);
        Location batteryPos = complexCenter.clone().add(-25, 0, 15);
        Location processingPos = complexCenter.clone().add(20, 0, -25);
        Location launchPos = complexCenter.clone().add(-15, 3, -30);

        // The Locations in the list are the same objects as the local variables, so snapping their
        // Y here changes the positions the builders below receive.
        adjustToTerrain(Arrays.asList(commandPos, antennaPos, batteryPos, processingPos, launchPos));

        // The antenna is built first and the command centre last, so where footprints overlap the
        // command centre's blocks win.
        generateParabolicAntenna(antennaPos, random);
        generateBatteryComplex(batteryPos, random);
        generateProcessingPlant(processingPos, random);
        generateLaunchPlatform(launchPos, random);
        // The command centre is placed after the other four sites so its walls and interior are
        // not cut by their builders.
        generateCommandCenter(commandPos, random);

        // Cables run after every site exists because most cable steps only fill air and must see
        // the finished buildings to route around them.
        connectStructuresWithCables(commandPos, Arrays.asList(antennaPos, batteryPos, processingPos, launchPos), random);
        // Roads link only the battery, processing and launch sites; the antenna is absent from
        // this list.
        buildAccessRoads(commandPos, Arrays.asList(batteryPos, processingPos, launchPos), random);

        // Details use the unadjusted complexCenter, which shares its Y with commandPos because
        // both start from the same surface height.
        addEnvironmentalDetails(complexCenter, random);
    }

    /**
     * Sets each Location's Y to the highest block in its column, in place, so every site rests on
     * the local surface.
     */
    private void adjustToTerrain(List<Location> positions) {
        for (Location pos : positions) {
            int highestY = pos.getWorld().getHighestBlockYAt(pos.getBlockX(), pos.getBlockZ());
            // Any Y offset added before this call is replaced by the surface height.
            pos.setY(highestY);
        }
    }

    /**
     * Builds a 15-block tower, a dish of partial rings whose sag grows with radius, a copper
     * receiver, four corner legs, a control hut and scattered debris.
     */
    private void generateParabolicAntenna(Location center, Random random) {
        int maxRadius = 12;
        int focalLength = 8;
        int supportHeight = 15;

        Location towerBase = center.clone();
        // Tower blocks fill y 0 to 14 above the base, one iron block per level.
        for (int y = 0; y < supportHeight; y++) {
            Block towerBlock = towerBase.clone().add(0, y, 0).getBlock();
            towerBlock.setType(Material.IRON_BLOCK);

            // Struts appear at y 5 and 10 only; y 0 is excluded so the base level has none.
            if (y % 5 == 0 && y > 0) {
                for (BlockFace face : Arrays.asList(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST)) {
                    Block strutBlock = towerBlock.getRelative(face);
                    strutBlock.setType(Material.IRON_BARS);
                }
            }
        }

        // The dish is anchored one block above the tower top, at base + 15.
        Location dishCenter = center.clone().add(0, supportHeight, 0);

        // Rings use radii 3, 5, 7, 9 and 11; the next step, 13, exceeds maxRadius 12.
        for (int ring = 3; ring <= maxRadius; ring += 2) {
            // The integer sag for those radii is 0, 0, 1, 2 and 3, so the outer rings hang lower
            // below the dish centre.
            int height = calculateParabolicHeight(ring, focalLength);
            Location ringCenter = dishCenter.clone().add(0, -height, 0);

            // Each ring's outline comes from Utils.getOuterCylBlocks with height 1.
            List<Block> ringBlocks = Utils.getOuterCylBlocks(ringCenter, ring, 1, false);
            // Only every third outline block is considered, and each of those gets a grate with
            // seven of ten draws (values 3 to 9).
            for (int i = 0; i < ringBlocks.size(); i += 3) {
                Block wireBlock = ringBlocks.get(i);
                if (random.nextInt(10) > 2) wireBlock.setType(Material.COPPER_GRATE);
            }

            // Eight spokes per ring, one every 45 degrees, link the dish centre to points on the
            // ring.
            for (int angle = 0; angle < 360; angle += 45) {
                double radians = Math.toRadians(angle);
                // The int cast truncates toward zero: ring 3 at 45 degrees gives 3 * 0.707 = 2.12,
                // so 2; ring 11 gives 7.78, so 7.
                int x = (int) (ring * Math.cos(radians));
                int z = (int) (ring * Math.sin(radians));

                // Utils.getLineBetweenPoints supplies the points from the dish centre down to the
                // ring point.
                List<Vector> strutPath = Utils.getLineBetweenPoints(
                        dishCenter.toVector(),
                        ringCenter.clone().add(x, 0, z).toVector()
                );

                for (Vector point : strutPath) {
                    if (random.nextInt(10) > 1) {
                        Block strutBlock = point.toLocation(center.getWorld()).getBlock();
                        // Spoke bars only go into air, so they never replace grates, the tower or
                        // other blocks already placed.
                        if (strutBlock.getType() == Material.AIR) {
                            strutBlock.setType(Material.IRON_BARS);
                        }
                    }
                }
            }
        }

        // focalLength / 2 is 4, so the receiver centres 11 blocks above the tower base.
        Location focalPoint = dishCenter.clone().add(0, -focalLength / 2, 0);
        Cuboid receiverArea = Utils.getCuboidAround(focalPoint, 2, 2, 2);
        for (Block block : receiverArea.getBlocks()) {
            if (random.nextInt(10) > 2) block.setType(Material.COPPER_BLOCK);
        }

        for (BlockFace face : Arrays.asList(BlockFace.NORTH_EAST, BlockFace.NORTH_WEST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_WEST)) {
            // getRelative with a diagonal face and distance 8 moves 8 on both axes, e.g.
            // NORTH_EAST gives +8 in x and -8 in z.
            Location legBase = center.clone().getBlock().getRelative(face, maxRadius-4).getLocation();

            // Each leg is 12 levels tall, and each level is placed with eight of ten draws, so
            // legs can have gaps.
            for (int y = 0; y < 12; y++) {
                Block legBlock = legBase.clone().add(0, y, 0).getBlock();
                if (random.nextInt(10) > 1) legBlock.setType(Material.IRON_BLOCK);
            }
        }

        // The hut sits 15 blocks along +x at the tower base height; that Y is not re-sampled for
        // the hut's own column.
        generateAntennaControlHut(center.clone().add(15, 0, 0), random);

        addAntennaDebris(center, random);
    }

    /**
     * Integer form of r squared over 4f; with f = 8, radius 9 gives 81 / 32 = 2, and any radius
     * below 6 gives 0.
     */
    private int calculateParabolicHeight(int radius, int focalLength) {
        return (radius * radius) / (4 * focalLength);
    }

    /**
     * Builds a small hut with a tuff floor, a copper door, an observer, a lantern and a loot
     * chest.
     */
    private void generateAntennaControlHut(Location center, Random random) {
        Cuboid hutArea = Utils.getCuboidAround(center, 2, 3, 2);

        // Only the first Cuboid from getWalls() is filled, with eight of ten blocks placed.
        for (Block block : hutArea.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) block.setType(Material.TUFF_BRICKS);
        }

        for (Block block : hutArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
            block.setType(Material.TUFF);
        }

        // The door goes at +2 in x, on the hut's edge for extent 2.
        Block doorBlock = center.clone().add(2, 1, 0).getBlock();
        doorBlock.setType(Material.COPPER_DOOR);

        Block computerBlock = center.clone().add(0, 1, 1).getBlock();
        computerBlock.setType(Material.OBSERVER);

        // The chest is placed before filling because Utils.fillChestRandomly works on the block it
        // is given.
        Block chestBlock = center.clone().add(-1, 1, 1).getBlock();
        chestBlock.setType(Material.CHEST);
        // Loot is copied into a new ArrayList before being passed to the fill helper.
        Utils.fillChestRandomly(chestBlock, new ArrayList<>(getSecondaryLoot(StructureType.PARABOLIC_ANTENNA, random)));

        Block lightBlock = center.clone().add(1, 3, 1).getBlock();
        lightBlock.setType(Material.SOUL_LANTERN);
    }

    /**
     * Fifteen tries scatter single scrap blocks over a 40 by 40 square around the tower.
     */
    private void addAntennaDebris(Location center, Random random) {
        for (int i = 0; i < 15; i++) {
            // nextInt(40) - 20 gives offsets -20 to 19, so the square is one block wider on the
            // negative side.
            int x = random.nextInt(40) - 20;
            int z = random.nextInt(40) - 20;
            Location debrisLoc = center.clone().add(x, 0, z);
            // Each try is snapped to the highest block of its own column before the material test.
            debrisLoc.setY(debrisLoc.getWorld().getHighestBlockYAt(debrisLoc.getBlockX(), debrisLoc.getBlockZ()));

            Block debrisBlock = debrisLoc.getBlock();
            // Only air or the moon surface material is replaced, so debris does not overwrite
            // built structures.
            if (debrisBlock.getType() == Material.AIR ||
                    debrisBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                Material[] debrisMaterials = {Material.COPPER_GRATE, Material.IRON_BARS, Material.COPPER_BLOCK, Material.IRON_BLOCK, Material.OXIDIZED_COPPER};
                debrisBlock.setType(debrisMaterials[random.nextInt(debrisMaterials.length)]);
            }
        }
    }

    /**
     * Builds a walled box with tuff brick floor and pillars, copper walls and a patchy pale oak
     * roof, then clears it, furnishes it and damages it.
     */
    private void generateCommandCenter(Location center, Random random) {
        int width = 6;
        int length = 4;
        int height = 6;

        // width, height and length are passed in that order to Utils.getCuboidAround.
        Cuboid buildingArea = Utils.getCuboidAround(center, width, height, length);

        for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
            block.setType(Material.TUFF_BRICKS);
        }

        // Unlike several other builders, every wall returned by getWalls() is filled here.
        List<Cuboid> walls = buildingArea.getWalls();
        for (Cuboid wall : walls) {
            for (Block block : wall.getBlocks()) {
                if (random.nextInt(10) > 1) {
                    // Pillar positions get tuff bricks and the rest copper, with eight of ten
                    // blocks placed.
                    if (isCornerBlock(block, center, width, length)) {
                        block.setType(Material.TUFF_BRICKS);
                    } else {
                        block.setType(Material.COPPER_BLOCK);
                    }
                }
            }
        }

        for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Up).getBlocks()) {
            // Six of ten roof blocks get planks (draws 4 to 9), leaving gaps.
            if (random.nextInt(10) > 3) {
                block.setType(Material.PALE_OAK_PLANKS);
            }
        }

        // The door is set on the +x wall at width 6; both halves are set through setType alone.
        Block doorBlock = center.clone().add(width, 1, 0).getBlock();
        doorBlock.setType(Material.COPPER_DOOR);
        Block doorTop = doorBlock.getRelative(BlockFace.UP);
        doorTop.setType(Material.COPPER_DOOR);

        // The interior box uses extents one smaller than the shell, so the walls at extent 6 and 4
        // lie outside it and survive.
        Cuboid interior = Utils.getCuboidAround(center, width-1, height-1, length-1);
        for (Block block : interior.getBlocks()) {
            // Only blocks above the centre Y are cleared, which keeps the floor level intact.
            if (block.getY() > center.getBlockY()) block.setType(Material.AIR);
        }

        // Furniture is placed after clearing; the reverse order would erase it.
        generateCommandCenterInterior(center, random);

        // Damage runs last so it can break walls and drop debris onto the finished floor.
        addCommandCenterDamage(center, random);
    }

    /**
     * True for the four true corners and for the midpoint of each wall, so walls get pillars
     * there.
     */
    private boolean isCornerBlock(Block block, Location center, int width, int length) {
        int relX = Math.abs(block.getX() - center.getBlockX());
        int relZ = Math.abs(block.getZ() - center.getBlockZ());
        // For width 6 and length 4, a block at relX 6, relZ 0 counts as a pillar and so does relX
        // 0, relZ 4; relX 3, relZ 4 does not.
        return (relX == width && relZ == length) ||
                (relX == width && relZ == 0) ||
                (relX == 0 && relZ == length);
    }

    /**
     * Places the treasure chest, consoles, radio, bed, crafting table, an ender chest and a
     * supplies chest, each at a fixed offset from the centre.
     */
    private void generateCommandCenterInterior(Location center, Random random) {
        // The treasure chest sits one block above the floor, two blocks into +z.
        Location treasurePos = center.clone().add(0, 1, 2);
        Block treasureChest = treasurePos.getBlock();
        treasureChest.setType(Material.CHEST);

        // getMainTreasureLoot returns a mutable ArrayList, which is why story books can be
        // appended to it.
        List<ItemStack> mainLoot = getMainTreasureLoot(random);
        mainLoot.addAll(createStoryBooks(random));
        // Treasure and books go into the same chest through one fill call.
        Utils.fillChestRandomly(treasureChest, new ArrayList<>(mainLoot));

        generateControlConsole(center.clone().add(-2, 1, -1), random);
        generateControlConsole(center.clone().add(2, 1, -1), random);

        Block commBlock = center.clone().add(0, 1, -2).getBlock();
        commBlock.setType(Material.OBSERVER);

        Block radioBlock = center.clone().add(1, 1, -2).getBlock();
        radioBlock.setType(Material.NOTE_BLOCK);

        Block emergencyLight = center.clone().add(0, 4, 0).getBlock();
        emergencyLight.setType(Material.SOUL_LANTERN);

        Block bedBlock = center.clone().add(-2, 1, 1).getBlock();
        bedBlock.setType(Material.RED_BED);

        Block craftingBlock = center.clone().add(2, 1, 1).getBlock();
        craftingBlock.setType(Material.CRAFTING_TABLE);

        Block dataChest = center.clone().add(-1, 1, 2).getBlock();
        dataChest.setType(Material.ENDER_CHEST);

        // A second chest holds a fixed list of food, space glass and experience bottles rather
        // than rolled loot.
        Block suppliesChest = center.clone().add(1, 1, 2).getBlock();
        suppliesChest.setType(Material.CHEST);
        // The list is wrapped in a new ArrayList so the fill helper gets a resizable list, not the
        // fixed-size view from Arrays.asList.
        ArrayList<ItemStack> emergencySupplies = new ArrayList<>(Arrays.asList(
                new ItemStack(Material.GOLDEN_APPLE, 3),
                new ItemStack(Material.COOKED_BEEF, 8),
                MoonUtils.getSpaceGlass(),
                new ItemStack(Material.EXPERIENCE_BOTTLE, 5)
        ));
        Utils.fillChestRandomly(suppliesChest, emergencySupplies);
    }

    /**
     * Stacks an iron base, a heavy pressure plate and an oak sign in one column; the random
     * argument draws nothing.
     */
    private void generateControlConsole(Location pos, Random random) {
        Block baseBlock = pos.getBlock();
        baseBlock.setType(Material.IRON_BLOCK);

        Block panelBlock = baseBlock.getRelative(BlockFace.UP);
        panelBlock.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);

        Block frameBlock = baseBlock.getRelative(BlockFace.UP, 2);
        frameBlock.setType(Material.OAK_SIGN);

        Material[] controlItems = {Material.REDSTONE, Material.COPPER_INGOT, Material.COMPASS, Material.CLOCK, Material.MAP, Material.RECOVERY_COMPASS};
    }

    /**
     * Breaks two to four wall blocks, adds three light tries and then exposed wiring.
     */
    private void addCommandCenterDamage(Location center, Random random) {
        // nextInt(3) + 2 gives a count from 2 to 4.
        int damageCount = random.nextInt(3) + 2;
        for (int i = 0; i < damageCount; i++) {
            // x ranges -6 to 5, z -4 to 3 and y 1 to 4 around the centre.
            int x = random.nextInt(12) - 6;
            int z = random.nextInt(8) - 4;
            int y = random.nextInt(4) + 1;

            Block damageBlock = center.clone().add(x, y, z).getBlock();
            // Only copper or tuff bricks are removed, so a try that lands on air, furniture or
            // roof planks changes nothing.
            if (damageBlock.getType() == Material.COPPER_BLOCK ||
                    damageBlock.getType() == Material.TUFF_BRICKS) {
                damageBlock.setType(Material.AIR);

                // Debris falls into the same column at y 1, and only when that block is air.
                Block debrisBlock = center.clone().add(x, 1, z).getBlock();
                if (debrisBlock.getType() == Material.AIR) {
                    debrisBlock.setType(random.nextBoolean() ? Material.COPPER_BLOCK : Material.TUFF);
                }
            }
        }

        // Three tries at y 3 with x -4 to 3 and z -3 to 2; each places a redstone or soul torch
        // only into air.
        for (int i = 0; i < 3; i++) {
            int x = random.nextInt(8) - 4;
            int z = random.nextInt(6) - 3;

            Block lightBlock = center.clone().add(x, 3, z).getBlock();
            if (lightBlock.getType() == Material.AIR) {
                if (random.nextBoolean()) {
                    lightBlock.setType(Material.REDSTONE_TORCH);
                } else {
                    lightBlock.setType(Material.SOUL_TORCH);
                }
            }
        }

        addExposedWiring(center, random);
    }

    /**
     * Eight tries at x -5 to 4, z -3 to 2 and y 2 or 3, each filling air with one of four wiring
     * blocks.
     */
    private void addExposedWiring(Location center, Random random) {
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(10) - 5;
            int z = random.nextInt(6) - 3;
            int y = random.nextInt(2) + 2;

            Block wiringBlock = center.clone().add(x, y, z).getBlock();
            if (wiringBlock.getType() == Material.AIR) {
                Material[] wiringMaterials = {Material.REDSTONE_BLOCK, Material.COPPER_BLOCK, Material.IRON_BARS, Material.IRON_CHAIN};
                wiringBlock.setType(wiringMaterials[random.nextInt(wiringMaterials.length)]);
            }
        }
    }

    /**
     * Builds three batteries 14 blocks apart along +x with damage levels 1, 2 and 3, joins them
     * with cables and adds a control station.
     */
    private void generateBatteryComplex(Location center, Random random) {
        int batteryWidth = 4;
        int batteryLength = 6;
        int batteryHeight = 6;
        int spacing = 14;

        // Battery i sits at x = 14i, so at 0, 14 and 28, and gets damage level i + 1.
        for (int i = 0; i < 3; i++) {
            Location batteryPos = center.clone().add(i * spacing, 0, 0);
            int damageLevel = i + 1;
            generateSingleBattery(batteryPos, random, damageLevel, i);
        }

        // The connectors depend on the same spacing value, so changing it here moves both
        // batteries and cables together.
        connectBatteries(center, spacing, random);

        // The control station stands beside the middle battery, at x 14 and z 9.
        generateBatteryControlStation(center.clone().add(spacing, 0, 9), random);
    }

    /**
     * Builds one battery: casing, floor, acid internals, top terminals, leakage for levels 2 and
     * up, and a label.
     */
    private void generateSingleBattery(Location center, Random random, int damageLevel, int batteryIndex) {
        int width = 4;
        int length = 6;
        int height = 6;

        // length and height are both 6 here, so their order in this call does not change the box.
        Cuboid batteryCasing = Utils.getCuboidAround(center, width, length, height);

        // Only the first wall Cuboid is filled; each block survives with 10 - damageLevel chances
        // in 10, so 9 in 10 at level 1 and 7 in 10 at level 3.
        for (Block block : batteryCasing.getWalls().get(0).getBlocks()) {
            // The roll is made before the material is chosen, so a skipped block draws nothing for
            // oxidation.
            if (random.nextInt(10) >= damageLevel) {
                Material casingMaterial = getCopperMaterialByOxidation(damageLevel, random);
                block.setType(casingMaterial);
            }
        }

        for (Block block : batteryCasing.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
            block.setType(Material.TUFF_BRICKS);
        }

        // Internals come after the casing and floor, so acid and plates overwrite any casing they
        // overlap.
        generateBatteryInternals(center, random, damageLevel);

        // Terminals are placed relative to the top of the casing, at height 6 above the centre.
        generateBatteryTerminals(center.clone().add(0, height, 0), random, damageLevel);

        // Batteries 2 and 3 leak; battery 1 at level 1 does not.
        if (damageLevel >= 2) {
            generateAcidLeakage(center, random, damageLevel);
        }

        addBatteryLabel(center, batteryIndex + 1);
    }

    /**
     * Picks a copper stage by damage level: level 1 is copper 8 in 10, level 2 weathered 6 in 10
     * else oxidized, level 3 weathered 3 in 10 else oxidized.
     */
    private Material getCopperMaterialByOxidation(int damageLevel, Random random) {
        switch (damageLevel) {
            case 1: return random.nextInt(10) < 8 ? Material.COPPER_BLOCK : Material.WEATHERED_COPPER;
            case 2: return random.nextInt(10) < 6 ? Material.WEATHERED_COPPER : Material.OXIDIZED_COPPER;
            case 3: return random.nextInt(10) < 3 ? Material.WEATHERED_COPPER : Material.OXIDIZED_COPPER;
            default: return Material.COPPER_BLOCK;
        }
    }

    /**
     * Fills a 5 by 9 core with acid glass up to a level set by damage, then adds copper plates
     * through it.
     */
    private void generateBatteryInternals(Location center, Random random, int damageLevel) {
        int internalWidth = 2;
        int internalLength = 4;

        // Layers y 1 to 4, x -2 to 2 and z -4 to 4 are visited for every battery.
        for (int y = 1; y < 5; y++) {
            for (int x = -internalWidth; x <= internalWidth; x++) {
                for (int z = -internalLength; z <= internalLength; z++) {
                    Block acidBlock = center.clone().add(x, y, z).getBlock();

                    // Levels 1 and 2 fill every core block; level 3 keeps each only with three
                    // draws in ten, and the draw is taken even for layers above the acid.
                    if (damageLevel < 3 || random.nextInt(10) < 3) {
                        // The acid height is 4 - damage, but at least 1: level 1 gives 3, level 2
                        // gives 2, level 3 gives 1.
                        int acidLevel = Math.max(1, 4 - damageLevel);
                        if (y <= acidLevel) {
                            // The top acid layer is lime and the layers below are green; at level
                            // 1, y 1 and 2 are green and y 3 is lime.
                            Material acidMaterial = (y == acidLevel) ? Material.LIME_STAINED_GLASS : Material.GREEN_STAINED_GLASS;
                            acidBlock.setType(acidMaterial);
                        }
                    }
                }
            }
        }

        // Three plates at x -2, 0 and 2 cross the acid at z -3, -1, 1 and 3; each block survives
        // with 10 - damageLevel chances in 10.
        for (int plate = 0; plate < 3; plate++) {
            int plateX = -2 + plate * 2;
            for (int y = 1; y < 5; y++) {
                for (int z = -3; z <= 3; z += 2) {
                    Block plateBlock = center.clone().add(plateX, y, z).getBlock();
                    if (random.nextInt(10) >= damageLevel) {
                        plateBlock.setType(Material.COPPER_BLOCK);
                    }
                }
            }
        }
    }

    /**
     * Sets two terminals above the casing, a copper one at x -2 and an iron one at x +2, and joins
     * them with chain for levels 1 and 2.
     */
    private void generateBatteryTerminals(Location topCenter, Random random, int damageLevel) {
        Block posTerminal = topCenter.clone().add(-2, 1, -2).getBlock();
        if (random.nextInt(10) >= damageLevel) {
            posTerminal.setType(Material.COPPER_BLOCK);
            posTerminal.getRelative(BlockFace.UP).setType(Material.COPPER_BLOCK);
        }

        Block negTerminal = topCenter.clone().add(2, 1, -2).getBlock();
        if (random.nextInt(10) >= damageLevel) {
            negTerminal.setType(Material.IRON_BLOCK);
            negTerminal.getRelative(BlockFace.UP).setType(Material.IRON_BLOCK);
        }

        // The cable is traced between the two terminal positions even if their blocks were
        // skipped, and chain only fills air.
        if (damageLevel < 3) {
            List<Vector> cablePath = Utils.getLineBetweenPoints(
                    posTerminal.getLocation().toVector(),
                    negTerminal.getLocation().toVector()
            );

            for (Vector point : cablePath) {
                Block cableBlock = point.toLocation(topCenter.getWorld()).getBlock();
                if (cableBlock.getType() == Material.AIR) {
                    cableBlock.setType(Material.IRON_CHAIN);
                }
            }
        }
    }

    /**
     * Stains the ground around a battery with coloured glass in a disc that widens and thickens
     * with damage.
     */
    private void generateAcidLeakage(Location center, Random random, int damageLevel) {
        // Level 2 gives radius 4 and level 3 radius 6.
        int leakRadius = damageLevel * 2;

        for (int x = -leakRadius; x <= leakRadius; x++) {
            for (int z = -leakRadius; z <= leakRadius; z++) {
                // Each disc block is kept with damage * 2 chances in ten, so 4 in 10 at level 2
                // and 6 in 10 at level 3, before the radius test.
                if (random.nextInt(10) < damageLevel * 2) {
                    double distance = Math.sqrt(x*x + z*z);
                    if (distance <= leakRadius) {
                        Block leakBlock = center.clone().add(x, 0, z).getBlock();

                        if (leakBlock.getType() == Material.AIR || leakBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                            Material[] acidStains = {Material.LIME_STAINED_GLASS, Material.GREEN_STAINED_GLASS, Material.YELLOW_STAINED_GLASS};
                            leakBlock.setType(acidStains[random.nextInt(acidStains.length)]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets an oak sign at 0, 3, 5 only when that spot is air; the number argument does not reach
     * the block.
     */
    private void addBatteryLabel(Location center, int batteryNumber) {
        Block labelBlock = center.clone().add(0, 3, 5).getBlock();
        if (labelBlock.getType() == Material.AIR) {
            labelBlock.setType(Material.OAK_SIGN);
        }
    }

    /**
     * Joins battery 0 to 1 and 1 to 2 with three parallel copper grate runs at height 3, then adds
     * posts.
     */
    private void connectBatteries(Location firstBattery, int spacing, Random random) {
        for (int battery = 0; battery < 2; battery++) {
            // Runs start 4 blocks past one battery and stop 4 short of the next: x 4 to 10 and
            // then 18 to 24 for spacing 14.
            Location startPos = firstBattery.clone().add(battery * spacing + 4, 3, 0);
            Location endPos = firstBattery.clone().add((battery + 1) * spacing - 4, 3, 0);

            // Offsets -1, 0 and 1 in z make the cable three blocks wide.
            for (int offset = -1; offset <= 1; offset++) {
                List<Vector> cablePath = Utils.getLineBetweenPoints(
                        startPos.clone().add(0, 0, offset).toVector(),
                        endPos.clone().add(0, 0, offset).toVector()
                );

                for (Vector point : cablePath) {
                    // Grates overwrite whatever is on the path, with eight of ten points placed.
                    if (random.nextInt(10) > 1) {
                        Block cableBlock = point.toLocation(firstBattery.getWorld()).getBlock();
                        cableBlock.setType(Material.COPPER_GRATE);
                    }
                }
            }

            addCableSupportPosts(startPos, endPos, random);
        }
    }

    /**
     * Evenly spaces 4-block iron posts along a run, excluding both ends.
     */
    private void addCableSupportPosts(Location start, Location end, Random random) {
        double distance = start.distance(end);
        // One post slot per 6 blocks: a 6-block run gives posts 1 and the loop adds none, while a
        // 12-block run gives posts 2 and one post at the midpoint.
        int posts = (int) (distance / 6);

        // Starting at 1 and stopping below posts leaves out both ends of the run.
        for (int i = 1; i < posts; i++) {
            double ratio = (double) i / posts;
            Location postPos = start.clone().add(
                    (end.getX() - start.getX()) * ratio,
                    0,
                    (end.getZ() - start.getZ()) * ratio
            );

            for (int y = 0; y < 4; y++) {
                Block postBlock = postPos.clone().add(0, y, 0).getBlock();
                if (random.nextInt(10) > 1) {
                    postBlock.setType(Material.IRON_BLOCK);
                }
            }
        }
    }

    /**
     * Builds a hut with iron walls, a tuff floor, an observer, a lamp, a lever and a chest with
     * battery loot.
     */
    private void generateBatteryControlStation(Location center, Random random) {
        Cuboid controlHut = Utils.getCuboidAround(center, 2, 3, 2);

        for (Block block : controlHut.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) block.setType(Material.IRON_BLOCK);
        }

        for (Block block : controlHut.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
            block.setType(Material.TUFF);
        }

        Block controlPanel = center.clone().add(0, 1, -1).getBlock();
        controlPanel.setType(Material.OBSERVER);

        Block powerMeter = center.clone().add(1, 1, 0).getBlock();
        powerMeter.setType(Material.REDSTONE_LAMP);

        Block cutoffSwitch = center.clone().add(-1, 1, 0).getBlock();
        cutoffSwitch.setType(Material.LEVER);

        Block suppliesChest = center.clone().add(0, 1, 1).getBlock();
        suppliesChest.setType(Material.CHEST);
        Utils.fillChestRandomly(suppliesChest, new ArrayList<>(getSecondaryLoot(StructureType.BATTERY_COMPLEX, random)));
    }

    /**
     * Builds an 8 by 12 by 8 building, then ore units, fuel tanks, chemical processors and fuel
     * lines inside or near it, and finally damages the whole plant.
     */
    private void generateProcessingPlant(Location center, Random random) {
        int plantWidth = 8;
        int plantLength = 12;
        int plantHeight = 8;

        generateProcessingBuilding(center, plantWidth, plantLength, plantHeight, random);

        // Ore units start at -3, 1, -4, one level above the floor.
        generateOreProcessingUnits(center.clone().add(-3, 1, -4), random);

        generateFuelStorageTanks(center.clone().add(4, 0, -2), random);

        generateChemicalProcessors(center.clone().add(0, 1, 3), random);

        generateFuelDistributionSystem(center, random);

        addProcessingPlantDamage(center, random);
    }

    /**
     * Lays a tuff brick floor, one wall of framed tuff bricks, a roof of glass and iron, two iron
     * door blocks, and clears the inside.
     */
    private void generateProcessingBuilding(Location center, int width, int length, int height, Random random) {
        Cuboid buildingArea = Utils.getCuboidAround(center, width, height, length);

        for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
            block.setType(Material.TUFF_BRICKS);
        }

        // Only the first wall Cuboid is built; seven of ten blocks are placed, framed ones as
        // iron.
        for (Block block : buildingArea.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 2) {
                if (isStructuralFrame(block, center, width, length)) {
                    block.setType(Material.IRON_BLOCK);
                } else {
                    block.setType(Material.TUFF_BRICKS);
                }
            }
        }

        // The first draw gives glass one in five; otherwise a second draw places iron 8 in 10, so
        // about 20% glass, 64% iron and 16% gaps.
        for (Block block : buildingArea.getFace(Cuboid.CuboidDirection.Up).getBlocks()) {
            if (random.nextInt(5) == 0) {
                block.setType(Material.GLASS);
            } else if (random.nextInt(10) > 1) {
                block.setType(Material.IRON_BLOCK);
            }
        }

        // Doors sit at x = width on the +x side, at y 1 and 2.
        Block door1 = center.clone().add(width, 1, 0).getBlock();
        Block door2 = center.clone().add(width, 2, 0).getBlock();
        door1.setType(Material.IRON_DOOR);
        door2.setType(Material.IRON_DOOR);

        // Extents one smaller than the shell keep walls and doors outside the cleared box; only
        // blocks above the floor are cleared.
        Cuboid interior = Utils.getCuboidAround(center, width-1, height-1, length-1);
        for (Block block : interior.getBlocks()) {
            if (block.getY() > center.getBlockY()) block.setType(Material.AIR);
        }
    }

    /**
     * Marks corners, mid-wall columns, the centre column and a belt at y 1 along the half-width
     * and half-length lines.
     */
    private boolean isStructuralFrame(Block block, Location center, int width, int length) {
        int relX = Math.abs(block.getX() - center.getBlockX());
        int relZ = Math.abs(block.getZ() - center.getBlockZ());
        // y is relative to the centre, so the belt sits one block above the floor.
        int y = block.getY() - center.getBlockY();

        // For width 8 and length 12, a block at relX 4 and y 1 is framing; the same block at y 2
        // is not, unless it also lies on a corner or mid-wall line.
        return (relX == width && relZ == length) ||
                (relX == width && relZ == 0) ||
                (relX == 0 && relZ == length) ||
                (relX == 0 && relZ == 0) ||
                (y == 1 && (relX == width/2 || relZ == length/2));
    }

    /**
     * Builds three blast furnaces 3 blocks apart along +x, each on tuff bricks with a pipe, a
     * hopper and residue, then a control booth.
     */
    private void generateOreProcessingUnits(Location center, Random random) {
        for (int i = 0; i < 3; i++) {
            // Furnaces sit at x 0, 3 and 6 from the unit origin.
            Location furnacePos = center.clone().add(i * 3, 0, 0);

            Block furnaceBase = furnacePos.getBlock();
            furnaceBase.setType(Material.TUFF_BRICKS);

            Block furnaceBlock = furnacePos.clone().add(0, 1, 0).getBlock();
            furnaceBlock.setType(Material.BLAST_FURNACE);

            // Pipe bars fill y 2 to 4 above the furnace base, eight of ten placed.
            for (int y = 2; y <= 4; y++) {
                Block pipeBlock = furnacePos.clone().add(0, y, 0).getBlock();
                if (random.nextInt(10) > 1) pipeBlock.setType(Material.IRON_BARS);
            }

            Block hopperBlock = furnacePos.clone().add(0, 2, -1).getBlock();
            hopperBlock.setType(Material.HOPPER);

            // Residue is added per furnace, and the furnace base itself is not air or surface, so
            // it is left alone.
            addProcessingResidue(furnacePos, random);
        }

        // The booth sits at x 9, past the third furnace.
        generateOreProcessingControls(center.clone().add(9, 1, 0), random);
    }

    /**
     * Scatters coal, tuff, blackstone or deepslate over a 5 by 5 patch at the furnace base level,
     * three tries in ten per block, only onto air or surface.
     */
    private void addProcessingResidue(Location furnacePos, Random random) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (random.nextInt(10) < 3) {
                    Block residueBlock = furnacePos.clone().add(x, 0, z).getBlock();
                    if (residueBlock.getType() == Material.AIR || residueBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                        Material[] residueMaterials = {Material.COAL_BLOCK, Material.TUFF, Material.BLACKSTONE, Material.DEEPSLATE};
                        residueBlock.setType(residueMaterials[random.nextInt(residueMaterials.length)]);
                    }
                }
            }
        }
    }

    /**
     * Builds one wall of iron, an observer, a lamp, a target and a chest with processing loot; no
     * floor is laid.
     */
    private void generateOreProcessingControls(Location center, Random random) {
        Cuboid controlBooth = Utils.getCuboidAround(center, 2, 3, 2);

        for (Block block : controlBooth.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) block.setType(Material.IRON_BLOCK);
        }

        Block controlPanel = center.clone().add(0, 1, -1).getBlock();
        controlPanel.setType(Material.OBSERVER);

        Block temperatureGauge = center.clone().add(1, 1, 0).getBlock();
        temperatureGauge.setType(Material.REDSTONE_LAMP);

        Block pressureGauge = center.clone().add(-1, 1, 0).getBlock();
        pressureGauge.setType(Material.TARGET);

        Block lootChest = center.clone().add(0, 1, 1).getBlock();
        lootChest.setType(Material.CHEST);
        Utils.fillChestRandomly(lootChest, new ArrayList<>(getSecondaryLoot(StructureType.PROCESSING_PLANT, random)));
    }

    /**
     * Builds two iron tanks 8 blocks apart in z with a random fuel level, a hatch, a label and
     * relief valves, then a pipe between them.
     */
    private void generateFuelStorageTanks(Location center, Random random) {
        int tankRadius = 3;
        int tankHeight = 6;

        for (int tank = 0; tank < 2; tank++) {
            // tankCenter is 3 above the base, so the later y - 3 offsets start every ring at base
            // level.
            Location tankCenter = center.clone().add(0, 3, tank * 8);

            // Six ring levels cover base Y to base Y + 5; the boolean flag is false for the walls
            // and true for the fuel layers.
            for (int y = 0; y < tankHeight; y++) {
                List<Block> tankRing = Utils.getCylBlocks(
                        tankCenter.clone().add(0, y - 3, 0),
                        tankRadius, 1, false, new Vector(0, 1, 0)
                );

                for (Block block : tankRing) {
                    if (random.nextInt(10) > 1) {
                        block.setType(Material.IRON_BLOCK);
                    }
                }
            }

            // Fuel fills 1 to 4 layers from the base upward, with radius 2 inside the radius-3
            // wall.
            int fuelLevel = random.nextInt(4) + 1;
            for (int y = 0; y < fuelLevel; y++) {
                List<Block> fuelLayer = Utils.getCylBlocks(
                        tankCenter.clone().add(0, y - 3, 0),
                        tankRadius - 1, 1, true, new Vector(0, 1, 0)
                );

                for (Block block : fuelLayer) {
                    // Tank 0 gets light blue glass and tank 1 orange glass.
                    Material fuelMaterial = (tank == 0) ? Material.LIGHT_BLUE_STAINED_GLASS : Material.ORANGE_STAINED_GLASS;
                    block.setType(fuelMaterial);
                }
            }

            // The hatch sits at tankCenter + 4, which is base + 7, two above the top wall ring.
            Block accessHatch = tankCenter.clone().add(0, 4, 0).getBlock();
            accessHatch.setType(Material.IRON_TRAPDOOR);

            addTankLabel(tankCenter, tank == 0 ? "LOX" : "FUEL");

            addPressureReliefSystem(tankCenter, random);
        }

        // The pipe is placed after both tanks, so it cuts through their walls along x 0.
        connectFuelTanks(center, random);
    }

    /**
     * Places an oak sign at z + 4, one block outside the radius-3 wall, only when that spot is
     * air; the label text does not reach the block.
     */
    private void addTankLabel(Location tankCenter, String label) {
        Block signBlock = tankCenter.clone().add(0, 2, 4).getBlock();
        if (signBlock.getType() == Material.AIR) {
            signBlock.setType(Material.OAK_SIGN);
        }
    }

    /**
     * Puts a lever at the top ring, 3 blocks into +z, and vent bars above it.
     */
    private void addPressureReliefSystem(Location tankCenter, Random random) {
        // The lever is set unconditionally, so it replaces the wall block at that spot.
        Block reliefValve = tankCenter.clone().add(0, 3, 3).getBlock();
        reliefValve.setType(Material.LEVER);

        for (int i = 1; i <= 3; i++) {
            Block ventPipe = tankCenter.clone().add(0, 3 + i, 3).getBlock();
            if (random.nextInt(10) > 1) {
                ventPipe.setType(Material.IRON_BARS);
            }
        }
    }

    /**
     * Runs a grate pipe between the centres of the two tanks at height 3 and props its middle on
     * two iron blocks.
     */
    private void connectFuelTanks(Location center, Random random) {
        Location tank1 = center.clone().add(0, 3, 0);
        Location tank2 = center.clone().add(0, 3, 8);

        // The path follows z from 0 to 8, so it passes through both tank interiors.
        List<Vector> pipePath = Utils.getLineBetweenPoints(tank1.toVector(), tank2.toVector());
        for (Vector point : pipePath) {
            if (random.nextInt(10) > 1) {
                Block pipeBlock = point.toLocation(center.getWorld()).getBlock();
                pipeBlock.setType(Material.COPPER_GRATE);
            }
        }

        Block support1 = center.clone().add(0, 2, 4).getBlock();
        support1.setType(Material.IRON_BLOCK);

        Block support2 = center.clone().add(0, 1, 4).getBlock();
        support2.setType(Material.IRON_BLOCK);
    }

    /**
     * Builds a deepslate floor and one iron wall, then reaction vessels, catalyst chambers,
     * purification columns and a waste area.
     */
    private void generateChemicalProcessors(Location center, Random random) {
        int processorWidth = 3;
        int processorLength = 4;

        // Extents 3, 4 and 4 are passed to Utils.getCuboidAround as literals.
        Cuboid processorArea = Utils.getCuboidAround(center, 3, 4, 4);

        for (Block block : processorArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
            block.setType(Material.DEEPSLATE_BRICKS);
        }

        for (Block block : processorArea.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) {
                block.setType(Material.IRON_BLOCK);
            }
        }

        // Vessels use the unshifted centre, so their heaters sit on the floor level.
        generateReactionVessels(center, random);

        // Catalyst parts are shifted up one level from the centre.
        generateCatalystChambers(center.clone().add(0, 1, 0), random);

        generatePurificationColumns(center.clone().add(2, 0, 0), random);

        addChemicalWasteArea(center.clone().add(-3, 0, 2), random);
    }

    /**
     * Places two cauldrons over magma blocks at 0, 0 and 1, 1, then a steam pipe above the first
     * at y 2 to 4.
     */
    private void generateReactionVessels(Location center, Random random) {
        Block vessel1 = center.clone().add(0, 1, 0).getBlock();
        vessel1.setType(Material.CAULDRON);

        Block vessel2 = center.clone().add(1, 1, 1).getBlock();
        vessel2.setType(Material.CAULDRON);

        Block heater1 = center.clone().add(0, 0, 0).getBlock();
        heater1.setType(Material.MAGMA_BLOCK);

        Block heater2 = center.clone().add(1, 0, 1).getBlock();
        heater2.setType(Material.MAGMA_BLOCK);

        for (int y = 2; y <= 4; y++) {
            Block steamPipe = center.clone().add(0, y, 0).getBlock();
            if (random.nextInt(10) > 1) {
                steamPipe.setType(Material.IRON_BARS);
            }
        }
    }

    /**
     * Places a dispenser, a dropper and a copper grate supply line at fixed offsets; the random
     * argument draws nothing.
     */
    private void generateCatalystChambers(Location center, Random random) {
        Block catalystStorage = center.clone().add(-1, 0, -1).getBlock();
        catalystStorage.setType(Material.DISPENSER);

        Block catalystInjector = center.clone().add(0, 0, -1).getBlock();
        catalystInjector.setType(Material.DROPPER);

        Block supplyLine = center.clone().add(-1, 1, -1).getBlock();
        supplyLine.setType(Material.COPPER_GRATE);
    }

    /**
     * Builds two 6-block iron columns 2 apart in x, with plates on their +z side and a hopper on
     * top.
     */
    private void generatePurificationColumns(Location center, Random random) {
        int columnHeight = 6;

        for (int column = 0; column < 2; column++) {
            Location columnBase = center.clone().add(column * 2, 0, 0);

            for (int y = 0; y < columnHeight; y++) {
                Block columnBlock = columnBase.clone().add(0, y, 0).getBlock();
                if (random.nextInt(10) > 1) {
                    columnBlock.setType(Material.IRON_BLOCK);
                }

                // Plates go at y 2 and 4; y 0 is excluded by the y > 0 test.
                if (y % 2 == 0 && y > 0) {
                    Block plateBlock = columnBase.clone().add(0, y, 1).getBlock();
                    plateBlock.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
                }
            }

            // The hopper sits at y 6, one above the last column level, and is placed
            // unconditionally.
            Block output = columnBase.clone().add(0, columnHeight, 0).getBlock();
            output.setType(Material.HOPPER);
        }
    }

    /**
     * Stains a radius-4 disc with four glass colours, four tries in ten per block, only onto air
     * or surface, then adds signs.
     */
    private void addChemicalWasteArea(Location center, Random random) {
        int wasteRadius = 4;

        for (int x = -wasteRadius; x <= wasteRadius; x++) {
            for (int z = -wasteRadius; z <= wasteRadius; z++) {
                if (random.nextInt(10) < 4) {
                    double distance = Math.sqrt(x*x + z*z);
                    if (distance <= wasteRadius) {
                        Block wasteBlock = center.clone().add(x, 0, z).getBlock();

                        if (wasteBlock.getType() == Material.AIR || wasteBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                            Material[] wasteMaterials = {Material.PURPLE_STAINED_GLASS, Material.MAGENTA_STAINED_GLASS,
                                    Material.BLACK_STAINED_GLASS, Material.GRAY_STAINED_GLASS};
                            wasteBlock.setType(wasteMaterials[random.nextInt(wasteMaterials.length)]);
                        }
                    }
                }
            }
        }

        // Signage uses the same centre as the waste disc.
        addWasteWarningSignage(center, random);
    }

    /**
     * Offsets -4, -3, 3 and 4 are applied to both x and z, so signs lie on the diagonal through
     * the centre; each is placed on a coin flip and only into air.
     */
    private void addWasteWarningSignage(Location center, Random random) {
        int[] signOffsets = {-4, -3, 3, 4};

        for (int offset : signOffsets) {
            if (random.nextBoolean()) {
                Block signBlock = center.clone().add(offset, 1, offset).getBlock();
                if (signBlock.getType() == Material.AIR) {
                    signBlock.setType(Material.OAK_SIGN);
                }
            }
        }
    }

    /**
     * Lays a 20-block grate pipe along +x at height 2, with supports every five blocks, then side
     * lines and a pump house.
     */
    private void generateFuelDistributionSystem(Location center, Random random) {
        int pipeLength = 20;

        for (int i = 0; i < pipeLength; i++) {
            Location pipePos = center.clone().add(i, 2, 0);

            if (random.nextInt(10) > 1) {
                Block pipeBlock = pipePos.getBlock();
                pipeBlock.setType(Material.COPPER_GRATE);

                // Supports are added only when the pipe block at i 0, 5, 10 or 15 was placed, so a
                // skipped pipe also skips its supports.
                if (i % 5 == 0) {
                    for (int y = 0; y < 2; y++) {
                        Block supportBlock = pipePos.clone().add(0, -1-y, 0).getBlock();
                        supportBlock.setType(Material.IRON_BLOCK);
                    }
                }
            }
        }

        generateSecondaryFuelLines(center, random);

        generateFuelPumpingStation(center.clone().add(8, 0, 3), random);
    }

    /**
     * Runs bar lines of 10 blocks at 90, 180 and 270 degrees at height 1.
     */
    private void generateSecondaryFuelLines(Location center, Random random) {
        int[] directions = {90, 180, 270};

        for (int angle : directions) {
            double radians = Math.toRadians(angle);

            for (int i = 1; i <= 10; i++) {
                // Truncation snaps the tiny cosine at 90 degrees to 0, so 90 gives +z, 180 gives
                // -x and 270 gives -z; i 10 at 180 yields x -10, z 0.
                int x = (int) (Math.cos(radians) * i);
                int z = (int) (Math.sin(radians) * i);

                if (random.nextInt(10) > 2) {
                    Block pipeBlock = center.clone().add(x, 1, z).getBlock();
                    pipeBlock.setType(Material.IRON_BARS);
                }
            }
        }
    }

    /**
     * Builds one wall of iron with two pistons, two levers and a target; extents 2, 3, 3 are
     * passed to Utils.getCuboidAround.
     */
    private void generateFuelPumpingStation(Location center, Random random) {
        Cuboid pumpHouse = Utils.getCuboidAround(center, 2, 3, 3);

        for (Block block : pumpHouse.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) block.setType(Material.IRON_BLOCK);
        }

        Block mainPump = center.clone().add(0, 1, 0).getBlock();
        mainPump.setType(Material.PISTON);

        Block backupPump = center.clone().add(1, 1, 0).getBlock();
        backupPump.setType(Material.STICKY_PISTON);

        Block flowValve1 = center.clone().add(0, 1, -2).getBlock();
        flowValve1.setType(Material.LEVER);

        Block flowValve2 = center.clone().add(1, 1, -2).getBlock();
        flowValve2.setType(Material.LEVER);

        Block pressureGauge = center.clone().add(0, 2, -1).getBlock();
        pressureGauge.setType(Material.TARGET);
    }

    /**
     * Order matters: ruptures and failures change blocks that structural damage and signs then
     * work around.
     */
    private void addProcessingPlantDamage(Location center, Random random) {
        addPipeRuptures(center, random);

        addEquipmentFailures(center, random);

        addStructuralDamage(center, random);

        addEmergencyShutdownSigns(center, random);
    }

    /**
     * Five tries in a box of x -10 to 9, z -8 to 7, y 1 to 4; only grates or bars are broken.
     */
    private void addPipeRuptures(Location center, Random random) {
        for (int i = 0; i < 5; i++) {
            int x = random.nextInt(20) - 10;
            int z = random.nextInt(16) - 8;
            int y = random.nextInt(4) + 1;

            Location rupturePos = center.clone().add(x, y, z);
            Block ruptureBlock = rupturePos.getBlock();

            // Hits on any other material leave the world unchanged for that try.
            if (ruptureBlock.getType() == Material.COPPER_GRATE || ruptureBlock.getType() == Material.IRON_BARS) {
                ruptureBlock.setType(Material.AIR);

                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (random.nextInt(10) < 3) {
                            // Debris lands one level below the rupture in a 3 by 3 patch, three
                            // tries in ten per block, only into air.
                            Block debrisBlock = rupturePos.clone().add(dx, -1, dz).getBlock();
                            if (debrisBlock.getType() == Material.AIR) {
                                debrisBlock.setType(Material.COPPER_BLOCK);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every block in the box around the plant centre and breaks blast furnaces, dispensers
     * and pistons, including pistons from the pump house.
     */
    private void addEquipmentFailures(Location center, Random random) {
        Cuboid plantArea = Utils.getCuboidAround(center, 12, 8, 10);

        // The scan visits every block in the box, so its cost grows with the extents 12, 8 and 10.
        for (Block block : plantArea.getBlocks()) {
            if (block.getType() == Material.BLAST_FURNACE ||
                    block.getType() == Material.DISPENSER ||
                    block.getType() == Material.PISTON) {

                if (random.nextInt(10) < 3) {
                    if (random.nextBoolean()) {
                        block.setType(Material.AIR);
                    } else {
                        block.setType(Material.IRON_BLOCK);
                    }
                }
            }
        }
    }

    /**
     * Eight tries in x -8 to 7, z -6 to 5 and y 1 to 6 remove iron or tuff bricks and drop debris
     * at floor level.
     */
    private void addStructuralDamage(Location center, Random random) {
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(16) - 8;
            int z = random.nextInt(12) - 6;
            int y = random.nextInt(6) + 1;

            Block damageBlock = center.clone().add(x, y, z).getBlock();

            // Only iron blocks or tuff bricks are removed; other hits are skipped.
            if (damageBlock.getType() == Material.IRON_BLOCK || damageBlock.getType() == Material.TUFF_BRICKS) {
                damageBlock.setType(Material.AIR);

                Block debrisBlock = center.clone().add(x, 0, z).getBlock();
                if (debrisBlock.getType() == Material.AIR) {
                    debrisBlock.setType(random.nextBoolean() ? Material.IRON_BLOCK : Material.TUFF);
                }
            }
        }
    }

    /**
     * Places a stone button, up to four ceiling torches at y 5 into air, and two redstone lamps at
     * x -4 and +4.
     */
    private void addEmergencyShutdownSigns(Location center, Random random) {
        Block emergencyButton = center.clone().add(0, 2, -6).getBlock();
        emergencyButton.setType(Material.STONE_BUTTON);

        for (int i = 0; i < 4; i++) {
            int x = random.nextInt(12) - 6;
            int z = random.nextInt(8) - 4;

            Block emergencyLight = center.clone().add(x, 5, z).getBlock();
            if (emergencyLight.getType() == Material.AIR) {
                emergencyLight.setType(Material.REDSTONE_TORCH);
            }
        }

        Block warningLight1 = center.clone().add(-4, 3, 0).getBlock();
        warningLight1.setType(Material.REDSTONE_LAMP);

        Block warningLight2 = center.clone().add(4, 3, 0).getBlock();
        warningLight2.setType(Material.REDSTONE_LAMP);
    }

    /**
     * Builds a 12-radius pad, scaffolding with a partial rocket, scattered parts, fuel loading
     * gear, a sunken bunker, and damage in that order.
     */
    private void generateLaunchPlatform(Location center, Random random) {
        int platformRadius = 12;
        int platformHeight = 2;

        generateLaunchPad(center, platformRadius, platformHeight, random);

        generateRocketScaffolding(center.clone().add(0, 2, 0), random);

        generateScatteredRocketParts(center, random);

        generateFuelLoadingSystems(center.clone().add(8, 2, 0), random);

        generateLaunchControlBunker(center.clone().add(-15, 0, -15), random);

        addLaunchPlatformDamage(center, random);
    }

    /**
     * Lays filled discs for each pad layer, marks the centre, then adds edge barriers and cooling
     * channels on top.
     */
    private void generateLaunchPad(Location center, int radius, int height, Random random) {
        for (int y = 0; y < height; y++) {
            List<Block> platformLayer = Utils.getCylBlocks(
                    center.clone().add(0, y, 0),
                    radius, 1, true, new Vector(0, 1, 0)
            );

            for (Block block : platformLayer) {
                if (random.nextInt(10) > 1) {
                    // Only the top layer, y = height - 1, is smooth stone; lower layers are stone
                    // bricks.
                    Material platformMaterial = (y == height - 1) ? Material.SMOOTH_STONE : Material.STONE_BRICKS;
                    block.setType(platformMaterial);
                }
            }
        }

        // The target marker sits at y = height, one block above the top layer.
        Block centerMarker = center.clone().add(0, height, 0).getBlock();
        centerMarker.setType(Material.TARGET);

        addPlatformEdgeBarriers(center, radius, height, random);

        addCoolingChannels(center, height, random);
    }

    /**
     * Rings radius 11 one block above the pad and puts bars at every third ring block.
     */
    private void addPlatformEdgeBarriers(Location center, int radius, int height, Random random) {
        List<Block> edgeBlocks = Utils.getCylBlocks(
                center.clone().add(0, height, 0),
                radius - 1, 1, false, new Vector(0, 1, 0)
        );

        // Every third ring block is considered and kept with six of ten draws.
        for (int i = 0; i < edgeBlocks.size(); i += 3) {
            if (random.nextInt(10) > 3) {
                Block barrierBlock = edgeBlocks.get(i);
                barrierBlock.setType(Material.IRON_BARS);

                // Draws 7 to 9 add a second bar, so three of ten kept barriers are two blocks
                // tall.
                if (random.nextInt(10) > 6) {
                    barrierBlock.getRelative(BlockFace.UP).setType(Material.IRON_BARS);
                }
            }
        }
    }

    /**
     * Cuts water channels into the top pad layer from 2 to 8 blocks out in the four axis
     * directions.
     */
    private void addCoolingChannels(Location center, int height, Random random) {
        int[] channelAngles = {0, 90, 180, 270};

        for (int angle : channelAngles) {
            double radians = Math.toRadians(angle);

            for (int i = 2; i <= 8; i++) {
                // The int cast turns the tiny cosine at 90 and 270 degrees into 0, so each channel
                // stays on one axis.
                int x = (int) (Math.cos(radians) * i);
                int z = (int) (Math.sin(radians) * i);

                Block channelBlock = center.clone().add(x, height - 1, z).getBlock();
                if (random.nextInt(10) > 2) {
                    channelBlock.setType(Material.WATER);
                }
            }
        }
    }

    /**
     * Builds corner pillars, platform levels, an elevator and a partial rocket for scaffolding 25
     * high with radius 6.
     */
    private void generateRocketScaffolding(Location center, Random random) {
        int scaffoldHeight = 25;
        int scaffoldRadius = 6;

        generateScaffoldPillars(center, scaffoldHeight, scaffoldRadius, random);

        generateScaffoldPlatforms(center, scaffoldHeight, scaffoldRadius, random);

        generateWorkElevators(center, scaffoldHeight, random);

        generatePartialRocket(center.clone().add(0, 3, 0), random);
    }

    /**
     * Raises iron pillars at the four corners (±6, ±6); each pillar grows until its first failed
     * draw.
     */
    private void generateScaffoldPillars(Location center, int height, int radius, Random random) {
        int[] pillarOffsets = {-radius, radius};

        for (int x : pillarOffsets) {
            for (int z : pillarOffsets) {
                Location pillarBase = center.clone().add(x, 0, z);

                for (int y = 0; y < height; y++) {
                    // Each level needs a draw of 3 to 9; reaching y 5 takes six successes in a
                    // row, 0.7^6 ≈ 0.118.
                    if (random.nextInt(10) > 2) {
                        Block pillarBlock = pillarBase.clone().add(0, y, 0).getBlock();
                        pillarBlock.setType(Material.IRON_BLOCK);

                        // Bracing is tried at y 5, 10, 15 and 20 once the pillar reaches that
                        // level.
                        if (y % 5 == 0 && y > 0) {
                            addCrossBracing(pillarBase, y, random);
                        }
                    } else {
                        // break ends this pillar only; the loop moves on to the next corner.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds up to two bars at +1 x and +1 z from the pillar, the same direction for every corner,
     * each kept with six of ten draws.
     */
    private void addCrossBracing(Location pillarBase, int height, Random random) {
        Block braceBlock1 = pillarBase.clone().add(1, height, 0).getBlock();
        Block braceBlock2 = pillarBase.clone().add(0, height, 1).getBlock();

        if (random.nextInt(10) > 3) braceBlock1.setType(Material.IRON_BARS);
        if (random.nextInt(10) > 3) braceBlock2.setType(Material.IRON_BARS);
    }

    /**
     * Tries a platform at y 5, 10, 15 and 20, each with five of ten draws, using radius 5.
     */
    private void generateScaffoldPlatforms(Location center, int height, int radius, Random random) {
        for (int y = 5; y < height; y += 5) {
            if (random.nextInt(10) > 4) {
                generateSingleScaffoldPlatform(center, y, radius - 1, random);
            }
        }
    }

    /**
     * Lays a filled disc of iron with six of ten blocks, then a railing ring one level higher.
     */
    private void generateSingleScaffoldPlatform(Location center, int height, int radius, Random random) {
        List<Block> platformBlocks = Utils.getCylBlocks(
                center.clone().add(0, height, 0),
                radius, 1, true, new Vector(0, 1, 0)
        );

        for (Block block : platformBlocks) {
            if (random.nextInt(10) > 3) {
                block.setType(Material.IRON_BLOCK);
            }
        }

        List<Block> railingBlocks = Utils.getCylBlocks(
                center.clone().add(0, height + 1, 0),
                radius, 1, false, new Vector(0, 1, 0)
        );

        // Every second railing block is considered and gets bars with four of ten draws.
        for (int i = 0; i < railingBlocks.size(); i += 2) {
            if (random.nextInt(10) > 5) {
                railingBlocks.get(i).setType(Material.IRON_BARS);
            }
        }
    }

    /**
     * Builds a bar shaft 8 blocks along +x and a car at a random height.
     */
    private void generateWorkElevators(Location center, int height, Random random) {
        Location elevatorPos = center.clone().add(8, 0, 0);

        // height / 2 is 12 by integer division, so the shaft covers y 0 to 11.
        for (int y = 0; y < height / 2; y++) {
            Block shaftBlock = elevatorPos.clone().add(0, y, 0).getBlock();
            if (random.nextInt(10) > 2) {
                shaftBlock.setType(Material.IRON_BARS);
            }
        }

        // nextInt(12) + 3 gives 3 to 14, so the car can sit above the top of the shaft.
        int carHeight = random.nextInt(height / 2) + 3;
        generateElevatorCar(elevatorPos.clone().add(0, carHeight, 0), random);
    }

    /**
     * Builds a small car with iron floor and roof, bar sides and a chest of launch loot.
     */
    private void generateElevatorCar(Location center, Random random) {
        Cuboid elevatorCar = Utils.getCuboidAround(center, 1, 2, 1);

        for (Block block : elevatorCar.getBlocks()) {
            // Blocks at the car's Y and two above become iron; every other block in the box gets
            // bars with six of ten draws.
            if (block.getY() == center.getBlockY()) {
                block.setType(Material.IRON_BLOCK);
            } else if (block.getY() == center.getBlockY() + 2) {
                block.setType(Material.IRON_BLOCK);
            } else {
                if (random.nextInt(10) > 3) {
                    block.setType(Material.IRON_BARS);
                }
            }
        }

        Block suppliesBlock = center.clone().add(0, 1, 0).getBlock();
        suppliesBlock.setType(Material.CHEST);
        Utils.fillChestRandomly(suppliesBlock, new ArrayList<>(getSecondaryLoot(StructureType.LAUNCH_PLATFORM, random)));
    }

    /**
     * Builds 3 to 9 rings of radius 2 in iron, copper and iron bands, clears the centre column,
     * then adds engines and loose parts.
     */
    private void generatePartialRocket(Location center, Random random) {
        int rocketHeight = 15;
        int rocketRadius = 2;

        // nextInt(7) + 3 gives 3 to 9 completed levels.
        int completedHeight = random.nextInt(7) + 3;

        for (int y = 0; y < completedHeight; y++) {
            List<Block> rocketRing = Utils.getCylBlocks(
                    center.clone().add(0, y, 0),
                    2, 1, false, new Vector(0, 1, 0)
            );

            for (Block block : rocketRing) {
                // Bands use integer thirds: with 9 levels, y 0 to 2 are iron, 3 to 5 copper and 6
                // to 8 iron; with 3 levels the bands are one level each.
                if (y < completedHeight / 3) {
                    block.setType(Material.IRON_BLOCK);
                } else if (y < 2 * completedHeight / 3) {
                    block.setType(Material.COPPER_BLOCK);
                } else {
                    block.setType(Material.IRON_BLOCK);
                }
            }

            // Only the centre column at y 1 to completedHeight - 2 is cleared, leaving the bottom
            // and top levels' centre untouched.
            if (y > 0 && y < completedHeight - 1) {
                Block interiorBlock = center.clone().add(0, y, 0).getBlock();
                interiorBlock.setType(Material.AIR);
            }
        }

        // Engines sit one level below the rocket base.
        generateRocketEngines(center.clone().add(0, -1, 0), random);

        addRocketAssemblyMaterials(center, random);
    }

    /**
     * Places up to eight cauldron nozzles with iron mounts on the 3 by 3 ring around the centre,
     * each with six of ten draws.
     */
    private void generateRocketEngines(Location center, Random random) {
        int[] engineOffsets = {-1, 0, 1};

        for (int x : engineOffsets) {
            for (int z : engineOffsets) {
                if (x == 0 && z == 0) continue;

                Location enginePos = center.clone().add(x, 0, z);

                if (random.nextInt(10) > 3) {
                    Block nozzleBlock = enginePos.getBlock();
                    nozzleBlock.setType(Material.CAULDRON);

                    Block mountBlock = enginePos.clone().add(0, 1, 0).getBlock();
                    mountBlock.setType(Material.IRON_BLOCK);
                }
            }
        }
    }

    /**
     * Twenty tries at x and z -10 to 9, at the rocket base height, drop one of six parts onto air
     * or surface.
     */
    private void addRocketAssemblyMaterials(Location center, Random random) {
        for (int i = 0; i < 20; i++) {
            int x = random.nextInt(20) - 10;
            int z = random.nextInt(20) - 10;

            Block materialBlock = center.clone().add(x, 0, z).getBlock();
            if (materialBlock.getType() == Material.AIR || materialBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                Material[] assemblyMaterials = {
                        Material.IRON_BLOCK, Material.COPPER_BLOCK, Material.ANVIL,
                        Material.REDSTONE_BLOCK, Material.PISTON, Material.OBSERVER
                };
                materialBlock.setType(assemblyMaterials[random.nextInt(assemblyMaterials.length)]);
            }
        }
    }

    /**
     * Positions the fallen tank, engine and nav module at fixed offsets from the pad centre and
     * scatters heat shield panels around it.
     */
    private void generateScatteredRocketParts(Location center, Random random) {
        generateFallenFuelTank(center.clone().add(12, 0, 8), random);

        generateUninstalledEngine(center.clone().add(-10, 0, 12), random);

        generateNavigationModule(center.clone().add(15, 0, -6), random);

        generateHeatShieldPanels(center, random);
    }

    /**
     * Lays eight copper rings along +x on an x-axis cylinder two levels up, then streaks fuel
     * glass and adds brackets.
     */
    private void generateFallenFuelTank(Location center, Random random) {
        int tankLength = 8;
        int tankRadius = 2;

        for (int x = 0; x < tankLength; x++) {
            // Axis (1, 0, 0) turns the rings to face along x, so the tank lies on its side.
            List<Block> tankRing = Utils.getCylBlocks(
                    center.clone().add(x, 2, 0),
                    2, 1, false, new Vector(1, 0, 0)
            );

            for (Block block : tankRing) {
                if (random.nextInt(10) > 1) {
                    block.setType(Material.COPPER_BLOCK);
                }
            }
        }

        // Fuel spots go at x 1 to 6, one level below the ring centre, with three of ten draws.
        for (int x = 1; x < tankLength - 1; x++) {
            Block fuelBlock = center.clone().add(x, 1, 0).getBlock();
            if (random.nextInt(10) < 3) {
                fuelBlock.setType(Material.ORANGE_STAINED_GLASS);
            }
        }

        addTankMountingBrackets(center, random);
    }

    /**
     * Brackets go at x 0, 3 and 6, two blocks into +z, each on a coin flip.
     */
    private void addTankMountingBrackets(Location center, Random random) {
        for (int i = 0; i < 3; i++) {
            int offset = i * 3;
            Block bracketBlock = center.clone().add(offset, 0, 2).getBlock();
            if (random.nextBoolean()) {
                bracketBlock.setType(Material.IRON_BLOCK);
            }
        }
    }

    /**
     * Fills a solid iron box with eight of ten blocks, puts magma in its centre, four dispensers
     * around it and wiring below.
     */
    private void generateUninstalledEngine(Location center, Random random) {
        Cuboid engineBell = Utils.getCuboidAround(center, 2, 3, 2);

        // getBlocks covers the whole box, not just its walls, so the engine is solid.
        for (Block block : engineBell.getBlocks()) {
            if (random.nextInt(10) > 1) {
                block.setType(Material.IRON_BLOCK);
            }
        }

        Block combustionChamber = center.clone().add(0, 2, 0).getBlock();
        combustionChamber.setType(Material.MAGMA_BLOCK);

        for (int i = 0; i < 4; i++) {
            int angle = i * 90;
            double radians = Math.toRadians(angle);
            // Truncation turns 0, 90, 180 and 270 degrees into offsets (2, 0), (0, 2), (-2, 0) and
            // (0, -2).
            int x = (int) (Math.cos(radians) * 2);
            int z = (int) (Math.sin(radians) * 2);

            Block injectorBlock = center.clone().add(x, 1, z).getBlock();
            injectorBlock.setType(Material.DISPENSER);
        }

        addEngineWiring(center, random);
    }

    /**
     * Eight tries at x and z -3 to 2 fill air at base level with one of three wiring blocks.
     */
    private void addEngineWiring(Location center, Random random) {
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(6) - 3;
            int z = random.nextInt(6) - 3;

            Block wiringBlock = center.clone().add(x, 0, z).getBlock();
            if (wiringBlock.getType() == Material.AIR) {
                Material[] wiringMaterials = {Material.REDSTONE_BLOCK, Material.COPPER_BLOCK, Material.IRON_CHAIN};
                wiringBlock.setType(wiringMaterials[random.nextInt(wiringMaterials.length)]);
            }
        }
    }

    /**
     * Builds one iron wall with two observers, an ender chest and sensors.
     */
    private void generateNavigationModule(Location center, Random random) {
        Cuboid navModule = Utils.getCuboidAround(center, 2, 2, 3);

        for (Block block : navModule.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) {
                block.setType(Material.IRON_BLOCK);
            }
        }

        Block mainComputer = center.clone().add(0, 1, 0).getBlock();
        mainComputer.setType(Material.OBSERVER);

        Block backupComputer = center.clone().add(1, 1, 0).getBlock();
        backupComputer.setType(Material.OBSERVER);

        Block dataStorage = center.clone().add(0, 1, 1).getBlock();
        dataStorage.setType(Material.ENDER_CHEST);

        addNavigationSensors(center, random);
    }

    /**
     * Places a lodestone, a target and a daylight detector at fixed offsets; the random argument
     * draws nothing.
     */
    private void addNavigationSensors(Location center, Random random) {
        Block gyroscope = center.clone().add(0, 2, 0).getBlock();
        gyroscope.setType(Material.LODESTONE);

        Block accelerometer = center.clone().add(-1, 1, -1).getBlock();
        accelerometer.setType(Material.TARGET);

        Block starTracker = center.clone().add(1, 2, 1).getBlock();
        starTracker.setType(Material.DAYLIGHT_DETECTOR);
    }

    /**
     * Fifteen tries at x and z -15 to 14 place panels only outside radius 5 and only onto air or
     * surface.
     */
    private void generateHeatShieldPanels(Location center, Random random) {
        for (int i = 0; i < 15; i++) {
            int x = random.nextInt(30) - 15;
            int z = random.nextInt(30) - 15;

            // Tries inside radius 5 are dropped after their positions are drawn, so the Random
            // still advances.
            if (Math.sqrt(x*x + z*z) > 5) {
                Block panelBlock = center.clone().add(x, 0, z).getBlock();
                if (panelBlock.getType() == Material.AIR || panelBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                    Material[] shieldMaterials = {
                            Material.SMOOTH_STONE, Material.BLACKSTONE, Material.DEEPSLATE_TILES, Material.OBSIDIAN
                    };
                    panelBlock.setType(shieldMaterials[random.nextInt(shieldMaterials.length)]);
                }
            }
        }
    }

    /**
     * Places the loading arm, pump station, dump and monitoring station at fixed offsets from the
     * loading centre.
     */
    private void generateFuelLoadingSystems(Location center, Random random) {
        generateFuelLoadingArm(center, random);

        generateFuelPumpStation(center.clone().add(3, 0, 3), random);

        generateEmergencyFuelDump(center.clone().add(-2, 0, 4), random);

        generateFuelMonitoringStation(center.clone().add(1, 0, -3), random);
    }

    /**
     * Builds an iron base and plate, a 6-block arm along -x at height 2 with chains below, and a
     * hopper nozzle.
     */
    private void generateFuelLoadingArm(Location center, Random random) {
        Block armBase = center.getBlock();
        armBase.setType(Material.IRON_BLOCK);

        Block rotatorBlock = center.clone().add(0, 1, 0).getBlock();
        rotatorBlock.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);

        for (int i = 1; i <= 6; i++) {
            Block armSegment = center.clone().add(-i, 2, 0).getBlock();
            if (random.nextInt(10) > 2) {
                armSegment.setType(Material.IRON_BLOCK);
            }

            if (i % 2 == 0) {
                Block cableBlock = center.clone().add(-i, 1, 0).getBlock();
                cableBlock.setType(Material.IRON_CHAIN);
            }
        }

        // The hopper is placed after the loop, so it replaces the last arm segment whether or not
        // that segment was placed.
        Block nozzleBlock = center.clone().add(-6, 2, 0).getBlock();
        nozzleBlock.setType(Material.HOPPER);
    }

    /**
     * Builds one iron wall with two pistons, a target and a lever.
     */
    private void generateFuelPumpStation(Location center, Random random) {
        Cuboid pumpStation = Utils.getCuboidAround(center, 2, 3, 2);

        for (Block block : pumpStation.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) block.setType(Material.IRON_BLOCK);
        }

        Block mainPump = center.clone().add(0, 1, 0).getBlock();
        mainPump.setType(Material.PISTON);

        Block pressurePump = center.clone().add(1, 1, 0).getBlock();
        pressurePump.setType(Material.STICKY_PISTON);

        Block pressureGauge = center.clone().add(0, 2, -1).getBlock();
        pressureGauge.setType(Material.TARGET);

        Block shutoffValve = center.clone().add(-1, 1, 0).getBlock();
        shutoffValve.setType(Material.LEVER);
    }

    /**
     * Places a cauldron and lever, then orange spill glass in a 5 by 5 patch, three of ten tries,
     * only into air.
     */
    private void generateEmergencyFuelDump(Location center, Random random) {
        Block dumpTank = center.getBlock();
        dumpTank.setType(Material.CAULDRON);

        Block dumpValve = center.clone().add(0, 1, 1).getBlock();
        dumpValve.setType(Material.LEVER);

        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (random.nextInt(10) < 3) {
                    Block spillBlock = center.clone().add(x, 0, z).getBlock();
                    // The cauldron at the centre is not air, so the spill leaves it alone.
                    if (spillBlock.getType() == Material.AIR) {
                        spillBlock.setType(Material.ORANGE_STAINED_GLASS);
                    }
                }
            }
        }
    }

    /**
     * Places an observer, a target, a brewing stand and a chest with launch loot.
     */
    private void generateFuelMonitoringStation(Location center, Random random) {
        Block monitoringPanel = center.clone().add(0, 1, 0).getBlock();
        monitoringPanel.setType(Material.OBSERVER);

        Block flowMeter = center.clone().add(1, 1, 0).getBlock();
        flowMeter.setType(Material.TARGET);

        Block qualityAnalyzer = center.clone().add(0, 1, 1).getBlock();
        qualityAnalyzer.setType(Material.BREWING_STAND);

        Block dataChest = center.clone().add(-1, 1, 0).getBlock();
        dataChest.setType(Material.CHEST);
        Utils.fillChestRandomly(dataChest, new ArrayList<>(getSecondaryLoot(StructureType.LAUNCH_PLATFORM, random)));
    }

    /**
     * Hollows out a 6 by 8 box at or below the ground, then builds walls, floor and roof,
     * equipment, supplies and an entrance shaft.
     */
    private void generateLaunchControlBunker(Location center, Random random) {
        int bunkerWidth = 6;
        int bunkerLength = 8;
        int bunkerDepth = 3;

        Cuboid bunkerSpace = Utils.getCuboidAround(center, bunkerWidth, bunkerDepth, bunkerLength);

        // Only blocks at or below the centre Y are cleared, so the bunker sinks into the ground
        // rather than standing on it.
        for (Block block : bunkerSpace.getBlocks()) {
            if (block.getY() <= center.getBlockY()) {
                block.setType(Material.AIR);
            }
        }

        generateBunkerStructure(center, bunkerWidth, bunkerLength, bunkerDepth, random);

        generateLaunchControlEquipment(center.clone().add(0, -1, 0), random);

        generateBunkerSupplies(center.clone().add(2, -1, 3), random);

        // The entrance is placed at x = width, on the +x edge of the bunker.
        generateBunkerEntrance(center.clone().add(bunkerWidth, 0, 0), random);
    }

    /**
     * Lines the first wall with deepslate bricks, the floor with tiles, and sets obsidian on the
     * roof face at one Y level.
     */
    private void generateBunkerStructure(Location center, int width, int length, int depth, Random random) {
        Cuboid bunkerArea = Utils.getCuboidAround(center, width, depth, length);

        for (Block block : bunkerArea.getWalls().get(0).getBlocks()) {
            if (random.nextInt(10) > 1) {
                block.setType(Material.DEEPSLATE_BRICKS);
            }
        }

        for (Block block : bunkerArea.getFace(Cuboid.CuboidDirection.Down).getBlocks()) {
            block.setType(Material.DEEPSLATE_TILES);
        }

        // Roof blocks turn to obsidian where their Y equals the top of the bunker box.
        for (Block block : bunkerArea.getFace(Cuboid.CuboidDirection.Up).getBlocks()) {
            if (block.getY() == center.getBlockY() + depth) {
                block.setType(Material.OBSIDIAN);
            }
        }
    }

    /**
     * Places a console observer with a button above, screens, a note block and a redstone block
     * one level below the bunker centre.
     */
    private void generateLaunchControlEquipment(Location center, Random random) {
        Block launchConsole = center.clone().add(0, 0, -2).getBlock();
        launchConsole.setType(Material.OBSERVER);

        Block launchButton = center.clone().add(0, 1, -2).getBlock();
        launchButton.setType(Material.STONE_BUTTON);

        generateMonitoringScreens(center, random);

        Block radioEquipment = center.clone().add(2, 0, -1).getBlock();
        radioEquipment.setType(Material.NOTE_BLOCK);

        Block abortButton = center.clone().add(-1, 1, -2).getBlock();
        abortButton.setType(Material.REDSTONE_BLOCK);
    }

    /**
     * Three fixed screen spots each get an observer with seven of ten draws.
     */
    private void generateMonitoringScreens(Location center, Random random) {
        Block[] screenPositions = {
                center.clone().add(1, 1, -2).getBlock(),
                center.clone().add(-1, 1, -1).getBlock(),
                center.clone().add(2, 1, -2).getBlock()
        };

        for (Block screenBlock : screenPositions) {
            if (random.nextInt(10) > 2) {
                screenBlock.setType(Material.OBSERVER);
            }
        }
    }

    /**
     * Fills a supplies chest with a fixed list, then adds a cauldron and a medical chest.
     */
    private void generateBunkerSupplies(Location center, Random random) {
        Block suppliesChest = center.getBlock();
        suppliesChest.setType(Material.CHEST);
        ArrayList<ItemStack> emergencySupplies = new ArrayList<>(Arrays.asList(
                new ItemStack(Material.GOLDEN_APPLE, 5),
                new ItemStack(Material.COOKED_BEEF, 10),
                new ItemStack(Material.WATER_BUCKET, 2),
                MoonUtils.getSpaceGlass(),
                new ItemStack(Material.EXPERIENCE_BOTTLE, 8),
                new ItemStack(Material.IRON_INGOT, 5)
        ));
        Utils.fillChestRandomly(suppliesChest, emergencySupplies);

        Block oxygenTank = center.clone().add(1, 0, 0).getBlock();
        oxygenTank.setType(Material.CAULDRON);

        Block medicalKit = center.clone().add(0, 0, 1).getBlock();
        medicalKit.setType(Material.CHEST);
        Utils.fillChestRandomly(medicalKit, new ArrayList<>(Arrays.asList(
                new ItemStack(Material.GOLDEN_APPLE, 2),
                new ItemStack(Material.SPLASH_POTION, 3)
        )));
    }

    /**
     * Clears a 4-block shaft downward and sets a door and piston in it.
     */
    private void generateBunkerEntrance(Location center, Random random) {
        for (int y = 0; y >= -3; y--) {
            Block shaftBlock = center.clone().add(0, y, 0).getBlock();
            shaftBlock.setType(Material.AIR);
        }

        // The door is placed after clearing; the other order would erase it.
        Block blastDoor = center.clone().add(0, -1, 0).getBlock();
        blastDoor.setType(Material.IRON_DOOR);

        Block doorMechanism = center.clone().add(1, -1, 0).getBlock();
        doorMechanism.setType(Material.PISTON);
    }

    /**
     * Adds equipment, signage, spills and lighting in that order, each drawing from the same
     * Random.
     */
    private void addLaunchPlatformDamage(Location center, Random random) {
        addAbandonedEquipment(center, random);

        addEvacuationSignage(center, random);

        addFuelLeaksAndSpills(center, random);

        addEmergencyLighting(center, random);
    }

    /**
     * Twelve tries one level up fill air with one of nine equipment blocks.
     */
    private void addAbandonedEquipment(Location center, Random random) {
        for (int i = 0; i < 12; i++) {
            // nextInt(25) - 12 gives -12 to 12, a symmetric range, unlike most scatter loops here.
            int x = random.nextInt(25) - 12;
            int z = random.nextInt(25) - 12;

            Block equipmentBlock = center.clone().add(x, 1, z).getBlock();
            if (equipmentBlock.getType() == Material.AIR) {
                Material[] equipmentTypes = {
                        Material.ANVIL, Material.GRINDSTONE, Material.SMITHING_TABLE,
                        Material.CAULDRON, Material.LECTERN, Material.LOOM,
                        Material.REDSTONE_BLOCK, Material.LEVER, Material.HOPPER
                };
                equipmentBlock.setType(equipmentTypes[random.nextInt(equipmentTypes.length)]);
            }
        }
    }

    /**
     * Places up to four signs 15 blocks out along the axes at height 2, each with six of ten draws
     * and only into air.
     */
    private void addEvacuationSignage(Location center, Random random) {
        int[] signAngles = {0, 90, 180, 270};

        for (int angle : signAngles) {
            double radians = Math.toRadians(angle);
            // Truncation gives exact axis points such as (15, 0) and (0, 15).
            int x = (int) (Math.cos(radians) * 15);
            int z = (int) (Math.sin(radians) * 15);

            if (random.nextInt(10) > 3) {
                Block signBlock = center.clone().add(x, 2, z).getBlock();
                if (signBlock.getType() == Material.AIR) {
                    signBlock.setType(Material.OAK_SIGN);
                }
            }
        }
    }

    /**
     * Eight tries at x and z -10 to 9, each with four of ten draws, put coloured glass onto air or
     * surface.
     */
    private void addFuelLeaksAndSpills(Location center, Random random) {
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(20) - 10;
            int z = random.nextInt(20) - 10;

            if (random.nextInt(10) < 4) {
                Block spillBlock = center.clone().add(x, 0, z).getBlock();
                if (spillBlock.getType() == Material.AIR || spillBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                    Material[] fuelTypes = {
                            Material.ORANGE_STAINED_GLASS, Material.BLUE_STAINED_GLASS,
                            Material.RED_STAINED_GLASS, Material.YELLOW_STAINED_GLASS
                    };
                    spillBlock.setType(fuelTypes[random.nextInt(fuelTypes.length)]);
                }
            }
        }
    }

    /**
     * Six tries at x and z -12 to 11 and height 4 fill air with a redstone or soul torch.
     */
    private void addEmergencyLighting(Location center, Random random) {
        for (int i = 0; i < 6; i++) {
            int x = random.nextInt(24) - 12;
            int z = random.nextInt(24) - 12;

            Block lightBlock = center.clone().add(x, 4, z).getBlock();
            if (lightBlock.getType() == Material.AIR) {
                if (random.nextBoolean()) {
                    lightBlock.setType(Material.REDSTONE_TORCH);
                } else {
                    lightBlock.setType(Material.SOUL_TORCH);
                }
            }
        }
    }

    /**
     * Runs power, secondary, data, support, backup and damage passes, so damage can remove cables
     * placed by the earlier passes.
     */
    private void connectStructuresWithCables(Location hub, List<Location> structures, Random random) {
        generateMainPowerTrunk(hub, structures, random);

        generateSecondaryDistribution(hub, structures, random);

        generateDataCables(hub, structures, random);

        addCableSupportInfrastructure(hub, structures, random);

        generateBackupPowerLines(hub, structures, random);

        addCableNetworkDamage(hub, structures, random);
    }

    /**
     * Lays grate cable 4 above the hub to 4 above each site, filling only air, with supports along
     * the way.
     */
    private void generateMainPowerTrunk(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            List<Vector> powerPath = Utils.getLineBetweenPoints(
                    hub.clone().add(0, 4, 0).toVector(),
                    structure.clone().add(0, 4, 0).toVector()
            );

            for (Vector point : powerPath) {
                if (random.nextInt(10) > 1) {
                    Block cableBlock = point.toLocation(hub.getWorld()).getBlock();
                    if (cableBlock.getType() == Material.AIR) {
                        cableBlock.setType(Material.COPPER_GRATE);
                    }
                }

                // indexOf returns the first matching index, so supports fall on points at index 0,
                // 8, 16 and so on.
                if (powerPath.indexOf(point) % 8 == 0) {
                    addPowerCableSupport(point.toLocation(hub.getWorld()), random);
                }
            }
        }
    }

    /**
     * Drops a 4-block pole downward from the cable point and adds two bar cross-arms along x.
     */
    private void addPowerCableSupport(Location location, Random random) {
        // y counts down from the cable height, so the pole hangs from the cable toward the ground.
        for (int y = 0; y < 4; y++) {
            Block supportBlock = location.clone().add(0, -y, 0).getBlock();
            if (random.nextInt(10) > 1) {
                supportBlock.setType(Material.IRON_BLOCK);
            }
        }

        Block crossArm = location.clone().add(1, 0, 0).getBlock();
        if (random.nextInt(10) > 2) {
            crossArm.setType(Material.IRON_BARS);
        }

        Block crossArm2 = location.clone().add(-1, 0, 0).getBlock();
        if (random.nextInt(10) > 2) {
            crossArm2.setType(Material.IRON_BARS);
        }
    }

    /**
     * Joins every pair of sites with bars at height 2; four sites give six pairs, and hub is used
     * only for its world.
     */
    private void generateSecondaryDistribution(Location hub, List<Location> structures, Random random) {
        for (int i = 0; i < structures.size(); i++) {
            for (int j = i + 1; j < structures.size(); j++) {
                Location struct1 = structures.get(i);
                Location struct2 = structures.get(j);

                List<Vector> secondaryPath = Utils.getLineBetweenPoints(
                        struct1.clone().add(0, 2, 0).toVector(),
                        struct2.clone().add(0, 2, 0).toVector()
                );

                for (Vector point : secondaryPath) {
                    if (random.nextInt(10) > 2) {
                        Block cableBlock = point.toLocation(hub.getWorld()).getBlock();
                        if (cableBlock.getType() == Material.AIR) {
                            cableBlock.setType(Material.IRON_BARS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays chain 1 above ground from the hub to each site, filling only air, then adds junction
     * boxes.
     */
    private void generateDataCables(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            List<Vector> dataPath = Utils.getLineBetweenPoints(
                    hub.clone().add(0, 1, 0).toVector(),
                    structure.clone().add(0, 1, 0).toVector()
            );

            for (Vector point : dataPath) {
                if (random.nextInt(10) > 1) {
                    Block cableBlock = point.toLocation(hub.getWorld()).getBlock();
                    if (cableBlock.getType() == Material.AIR) {
                        cableBlock.setType(Material.IRON_CHAIN);
                    }
                }
            }

            addDataJunctionBoxes(dataPath, hub.getWorld(), random);
        }
    }

    /**
     * Every 12th path point gets, with six of ten draws, an iron mount and an observer above it,
     * both placed unconditionally.
     */
    private void addDataJunctionBoxes(List<Vector> dataPath, World world, Random random) {
        for (int i = 0; i < dataPath.size(); i += 12) {
            if (random.nextInt(10) > 3) {
                Location junctionPos = dataPath.get(i).toLocation(world);

                Block junctionBox = junctionPos.clone().add(0, 1, 0).getBlock();
                junctionBox.setType(Material.OBSERVER);

                Block mountBlock = junctionPos.getBlock();
                mountBlock.setType(Material.IRON_BLOCK);
            }
        }
    }

    /**
     * Builds the hub panel, a terminal at each site, and repeaters on long links.
     */
    private void addCableSupportInfrastructure(Location hub, List<Location> structures, Random random) {
        generateCableCollectionPoint(hub, random);

        for (Location structure : structures) {
            generateStructureCableTerminal(structure, random);
        }

        addIntermediateCableStations(hub, structures, random);
    }

    /**
     * Places a panel observer at 0, 3, 2; addEquipmentFailures checks this exact spot later, so
     * both must move together.
     */
    private void generateCableCollectionPoint(Location hub, Random random) {
        Block distributionPanel = hub.clone().add(0, 3, 2).getBlock();
        distributionPanel.setType(Material.OBSERVER);

        Block electricalPanel = hub.clone().add(1, 3, 2).getBlock();
        electricalPanel.setType(Material.REDSTONE_LAMP);

        for (int y = 0; y < 3; y++) {
            Block rackBlock = hub.clone().add(0, y + 1, 3).getBlock();
            if (random.nextInt(10) > 1) {
                rackBlock.setType(Material.IRON_BARS);
            }
        }

        Block emergencyDisconnect = hub.clone().add(-1, 3, 2).getBlock();
        emergencyDisconnect.setType(Material.LEVER);
    }

    /**
     * Places the terminal observer at 2, 2, 0; addEquipmentFailures checks this same offset.
     */
    private void generateStructureCableTerminal(Location structure, Random random) {
        Block terminalBox = structure.clone().add(2, 2, 0).getBlock();
        terminalBox.setType(Material.OBSERVER);

        Block localPanel = structure.clone().add(2, 1, 0).getBlock();
        localPanel.setType(Material.REDSTONE_LAMP);

        Block groundingRod = structure.clone().add(2, 0, 0).getBlock();
        groundingRod.setType(Material.IRON_BARS);
    }

    /**
     * Adds a repeater halfway to each site more than 30 blocks from the hub, at the hub's Y.
     */
    private void addIntermediateCableStations(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            // The distance is three-dimensional: the battery site is about 29.2 blocks away on the
            // ground plane, so only a height difference can push it past 30, while the processing
            // site (32.0) and the launch site (33.5) exceed it from x and z alone.
            double distance = hub.distance(structure);

            if (distance > 30) {
                Location midpoint = hub.clone().add(
                        (structure.getX() - hub.getX()) / 2,
                        0,
                        (structure.getZ() - hub.getZ()) / 2
                );

                generateCableRepeaterStation(midpoint, random);
            }
        }
    }

    /**
     * Stacks tuff bricks, an observer, a lamp and, with seven of ten draws, a bar antenna.
     */
    private void generateCableRepeaterStation(Location center, Random random) {
        Block repeaterBase = center.getBlock();
        repeaterBase.setType(Material.TUFF_BRICKS);

        Block repeaterUnit = center.clone().add(0, 1, 0).getBlock();
        repeaterUnit.setType(Material.OBSERVER);

        Block powerBooster = center.clone().add(0, 2, 0).getBlock();
        powerBooster.setType(Material.REDSTONE_LAMP);

        Block antenna = center.clone().add(0, 3, 0).getBlock();
        if (random.nextInt(10) > 2) {
            antenna.setType(Material.IRON_BARS);
        }
    }

    /**
     * Lays a copper block line shifted by 2, 0, 2 at both ends, parallel to the direct link,
     * filling only air.
     */
    private void generateBackupPowerLines(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            Vector offset = new Vector(2, 0, 2);

            // Location.add with a Vector changes the clone and not hub or structure, so later
            // passes see the original points.
            List<Vector> backupPath = Utils.getLineBetweenPoints(
                    hub.clone().add(offset).toVector(),
                    structure.clone().add(offset).toVector()
            );

            for (Vector point : backupPath) {
                if (random.nextInt(10) > 3) {
                    Block backupCable = point.toLocation(hub.getWorld()).getBlock();
                    if (backupCable.getType() == Material.AIR) {
                        backupCable.setType(Material.COPPER_BLOCK);
                    }
                }
            }
        }

        addBackupPowerSources(hub, structures, random);
    }

    /**
     * Each site gets a furnace, cauldron and redstone block at +4, +4 with three of ten draws.
     */
    private void addBackupPowerSources(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            if (random.nextInt(10) > 6) {
                Location backupPos = structure.clone().add(4, 0, 4);

                Block generator = backupPos.getBlock();
                generator.setType(Material.FURNACE);

                Block fuelTank = backupPos.clone().add(1, 0, 0).getBlock();
                fuelTank.setType(Material.CAULDRON);

                Block batteryBank = backupPos.clone().add(0, 0, 1).getBlock();
                batteryBank.setType(Material.REDSTONE_BLOCK);
            }
        }
    }

    /**
     * Breaks, then failures, then environmental damage, all after the cable passes have placed
     * their blocks.
     */
    private void addCableNetworkDamage(Location hub, List<Location> structures, Random random) {
        addMajorCableBreaks(hub, structures, random);

        addEquipmentFailures(hub, structures, random);

        addEnvironmentalDamage(hub, structures, random);
    }

    /**
     * With three of ten draws per site, clears cable blocks in a 5 by 5 area at the link midpoint
     * and scatters debris.
     */
    private void addMajorCableBreaks(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            if (random.nextInt(10) < 3) {
                // The midpoint is taken 2 above the hub's Y, so only cable blocks at that one
                // level are cleared.
                Location midpoint = hub.clone().add(
                        (structure.getX() - hub.getX()) / 2,
                        2,
                        (structure.getZ() - hub.getZ()) / 2
                );

                // Only grates, bars and chains become air; other blocks in the area stay.
                for (int x = -2; x <= 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        Block cableBlock = midpoint.clone().add(x, 0, z).getBlock();
                        if (cableBlock.getType() == Material.COPPER_GRATE ||
                                cableBlock.getType() == Material.IRON_BARS ||
                                cableBlock.getType() == Material.IRON_CHAIN) {
                            cableBlock.setType(Material.AIR);
                        }
                    }
                }

                addCableDebris(midpoint, random);
            }
        }
    }

    /**
     * Six tries one level below the break, at x and z -4 to 3, fill air with cable debris.
     */
    private void addCableDebris(Location center, Random random) {
        for (int i = 0; i < 6; i++) {
            int x = random.nextInt(8) - 4;
            int z = random.nextInt(8) - 4;

            Block debrisBlock = center.clone().add(x, -1, z).getBlock();
            if (debrisBlock.getType() == Material.AIR) {
                Material[] debrisMaterials = {
                        Material.COPPER_BLOCK, Material.IRON_BLOCK,
                        Material.REDSTONE_BLOCK, Material.IRON_CHAIN
                };
                debrisBlock.setType(debrisMaterials[random.nextInt(debrisMaterials.length)]);
            }
        }
    }

    /**
     * Removes the hub panel with four of ten draws and each site terminal with three of ten, only
     * where the observer is still there.
     */
    private void addEquipmentFailures(Location hub, List<Location> structures, Random random) {
        if (random.nextInt(10) < 4) {
            Block failedPanel = hub.clone().add(0, 3, 2).getBlock();
            // The material check leaves the spot alone if something else now occupies it.
            if (failedPanel.getType() == Material.OBSERVER) {
                failedPanel.setType(Material.AIR);
            }
        }

        for (Location structure : structures) {
            if (random.nextInt(10) < 3) {
                Block failedTerminal = structure.clone().add(2, 2, 0).getBlock();
                if (failedTerminal.getType() == Material.OBSERVER) {
                    failedTerminal.setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Runs dust, thermal and physical damage per site, in that order.
     */
    private void addEnvironmentalDamage(Location hub, List<Location> structures, Random random) {
        addDustAccumulation(hub, structures, random);

        addThermalDamage(hub, structures, random);

        addPhysicalDamage(hub, structures, random);
    }

    /**
     * Three tries per site at x and z -3 to 2 turn air at ground level into moon surface.
     */
    private void addDustAccumulation(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            for (int i = 0; i < 3; i++) {
                int x = random.nextInt(6) - 3;
                int z = random.nextInt(6) - 3;

                Block dustBlock = structure.clone().add(x, 0, z).getBlock();
                if (dustBlock.getType() == Material.AIR) {
                    dustBlock.setType(MoonUtils.getMoonSurfaceMaterial());
                }
            }
        }
    }

    /**
     * Each site has two of ten draws to get blackstone at 1, 1, 1, placed over whatever is there.
     */
    private void addThermalDamage(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            if (random.nextInt(10) < 2) {
                Block thermalDamage = structure.clone().add(1, 1, 1).getBlock();
                thermalDamage.setType(Material.BLACKSTONE);
            }
        }
    }

    /**
     * With two of ten draws, removes one bar or chain at height 2 near each site, at x and z -2 to
     * 1.
     */
    private void addPhysicalDamage(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            if (random.nextInt(10) < 2) {
                int x = random.nextInt(4) - 2;
                int z = random.nextInt(4) - 2;

                Block damageBlock = structure.clone().add(x, 2, z).getBlock();
                if (damageBlock.getType() == Material.IRON_BARS ||
                        damageBlock.getType() == Material.IRON_CHAIN) {
                    damageBlock.setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Builds three-wide tuff roads from the hub to each site, optional cobble links, and then
     * infrastructure and damage.
     */
    private void buildAccessRoads(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            // Main roads are built before connecting roads, so cobble overwrites tuff where they
            // cross.
            buildMainRoad(hub, structure, random);
        }

        buildConnectingRoads(structures, random);

        addRoadInfrastructure(hub, structures, random);

        addRoadDamage(hub, structures, random);
    }

    /**
     * Lays a three-block-wide tuff strip along a straight line between two points, ignoring
     * terrain in between.
     */
    private void buildMainRoad(Location start, Location end, Random random) {
        int roadWidth = 3;

        List<Vector> roadPath = Utils.getLineBetweenPoints(start.toVector(), end.toVector());

        for (Vector pathPoint : roadPath) {
            for (int offset = -1; offset <= 1; offset++) {
                // direction and perpendicular are rebuilt for every offset because Vector.multiply
                // changes the vector it is called on; reusing one vector would compound the
                // scaling.
                Vector direction = end.toVector().subtract(start.toVector()).normalize();
                Vector perpendicular = new Vector(-direction.getZ(), 0, direction.getX());

                // The perpendicular is (-dz, 0, dx), a quarter turn in the horizontal plane; for
                // direction (-0.857, 0, 0.514) it is (-0.514, 0, -0.857), and its length shrinks
                // when the endpoints differ in height.
                Location roadBlock = pathPoint.toLocation(start.getWorld()).add(perpendicular.multiply(offset));

                Block block = roadBlock.getBlock();

                if (random.nextInt(10) > 1) {
                    block.setType(Material.TUFF);
                }
            }
        }
    }

    /**
     * Each pair of road sites gets a three-wide cobble link with four of ten draws; three sites
     * give three pairs.
     */
    private void buildConnectingRoads(List<Location> structures, Random random) {
        int secondaryRoadWidth = 2;

        for (int i = 0; i < structures.size(); i++) {
            for (int j = i + 1; j < structures.size(); j++) {
                // Draws 6 to 9 pass, so four of ten pairs get a link.
                if (random.nextInt(10) > 5) {
                    Location struct1 = structures.get(i);
                    Location struct2 = structures.get(j);

                    List<Vector> roadPath = Utils.getLineBetweenPoints(struct1.toVector(), struct2.toVector());

                    for (Vector pathPoint : roadPath) {
                        for (int offset = -1; offset <= 1; offset++) {
                            Vector direction = struct2.toVector().subtract(struct1.toVector()).normalize();
                            Vector perpendicular = new Vector(-direction.getZ(), 0, direction.getX());

                            Location roadBlock = pathPoint.toLocation(struct1.getWorld()).add(perpendicular.multiply(offset));
                            Block block = roadBlock.getBlock();

                            if (random.nextInt(10) > 2) {
                                block.setType(Material.COBBLESTONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds signs, lighting and safety gear, in that order.
     */
    private void addRoadInfrastructure(Location hub, List<Location> structures, Random random) {
        addDirectionalSigns(hub, structures, random);

        addRoadLighting(hub, structures, random);

        addRoadSafety(hub, structures, random);
    }

    /**
     * With six of ten draws per site, places a sign on a bar post 5 blocks from the hub toward the
     * site.
     */
    private void addDirectionalSigns(Location hub, List<Location> structures, Random random) {
        int signCount = 0;
        for (Location structure : structures) {
            if (random.nextInt(10) > 3) {
                Vector direction = structure.toVector().subtract(hub.toVector()).normalize();
                // multiply changes direction in place, which is harmless here because it is
                // rebuilt for each site.
                Location signPos = hub.clone().add(direction.multiply(5));

                Block signBlock = signPos.clone().add(0, 2, 0).getBlock();
                signBlock.setType(Material.OAK_SIGN);

                Block postBlock = signPos.clone().add(0, 1, 0).getBlock();
                postBlock.setType(Material.IRON_BARS);

                signCount++;
            }
        }
    }

    /**
     * Every 15th point on each hub-to-site line gets, with six of ten draws, a 4-block bar pole
     * offset 2 in x and a light on top.
     */
    private void addRoadLighting(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            List<Vector> roadPath = Utils.getLineBetweenPoints(hub.toVector(), structure.toVector());

            // Index 0 is the hub end, so a pole may stand next to the command centre.
            for (int i = 0; i < roadPath.size(); i += 15) {
                if (random.nextInt(10) > 3) {
                    Location lightPos = roadPath.get(i).toLocation(hub.getWorld());

                    for (int y = 0; y < 4; y++) {
                        Block poleBlock = lightPos.clone().add(2, y, 0).getBlock();
                        if (random.nextInt(10) > 1) {
                            poleBlock.setType(Material.IRON_BARS);
                        }
                    }

                    Block lightBlock = lightPos.clone().add(2, 4, 0).getBlock();
                    if (random.nextBoolean()) {
                        lightBlock.setType(Material.SOUL_LANTERN);
                    } else {
                        lightBlock.setType(Material.REDSTONE_TORCH);
                    }
                }
            }
        }
    }

    /**
     * Per site, five of ten add two bars at ±2, 1, -2 and three of ten add a chest of fire
     * charges, water and space glass.
     */
    private void addRoadSafety(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            if (random.nextInt(10) > 4) {
                Block barrier1 = structure.clone().add(-2, 1, -2).getBlock();
                barrier1.setType(Material.IRON_BARS);

                Block barrier2 = structure.clone().add(2, 1, -2).getBlock();
                barrier2.setType(Material.IRON_BARS);
            }

            if (random.nextInt(10) > 6) {
                Block emergencyBox = structure.clone().add(0, 1, -4).getBlock();
                emergencyBox.setType(Material.CHEST);

                Utils.fillChestRandomly(emergencyBox, new ArrayList<>(Arrays.asList(
                        new ItemStack(Material.FIRE_CHARGE, 3),
                        new ItemStack(Material.WATER_BUCKET, 1),
                        MoonUtils.getSpaceGlass()
                )));
            }
        }
    }

    /**
     * Breaks the road surface, places vehicles and scatters debris, in that order.
     */
    private void addRoadDamage(Location hub, List<Location> structures, Random random) {
        addDamagedRoadSections(hub, structures, random);

        addAbandonedVehicles(hub, structures, random);

        addRoadDebris(hub, structures, random);
    }

    /**
     * Every 20th point of each road has three of ten draws to revert a run of 5 points to moon
     * surface.
     */
    private void addDamagedRoadSections(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            List<Vector> roadPath = Utils.getLineBetweenPoints(hub.toVector(), structure.toVector());

            for (int i = 0; i < roadPath.size(); i += 20) {
                if (random.nextInt(10) < 3) {
                    // The i + j bound keeps a run that starts near the end of the path inside the
                    // list.
                    for (int j = 0; j < 5 && i + j < roadPath.size(); j++) {
                        Location damagePos = roadPath.get(i + j).toLocation(hub.getWorld());

                        for (int offset = -1; offset <= 1; offset++) {
                            // The three tested blocks per point lie along the world x axis, and
                            // only tuff or cobble is reverted.
                            Block roadBlock = damagePos.clone().add(offset, 0, 0).getBlock();
                            if (roadBlock.getType() == Material.TUFF ||
                                    roadBlock.getType() == Material.COBBLESTONE) {
                                roadBlock.setType(MoonUtils.getMoonSurfaceMaterial());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each site has two of ten draws to get a vehicle at x and z -5 to 4 from it.
     */
    private void addAbandonedVehicles(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            if (random.nextInt(10) < 2) {
                int x = random.nextInt(10) - 5;
                int z = random.nextInt(10) - 5;
                Location vehiclePos = structure.clone().add(x, 0, z);

                generateAbandonedVehicle(vehiclePos, random);
            }
        }
    }

    /**
     * Fills the box with iron at six of ten blocks, then places a chest with food, water, ingots
     * and a compass.
     */
    private void generateAbandonedVehicle(Location center, Random random) {
        Cuboid vehicleArea = Utils.getCuboidAround(center, 2, 1, 3);

        for (Block block : vehicleArea.getBlocks()) {
            if (random.nextInt(10) > 3) {
                block.setType(Material.IRON_BLOCK);
            }
        }

        // The chest is placed after the iron fill, so it replaces whatever the fill left there.
        Block contentsBlock = center.clone().add(0, 1, 0).getBlock();
        contentsBlock.setType(Material.CHEST);
        Utils.fillChestRandomly(contentsBlock, new ArrayList<>(Arrays.asList(
                new ItemStack(Material.COOKED_BEEF, 3),
                new ItemStack(Material.WATER_BUCKET, 1),
                new ItemStack(Material.IRON_INGOT, 2),
                new ItemStack(Material.COMPASS, 1)
        )));
    }

    /**
     * Every 8th road point gets, with three of ten draws, one debris block offset diagonally by -2
     * to 1, one level up, only into air.
     */
    private void addRoadDebris(Location hub, List<Location> structures, Random random) {
        for (Location structure : structures) {
            List<Vector> roadPath = Utils.getLineBetweenPoints(hub.toVector(), structure.toVector());

            for (int i = 0; i < roadPath.size(); i += 8) {
                if (random.nextInt(10) < 3) {
                    Location debrisPos = roadPath.get(i).toLocation(hub.getWorld());

                    // The same offset is applied to x and z, so debris lands on a diagonal from
                    // the path point.
                    int offset = random.nextInt(4) - 2;
                    Block debrisBlock = debrisPos.clone().add(offset, 1, offset).getBlock();

                    if (debrisBlock.getType() == Material.AIR) {
                        Material[] debrisTypes = {
                                Material.IRON_BLOCK, Material.COPPER_BLOCK,
                                Material.CAULDRON, Material.LEVER, Material.REDSTONE_BLOCK,
                                Material.COAL_BLOCK
                        };
                        debrisBlock.setType(debrisTypes[random.nextInt(debrisTypes.length)]);
                    }
                }
            }
        }
    }

    /**
     * Adds six kinds of props in a fixed order, each drawing from the shared Random.
     */
    private void addEnvironmentalDetails(Location center, Random random) {
        addPersonalBelongings(center, random);

        addWorkAreas(center, random);

        addEmergencyEquipmentCaches(center, random);

        addCommunicationAttempts(center, random);

        addEvacuationEvidence(center, random);

        addEnvironmentalHazards(center, random);
    }

    /**
     * Fifteen tries place chests of two or three personal items farther than 10 blocks from the
     * centre.
     */
    private void addPersonalBelongings(Location center, Random random) {
        for (int i = 0; i < 15; i++) {
            int x = random.nextInt(60) - 30;
            int z = random.nextInt(60) - 30;

            // The distance check uses the drawn offsets, so a try within 10 blocks is dropped
            // after its draws.
            if (Math.sqrt(x*x + z*z) > 10) {
                Block belongingBlock = center.clone().add(x, 1, z).getBlock();

                // The spot must be air and a further draw must be 0 of 3, so one in three free
                // spots gets a chest.
                if (belongingBlock.getType() == Material.AIR && random.nextInt(3) == 0) {
                    belongingBlock.setType(Material.CHEST);

                    ArrayList<ItemStack> personalItems = new ArrayList<>();
                    personalItems.add(new ItemStack(Material.LEATHER_BOOTS));
                    personalItems.add(new ItemStack(Material.IRON_HELMET));
                    personalItems.add(new ItemStack(Material.BOOK));
                    personalItems.add(new ItemStack(Material.CLOCK));
                    personalItems.add(new ItemStack(Material.COMPASS));
                    personalItems.add(new ItemStack(Material.MAP));
                    personalItems.add(new ItemStack(Material.COOKED_BEEF, random.nextInt(3) + 1));
                    personalItems.add(new ItemStack(Material.WATER_BUCKET));
                    personalItems.add(new ItemStack(Material.TORCH, random.nextInt(8) + 1));

                    ArrayList<ItemStack> selectedItems = new ArrayList<>();
                    // The bound is drawn again on every check: j 0 and 1 always pass, j 2 passes
                    // only when the draw gives 3, so two or three picks are made, with repeats
                    // allowed.
                    for (int j = 0; j < random.nextInt(2) + 2; j++) {
                        selectedItems.add(personalItems.get(random.nextInt(personalItems.size())));
                    }

                    Utils.fillChestRandomly(belongingBlock, selectedItems);
                }
            }
        }
    }

    /**
     * Eight work stations at x and z -20 to 19, all at the centre's Y.
     */
    private void addWorkAreas(Location center, Random random) {
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(40) - 20;
            int z = random.nextInt(40) - 20;

            Location workAreaPos = center.clone().add(x, 0, z);
            generateWorkStation(workAreaPos, random);
        }
    }

    /**
     * Places a crafting table, a tool chest, and up to three tool blocks on nearby free spots.
     */
    private void generateWorkStation(Location center, Random random) {
        Block workTable = center.clone().add(0, 1, 0).getBlock();
        workTable.setType(Material.CRAFTING_TABLE);

        Block toolChest = center.clone().add(1, 1, 0).getBlock();
        toolChest.setType(Material.CHEST);
        Utils.fillChestRandomly(toolChest, new ArrayList<>(Arrays.asList(
                new ItemStack(Material.IRON_PICKAXE, 1),
                new ItemStack(Material.IRON_SHOVEL, 1),
                new ItemStack(Material.SHEARS, 1),
                new ItemStack(Material.FLINT_AND_STEEL, 1),
                new ItemStack(Material.REDSTONE, 5)
        )));

        for (int i = 0; i < 3; i++) {
            int offsetX = random.nextInt(3) - 1;
            int offsetZ = random.nextInt(3) - 1;

            // Offsets -1 to 1 can land on the table or chest, which are not air, so those tries do
            // nothing.
            Block toolBlock = center.clone().add(offsetX, 1, offsetZ).getBlock();
            if (toolBlock.getType() == Material.AIR) {
                Material[] tools = {Material.LEVER, Material.HOPPER, Material.REDSTONE_BLOCK, Material.IRON_BLOCK, Material.COPPER_BLOCK};
                toolBlock.setType(tools[random.nextInt(tools.length)]);
            }
        }
    }

    /**
     * Five cache spots 72 degrees apart at radius 25, each kept with six of ten draws.
     */
    private void addEmergencyEquipmentCaches(Location center, Random random) {
        for (int i = 0; i < 5; i++) {
            int angle = i * 72;
            double radians = Math.toRadians(angle);
            // At 72 degrees, 25 * 0.309 = 7.7 and 25 * 0.951 = 23.8 truncate to x 7 and z 23.
            int x = (int) (Math.cos(radians) * 25);
            int z = (int) (Math.sin(radians) * 25);

            if (random.nextInt(10) > 3) {
                Location cachePos = center.clone().add(x, 0, z);
                generateEmergencyCache(cachePos, random);
            }
        }
    }

    /**
     * Places an ender chest with a redstone torch above and a bar beside it, all unconditionally.
     */
    private void generateEmergencyCache(Location center, Random random) {
        Block cacheContainer = center.clone().add(0, 1, 0).getBlock();
        cacheContainer.setType(Material.ENDER_CHEST);

        Block markerBlock = center.clone().add(0, 2, 0).getBlock();
        markerBlock.setType(Material.REDSTONE_TORCH);

        Block barrierBlock = center.clone().add(1, 1, 0).getBlock();
        barrierBlock.setType(Material.IRON_BARS);
    }

    /**
     * Four tries at x and z -25 to 24, each kept with three of ten draws; positions are drawn
     * before the roll.
     */
    private void addCommunicationAttempts(Location center, Random random) {
        for (int i = 0; i < 4; i++) {
            // Drawing before the roll means even skipped tries advance the Random.
            int x = random.nextInt(50) - 25;
            int z = random.nextInt(50) - 25;

            if (random.nextInt(10) > 6) {
                Location commPos = center.clone().add(x, 0, z);
                generateCommunicationEvidence(commPos, random);
            }
        }
    }

    /**
     * Places a note block with a bar antenna at y 2 to 4, seven of ten per level, and a redstone
     * block beside it.
     */
    private void generateCommunicationEvidence(Location center, Random random) {
        Block commDevice = center.clone().add(0, 1, 0).getBlock();
        commDevice.setType(Material.NOTE_BLOCK);

        for (int y = 2; y <= 4; y++) {
            Block antennaBlock = center.clone().add(0, y, 0).getBlock();
            if (random.nextInt(10) > 2) {
                antennaBlock.setType(Material.IRON_BARS);
            }
        }

        Block powerBlock = center.clone().add(1, 1, 0).getBlock();
        powerBlock.setType(Material.REDSTONE_BLOCK);
    }

    /**
     * Adds packed supplies, route markers and abandoned gear, in that order.
     */
    private void addEvacuationEvidence(Location center, Random random) {
        addPackedSupplies(center, random);

        addEvacuationRouteMarkers(center, random);

        addAbandonedEvacuationEquipment(center, random);
    }

    /**
     * Six tries at x and z -15 to 14, each with four of ten draws, place a fixed supply chest into
     * air.
     */
    private void addPackedSupplies(Location center, Random random) {
        for (int i = 0; i < 6; i++) {
            int x = random.nextInt(30) - 15;
            int z = random.nextInt(30) - 15;

            if (random.nextInt(10) > 5) {
                Block suppliesBlock = center.clone().add(x, 1, z).getBlock();
                if (suppliesBlock.getType() == Material.AIR) {
                    suppliesBlock.setType(Material.CHEST);
                    Utils.fillChestRandomly(suppliesBlock, new ArrayList<>(Arrays.asList(
                            new ItemStack(Material.COOKED_BEEF, 8),
                            new ItemStack(Material.WATER_BUCKET, 2),
                            new ItemStack(Material.GOLDEN_APPLE, 1),
                            MoonUtils.getSpaceGlass(),
                            new ItemStack(Material.IRON_INGOT, 3)
                    )));
                }
            }
        }
    }

    /**
     * Puts torches at 10, 20 and 30 blocks along the four diagonals, height 2, five of ten each,
     * only into air.
     */
    private void addEvacuationRouteMarkers(Location center, Random random) {
        int[] routeAngles = {45, 135, 225, 315};

        for (int angle : routeAngles) {
            double radians = Math.toRadians(angle);

            for (int distance = 10; distance <= 30; distance += 10) {
                // Truncation toward zero gives 7, 14 and 21 at 45 degrees and -7, -14 and -21 at
                // 225 degrees.
                int x = (int) (Math.cos(radians) * distance);
                int z = (int) (Math.sin(radians) * distance);

                if (random.nextInt(10) > 4) {
                    Block markerBlock = center.clone().add(x, 2, z).getBlock();
                    if (markerBlock.getType() == Material.AIR) {
                        markerBlock.setType(Material.REDSTONE_TORCH);
                    }
                }
            }
        }
    }

    /**
     * Eight tries at x and z -20 to 19, each with three of ten draws, put a chest of one or two
     * gear items into air.
     */
    private void addAbandonedEvacuationEquipment(Location center, Random random) {
        for (int i = 0; i < 8; i++) {
            int x = random.nextInt(40) - 20;
            int z = random.nextInt(40) - 20;

            if (random.nextInt(10) > 6) {
                Block equipmentBlock = center.clone().add(x, 1, z).getBlock();
                if (equipmentBlock.getType() == Material.AIR) {
                    equipmentBlock.setType(Material.CHEST);

                    ArrayList<ItemStack> evacuationEquipment = new ArrayList<>();
                    evacuationEquipment.add(new ItemStack(Material.LEATHER_CHESTPLATE));
                    evacuationEquipment.add(new ItemStack(Material.IRON_HELMET));
                    evacuationEquipment.add(new ItemStack(Material.ENDER_PEARL, random.nextInt(3) + 1));
                    evacuationEquipment.add(new ItemStack(Material.COMPASS));
                    evacuationEquipment.add(new ItemStack(Material.SPYGLASS));
                    evacuationEquipment.add(new ItemStack(Material.FIREWORK_ROCKET, random.nextInt(5) + 1));

                    ArrayList<ItemStack> selectedItems = new ArrayList<>();
                    // The bound is redrawn each check: j 0 always passes and j 1 passes only when
                    // the draw gives 2, so one or two picks are made.
                    for (int j = 0; j < random.nextInt(2) + 1; j++) {
                        selectedItems.add(evacuationEquipment.get(random.nextInt(evacuationEquipment.size())));
                    }

                    Utils.fillChestRandomly(equipmentBlock, selectedItems);
                }
            }
        }
    }

    /**
     * Adds radiation warnings, instability marks and atmospheric monitors, in that order.
     */
    private void addEnvironmentalHazards(Location center, Random random) {
        addRadiationWarnings(center, random);

        addStructuralInstabilityIndicators(center, random);

        addAtmosphericHazardMarkers(center, random);
    }

    /**
     * Six tries at x and z -25 to 24; two of ten place a sign on a bar post and yellow glass
     * around it.
     */
    private void addRadiationWarnings(Location center, Random random) {
        for (int i = 0; i < 6; i++) {
            int x = random.nextInt(50) - 25;
            int z = random.nextInt(50) - 25;

            // Draws 8 and 9 pass, two of ten.
            if (random.nextInt(10) > 7) {
                Location warningPos = center.clone().add(x, 0, z);

                Block warningBlock = warningPos.clone().add(0, 1, 0).getBlock();
                warningBlock.setType(Material.OAK_SIGN);

                Block postBlock = warningPos.getBlock();
                postBlock.setType(Material.IRON_BARS);

                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (random.nextInt(10) < 3) {
                            Block contamBlock = warningPos.clone().add(dx, 0, dz).getBlock();
                            // Only surface material is stained; the post at the centre is not
                            // surface, so it stays.
                            if (contamBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                                contamBlock.setType(Material.YELLOW_STAINED_GLASS);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ten tries at x and z -30 to 29; three of ten turn surface into cobble and, on a coin flip,
     * add a bar above.
     */
    private void addStructuralInstabilityIndicators(Location center, Random random) {
        for (int i = 0; i < 10; i++) {
            int x = random.nextInt(60) - 30;
            int z = random.nextInt(60) - 30;

            if (random.nextInt(10) > 6) {
                Location instabilityPos = center.clone().add(x, 0, z);

                Block crackBlock = instabilityPos.getBlock();
                if (crackBlock.getType() == MoonUtils.getMoonSurfaceMaterial()) {
                    crackBlock.setType(Material.COBBLESTONE);
                }

                if (random.nextBoolean()) {
                    Block supportBlock = instabilityPos.clone().add(0, 1, 0).getBlock();
                    supportBlock.setType(Material.IRON_BARS);
                }
            }
        }
    }

    /**
     * Four tries at x and z -20 to 19; two of ten place an observer, a lamp two levels higher and
     * a target beside.
     */
    private void addAtmosphericHazardMarkers(Location center, Random random) {
        for (int i = 0; i < 4; i++) {
            int x = random.nextInt(40) - 20;
            int z = random.nextInt(40) - 20;

            if (random.nextInt(10) > 7) {
                Location monitorPos = center.clone().add(x, 0, z);

                Block monitorBlock = monitorPos.clone().add(0, 1, 0).getBlock();
                monitorBlock.setType(Material.OBSERVER);

                Block beaconBlock = monitorPos.clone().add(0, 3, 0).getBlock();
                beaconBlock.setType(Material.REDSTONE_LAMP);

                // The loop runs once, for y 2, so one target is placed per monitor.
                for (int y = 2; y < 3; y++) {
                    Block sensorBlock = monitorPos.clone().add(1, y, 0).getBlock();
                    sensorBlock.setType(Material.TARGET);
                }
            }
        }
    }

    /**
     * Builds the command centre treasure list from independent rolls; it can come back empty when
     * every roll fails.
     */
    private List<ItemStack> getMainTreasureLoot(Random random) {
        List<ItemStack> loot = new ArrayList<>();

        // Each line rolls through Utils.Possibilitat and sizes stacks with Utils.NombreEntre; the
        // random parameter is not used, so loot does not shift the layout's Random sequence.
        if (Utils.Possibilitat(60)) loot.add(new ItemStack(Material.DIAMOND, Utils.NombreEntre(2, 5)));
        if (Utils.Possibilitat(40)) loot.add(new ItemStack(Material.EMERALD, Utils.NombreEntre(1, 3)));
        if (Utils.Possibilitat(80)) loot.add(new ItemStack(Material.COPPER_INGOT, Utils.NombreEntre(8, 16)));
        if (Utils.Possibilitat(60)) loot.add(new ItemStack(Material.RAW_COPPER, Utils.NombreEntre(5, 12)));
        if (Utils.Possibilitat(30)) loot.add(new ItemStack(Material.IRON_INGOT, Utils.NombreEntre(6, 10)));

        if (Utils.Possibilitat(50)) {
            ItemStack energyCore = new ItemStack(Material.REDSTONE_BLOCK);
            loot.add(Utils.setItemNameAndLore(energyCore,
                    ChatColor.AQUA + "Portable Energy Core",
                    ChatColor.GRAY + "Emergency power source",
                    ChatColor.GRAY + "for escape vehicles"));
        }

        if (Utils.Possibilitat(40)) {
            ItemStack commDevice = new ItemStack(Material.RECOVERY_COMPASS);
            loot.add(Utils.setItemNameAndLore(commDevice,
                    ChatColor.YELLOW + "Long-Range Communicator",
                    ChatColor.GRAY + "For contacting Earth stations",
                    ChatColor.GRAY + "Found in command center"));
        }

        if (Utils.Possibilitat(15)) loot.add(SpecialItemsUtils.getRandomSpecialItem(3));
        if (Utils.Possibilitat(25)) loot.add(BowRecipeGenerator.getRandomBow(false));
        if (Utils.Possibilitat(70)) loot.add(new ItemStack(Material.GOLDEN_APPLE, Utils.NombreEntre(2, 4)));
        if (Utils.Possibilitat(50)) loot.add(new ItemStack(Material.EXPERIENCE_BOTTLE, Utils.NombreEntre(5, 10)));

        return loot;
    }

    /**
     * Adds extras for the given type, then two shared rolls; the list can be empty.
     */
    private List<ItemStack> getSecondaryLoot(StructureType structureType, Random random) {
        List<ItemStack> loot = new ArrayList<>();

        // COMMAND_CENTER and PARABOLIC_ANTENNA match no case and fall straight through to the
        // shared rolls.
        switch (structureType) {
            case BATTERY_COMPLEX:
                if (Utils.Possibilitat(60)) loot.add(new ItemStack(Material.COPPER_BLOCK, Utils.NombreEntre(2, 4)));
                if (Utils.Possibilitat(40)) loot.add(new ItemStack(Material.REDSTONE, Utils.NombreEntre(8, 15)));
                break;

            case PROCESSING_PLANT:
                if (Utils.Possibilitat(50)) loot.add(new ItemStack(Material.IRON_INGOT, Utils.NombreEntre(3, 6)));
                if (Utils.Possibilitat(30)) loot.add(new ItemStack(Material.COAL, Utils.NombreEntre(5, 10)));
                break;

            case LAUNCH_PLATFORM:
                if (Utils.Possibilitat(40)) loot.add(new ItemStack(Material.IRON_BLOCK, Utils.NombreEntre(1, 3)));
                if (Utils.Possibilitat(20)) loot.add(new ItemStack(Material.DIAMOND_PICKAXE));
                break;
        }

        if (Utils.Possibilitat(30)) loot.add(new ItemStack(Material.IRON_INGOT, Utils.NombreEntre(1, 3)));
        if (Utils.Possibilitat(20)) loot.add(new ItemStack(Material.COAL, Utils.NombreEntre(3, 6)));

        return loot;
    }

    /**
     * Returns one to four books: the protocol book every time and three more, each behind its own
     * Utils.Possibilitat roll.
     */
    private List<ItemStack> createStoryBooks(Random random) {
        List<ItemStack> books = new ArrayList<>();

        // Added first, so it is present whatever the later rolls give.
        books.add(createEvacuationProtocolBook());

        if (Utils.Possibilitat(80)) {
            books.add(createPersonalDiaryBook(random));
        }

        if (Utils.Possibilitat(60)) {
            books.add(createTechnicalManualBook());
        }

        if (Utils.Possibilitat(70)) {
            books.add(createFinalTransmissionBook());
        }

        return books;
    }

    /**
     * Builds a written book with coloured title and author, four fixed pages, then a display name
     * and four lore lines, one of them empty.
     */
    private ItemStack createEvacuationProtocolBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        meta.setTitle(ChatColor.RED + "Emergency Evacuation Protocol");
        meta.setAuthor(ChatColor.GRAY + "Commander Sarah Chen");

        String page1 = ChatColor.DARK_RED + "EMERGENCY PROTOCOL\n" +
                ChatColor.DARK_RED + "Classification: URGENT\n\n" +
                ChatColor.BLACK + "All personnel report to assigned stations immediately.\n\n" +
                ChatColor.DARK_BLUE + "Phase 1: Power Generation\n" +
                ChatColor.BLACK + "- Activate all battery units\n" +
                "- Redirect power from life support\n" +
                "- Target: 50,000 energy units minimum";

        String page2 = ChatColor.DARK_BLUE + "Phase 2: Communication\n" +
                ChatColor.BLACK + "- Align parabolic antenna to Earth\n" +
                "- Send distress beacon on all frequencies\n" +
                "- Coordinate: 34.0522°N, 118.2437°W\n\n" +
                ChatColor.DARK_BLUE + "Phase 3: Fuel Processing\n" +
                ChatColor.BLACK + "- Convert all available moon ore\n" +
                "- Priority: Liquid oxygen production\n" +
                "- Estimated yield: 2,400 liters";

        String page3 = ChatColor.DARK_BLUE + "Phase 4: Launch Preparation\n" +
                ChatColor.BLACK + "- Complete platform assembly\n" +
                "- Load essential personnel only\n" +
                "- Maximum capacity: 12 people\n\n" +
                ChatColor.DARK_RED + "WARNING:\n" +
                ChatColor.BLACK + "Earth communication lost for 47 days. Oxygen reserves critically low. This may be our only chance.";

        String page4 = ChatColor.DARK_BLUE + "Emergency Contacts:\n" +
                ChatColor.BLACK + "Houston Control: 144.525 MHz\n" +
                "ESA Backup: 145.800 MHz\n" +
                "Emergency Beacon: 406.025 MHz\n\n" +
                ChatColor.GOLD + "\"We came here as explorers.\n" +
                "We leave as survivors.\"\n\n" +
                ChatColor.GRAY + "- Commander Chen\n" +
                "Sol Date 2157.034";

        // All four pages are added in one addPage call, in reading order.
        meta.addPage(page1, page2, page3, page4);
        // getItemMeta returns a copy, so the meta must be written back before naming, or title and
        // pages are lost.
        book.setItemMeta(meta);

        // setItemNameAndLore returns the item used as the result, so its return value, not book,
        // is what reaches the chest.
        return Utils.setItemNameAndLore(book, ChatColor.RED + "Emergency Evacuation Protocol",
                ChatColor.GRAY + "Official command documentation",
                ChatColor.GRAY + "for lunar base evacuation",
                "",
                ChatColor.YELLOW + "Contains critical procedures");
    }

    /**
     * Builds a four-page diary whose author is drawn from the Random and repeated on the last page
     * and in the lore.
     */
    private ItemStack createPersonalDiaryBook(Random random) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        String[] names = {"Dr. Alex Morgan", "Engineer Li Wei", "Botanist Maria Santos", "Pilot Jake Rodriguez"};
        // This draw uses the passed Random, so including the diary changes later layout draws only
        // through this pick.
        String author = names[random.nextInt(names.length)];

        meta.setTitle(ChatColor.BLUE + "Personal Log - Day 847");
        meta.setAuthor(ChatColor.GRAY + author);

        String page1 = ChatColor.DARK_BLUE + "Personal Log Entry\n" +
                ChatColor.DARK_BLUE + "Sol Date 2157.032\n\n" +
                ChatColor.BLACK + "It's been three weeks since we lost contact with Earth. The communication array keeps showing the same empty static.\n\n" +
                "Commander Chen called another emergency meeting today. I can see the worry in everyone's eyes, though we try to stay positive.";

        String page2 = ChatColor.BLACK + "The battery complex is running at maximum capacity, but we're burning through power faster than anticipated. The processing plant is working overtime to convert moon ore into fuel.\n\n" +
                "Dr. Kim thinks we can make enough for a single launch attempt. " + ChatColor.DARK_RED + "Just one chance" + ChatColor.BLACK + " to get home.";

        String page3 = ChatColor.BLACK + "I keep thinking about Earth. The blue skies, the feeling of rain, the sound of birds singing. Here, there's only the endless gray landscape and the haunting silence.\n\n" +
                "The launch platform construction is behind schedule. Marcus injured his hand working on the gantry supports. We can't afford any more delays.";

        String page4 = ChatColor.BLACK + "If anyone finds this log, know that we never gave up hope. We built something incredible here - a testament to human ingenuity and determination.\n\n" +
                ChatColor.DARK_BLUE + "The stars may have brought us here,\n" +
                "but Earth calls us home.\n\n" +
                ChatColor.GRAY + "- " + author + "\n" +
                "Luna Base Alpha";

        meta.addPage(page1, page2, page3, page4);
        book.setItemMeta(meta);

        return Utils.setItemNameAndLore(book, ChatColor.BLUE + "Personal Diary - Day 847",
                ChatColor.GRAY + "Personal account of " + author,
                ChatColor.GRAY + "during the evacuation crisis",
                "",
                ChatColor.YELLOW + "Intimate perspective on events");
    }

    /**
     * Builds a four-page manual with an uncoloured title and coloured author, then a display name
     * and lore.
     */
    private ItemStack createTechnicalManualBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        meta.setTitle("Deep Space Communication Manual");
        meta.setAuthor(ChatColor.GRAY + "Dr. Elena Vasquez");

        String page1 = ChatColor.DARK_GREEN + "COMMUNICATION SYSTEMS\n" +
                ChatColor.DARK_GREEN + "Technical Manual v3.7\n\n" +
                ChatColor.BLACK + "The parabolic antenna array is our primary link to Earth-based stations. Proper alignment is critical for signal integrity.\n\n" +
                ChatColor.DARK_BLUE + "Antenna Specifications:\n" +
                ChatColor.BLACK + "- Diameter: 25 meters\n" +
                "- Frequency: 2.4-8.4 GHz\n" +
                "- Max Range: 384,400 km";

        String page2 = ChatColor.DARK_BLUE + "Alignment Procedure:\n" +
                ChatColor.BLACK + "1. Calculate Earth position using lunar ephemeris tables\n" +
                "2. Adjust azimuth motors to target coordinates\n" +
                "3. Fine-tune elevation using signal strength\n" +
                "4. Lock tracking motors once signal acquired\n\n" +
                ChatColor.DARK_RED + "Warning: " +
                ChatColor.BLACK + "Antenna requires 2,400W minimum power for Earth communication.";

        String page3 = ChatColor.DARK_BLUE + "Emergency Frequencies:\n" +
                ChatColor.BLACK + "- Primary: 144.525 MHz\n" +
                "- Backup: 145.800 MHz  \n" +
                "- Distress: 406.025 MHz\n\n" +
                ChatColor.DARK_BLUE + "Signal Boosting:\n" +
                ChatColor.BLACK + "In low-power situations, focus transmission in 15-minute bursts during optimal Earth-Moon alignment windows.";

        String page4 = ChatColor.DARK_BLUE + "Troubleshooting:\n" +
                ChatColor.BLACK + "- No signal: Check power connections\n" +
                "- Weak signal: Verify antenna alignment\n" +
                "- Static only: Atmospheric interference\n\n" +
                ChatColor.GOLD + "\"In the vastness of space,\n" +
                "communication is our lifeline.\"\n\n" +
                ChatColor.GRAY + "Remember: Earth is always listening.";

        meta.addPage(page1, page2, page3, page4);
        book.setItemMeta(meta);

        return Utils.setItemNameAndLore(book, ChatColor.GREEN + "Communication Systems Manual",
                ChatColor.GRAY + "Technical guide for operating",
                ChatColor.GRAY + "deep space communication array",
                "",
                ChatColor.YELLOW + "Contains operational procedures");
    }

    /**
     * Builds a four-page log with coloured title and author, then a display name and lore; it
     * follows the same meta-then-name order as the other books.
     */
    private ItemStack createFinalTransmissionBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();

        meta.setTitle(ChatColor.DARK_RED + "Final Transmission Log");
        meta.setAuthor(ChatColor.GRAY + "Auto-Generated");

        String page1 = ChatColor.DARK_RED + "TRANSMISSION LOG\n" +
                ChatColor.DARK_RED + "AUTOMATED RECORDING\n\n" +
                ChatColor.GRAY + "[2157.034 - 14:23:07]\n" +
                ChatColor.BLACK + "Houston Control, this is Luna Base Alpha. Emergency beacon active. Attempting evacuation protocol Zulu-Seven.\n\n" +
                ChatColor.GRAY + "[2157.034 - 14:23:45]\n" +
                ChatColor.BLACK + "Power at 78% and dropping. Launch window closing in 6 hours.";

        String page2 = ChatColor.GRAY + "[2157.034 - 15:41:22]\n" +
                ChatColor.BLACK + "Battery complex showing critical failures. Attempting manual override of power distribution systems.\n\n" +
                ChatColor.GRAY + "[2157.034 - 16:15:33]\n" +
                ChatColor.BLACK + "Processing plant offline. Fuel production at 67% of minimum requirements. Launch may not be possible.";

        String page3 = ChatColor.GRAY + "[2157.034 - 17:02:18]\n" +
                ChatColor.BLACK + "Antenna array damaged by debris storm. Signal strength at 12%. This may be our last transmission.\n\n" +
                ChatColor.GRAY + "[2157.034 - 17:45:09]\n" +
                ChatColor.BLACK + "To our families: we tried everything. The technology worked, but time ran out.";

        String page4 = ChatColor.GRAY + "[2157.034 - 18:12:44]\n" +
                ChatColor.BLACK + "If anyone finds this base, the research data is in the command center. Our discoveries about lunar resources could help future missions.\n\n" +
                ChatColor.GRAY + "[2157.034 - 18:30:15]\n" +
                ChatColor.DARK_RED + "POWER CRITICAL. SYSTEMS FAILING.\n" +
                ChatColor.DARK_RED + "END TRANSMISSION.\n\n" +
                ChatColor.GRAY + "[SIGNAL LOST]";

        meta.addPage(page1, page2, page3, page4);
        book.setItemMeta(meta);

        return Utils.setItemNameAndLore(book, ChatColor.DARK_RED + "Final Transmission Log",
                ChatColor.GRAY + "Automatic recording of last",
                ChatColor.GRAY + "communications with Earth",
                "",
                ChatColor.YELLOW + "Final moments documented");
    }
}
