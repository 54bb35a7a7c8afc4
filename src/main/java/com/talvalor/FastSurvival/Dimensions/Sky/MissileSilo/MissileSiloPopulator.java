/*
 * Places missile silo structures in a sky world through two separate paths. On the LimitedRegion
 * path, populate and submit pass the seed, world ID, chunk coordinates, reservation catalog, a
 * terrain sampler bound to the world, a region adapter and the global activation and slice queues
 * to MissileSiloMaterializer. On the chunk path, populate rolls a 1-in-250 spawn, picks a center
 * inside the chunk and checks its horizontal and vertical limits. It then calls generate, which
 * writes blocks straight into the World through build's nine fixed-order steps and registers the
 * silo one block above the center. Later steps overwrite cells set by earlier ones, so their order
 * decides the final blocks.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.Dimensions.Sky.SkyChunkGenerator;
import com.talvalor.FastSurvival.Generation.GeneratedActivationQueue;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.TargetChunkMaterializer;
import com.talvalor.FastSurvival.Utils.GenerationBounds;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class MissileSiloPopulator extends BlockPopulator {

    /**
     * Shared by populate and submit and handed unchanged to the materializer on every call.
     */
    private final GenerationReservations.Catalog reservations;
    private final TerrainSampler terrainSampler;

    /**
     * The chunk path continues only when random.nextInt(250) returns 0, roughly one chunk in 250.
     */
    private static final int SPAWN_CHANCE = 250;
    /**
     * The center's local chunk coordinate is drawn from 4 to 11 inclusive, which is 8 possible
     * values per axis.
     */
    static final int MIN_CENTER_LOCAL = 4;
    static final int MAX_CENTER_LOCAL = 11;
    /**
     * Horizontal reach from the center, matching the radii 12 and 16 that build passes to
     * clearArea.
     */
    static final int MAX_RELATIVE_X = 12;
    static final int MAX_RELATIVE_Z = 16;
    /**
     * Vertical reach from the center: the foundation chamber goes down to -10, and clearArea and
     * the platform top reach +8. For a center at y = 60 the column 50..68 must fit the world.
     */
    static final int LOWEST_RELATIVE_Y = -10;
    static final int HIGHEST_RELATIVE_Y = 8;
    /**
     * Local-coordinate window that allows one chunk on each side. A center at local 4 reaches 4 -
     * 16 = -12 on Z, and one at 11 reaches 11 + 16 = 27, both inside -16..31.
     */
    private static final int GENERATION_BUFFER_MIN_LOCAL = -16;
    private static final int GENERATION_BUFFER_MAX_LOCAL = 31;

    /**
     * Catalog holds only this structure's reservation source plus an empty second list, and
     * terrain is sampled exactly.
     */
    public MissileSiloPopulator() {
        this(new GenerationReservations.Catalog(List.of(reservationSource()), List.of()));
    }

    public MissileSiloPopulator(GenerationReservations.Catalog reservations) {
        this(reservations, exactTerrain());
    }

    /**
     * Both arguments are required; a null throws NullPointerException here, not later during
     * generation.
     */
    public MissileSiloPopulator(GenerationReservations.Catalog reservations, TerrainSampler terrainSampler) {
        this.reservations = Objects.requireNonNull(reservations);
        this.terrainSampler = Objects.requireNonNull(terrainSampler);
    }

    /**
     * One generator instance is built up front, and each call reads the seed and height limits
     * from the world it receives, so a single sampler serves any world.
     */
    private static TerrainSampler exactTerrain() {
        SkyChunkGenerator generator = new SkyChunkGenerator();
        return (world, x, z) -> generator.sampleTerrainColumn(world.getSeed(), x, z, world.getMinHeight(), world.getMaxHeight());
    }

    /**
     * Lets callers that build their own Catalog include silo reservations.
     */
    public static GenerationReservations.Source reservationSource() {
        return MissileSiloMaterializer.reservationSource();
    }

    /**
     * The supplied Random is ignored; placement is derived by the materializer from the seed,
     * world UID and chunk coordinates.
     */
    @Override
    public void populate(@NotNull WorldInfo world, @NotNull Random ignored,
                         int chunkX, int chunkZ, @NotNull LimitedRegion region) {
        MissileSiloMaterializer.populate(
                world.getSeed(),
                world.getUID(),
                world.getMinHeight(),
                world.getMaxHeight(),
                chunkX,
                chunkZ,
                reservations,
                (x, z) -> terrainSampler.sample(world, x, z),
                region(region),
                GeneratedActivationQueue::submit,
                GeneratedChunkSliceQueue::submit);
    }

    /**
     * Places a given candidate and returns the materializer's result. The argument order differs
     * from populate: chunk coordinates come before the height limits.
     */
    public boolean submit(WorldInfo world, int chunkX, int chunkZ, LimitedRegion region,
                          MissileSiloPlan.Candidate candidate) {
        return MissileSiloMaterializer.submit(
                candidate,
                world.getSeed(),
                world.getUID(),
                chunkX,
                chunkZ,
                world.getMinHeight(),
                world.getMaxHeight(),
                reservations,
                (x, z) -> terrainSampler.sample(world, x, z),
                region(region),
                GeneratedActivationQueue::submit,
                GeneratedChunkSliceQueue::submit);
    }

    /**
     * Exposes only two things from the LimitedRegion: whether a block is inside it, and that
     * block's state string. The same world block coordinates go straight through.
     */
    private static TargetChunkMaterializer.Region region(LimitedRegion region) {
        return new TargetChunkMaterializer.Region() {
            @Override
            public boolean contains(int x, int y, int z) {
                return region.isInRegion(x, y, z);
            }

            @Override
            public String blockData(int x, int y, int z) {
                // getAsString includes block properties, so two blocks of one material but
                // different states give different strings.
                return region.getBlockData(x, y, z).getAsString();
            }
        };
    }

    /**
     * Chunk-time path, which builds with World and Block calls rather than through the
     * LimitedRegion.
     */
    @Override
    public void populate(@NotNull World world, @NotNull Random random, @NotNull Chunk source) {
        // nextInt(250) yields 0..249, and only 0 lets the silo spawn.
        if (random.nextInt(SPAWN_CHANCE) != 0) {
            return;
        }

        // The draw order is spawn roll, then X, then Z, with generateDetails later taking two more
        // values from the same Random. Reordering these changes every silo produced for a given
        // seed.
        int centerLocalX = random.nextInt(MAX_CENTER_LOCAL - MIN_CENTER_LOCAL + 1) + MIN_CENTER_LOCAL;
        int centerLocalZ = random.nextInt(MAX_CENTER_LOCAL - MIN_CENTER_LOCAL + 1) + MIN_CENTER_LOCAL;
        // With centers limited to 4..11, this check passes for all drawn values.
        if (!isHorizontalEnvelopeInsideGenerationBuffer(centerLocalX, centerLocalZ)) {
            throw new IllegalStateException("Missile silo bounds exceed Paper's generation buffer");
        }
        // Converts local to world block coordinates; for example chunk -2 with local 5 gives -32 +
        // 5 = -27.
        int x = source.getX() * 16 + centerLocalX;
        int z = source.getZ() * 16 + centerLocalZ;

        // Encontrar altura do terreno
        int y = world.getHighestBlockYAt(x, z);

        // Verificar se está em montanha (altura entre 50-80)
        if (y < 50 || y > 80)
            return;

        // Skips placement when the structure's full height, y - 10 through y + 8, would leave the
        // world's height limits. For y = 50 that is 40..58.
        if (!GenerationBounds.containsInclusiveVerticalRange(
                world.getMinHeight(), world.getMaxHeight(), y + LOWEST_RELATIVE_Y, y + HIGHEST_RELATIVE_Y)) {
            return;
        }

        Location center = new Location(world, x, y, z);
        generate(center, random);

    }

    /**
     * Returns without building when the location has no world. Blocks are placed first, and the
     * silo is then registered at center + 1, the cell where the launch tube's floor is.
     */
    public void generate(Location center, Random random) {
        World world = center.getWorld();
        if (world == null) return;

        build(center, random);

        MissileSiloUtils.createSilo(center.clone().add(0, 1, 0));
    }

    /** The silo's blocks, steps 1 to 9; MissileSiloPlan records them into its blueprint. */
    void build(Location center, Random random) {
        // Every step offsets from this Y; nothing below it is cleared, so the underground chamber
        // is built by generateFoundation alone.
        int baseY = center.getBlockY();

        // 1. Limpar área
        clearArea(center, 12, 8, 16);

        // 2. Gerar base subterrânea
        generateFoundation(center, baseY);

        // 3. Gerar tubo de lançamento
        generateLaunchTube(center, baseY);

        // 4. Gerar sala de controle
        generateControlRoom(center, baseY);

        // 5. Gerar tanques de combustível
        generateFuelTanks(center, baseY);

        // 6. Gerar plataforma de lançamento
        generateLaunchPlatform(center, baseY);

        // 7. Gerar caminhos e passarelas
        generateWalkways(center, baseY);

        // 8. Gerar detalhes e decorações
        generateDetails(center, baseY, random);

        // 9. Gerar botão de rampagem
        generateRampageButton(center, baseY);
    }

    /**
     * Uses a fresh unseeded Random, so the optional barrels differ between calls.
     */
    public void generate(Location center) {
        generate(center, new Random());
    }

    static boolean isHorizontalEnvelopeInsideGenerationBuffer(int centerLocalX, int centerLocalZ) {
        return GenerationBounds.containsHorizontalEnvelope(
                centerLocalX,
                centerLocalZ,
                MAX_RELATIVE_X,
                MAX_RELATIVE_Z,
                GENERATION_BUFFER_MIN_LOCAL,
                GENERATION_BUFFER_MAX_LOCAL);
    }

    /**
     * Clears the box from cy to cy + height inclusive and ±radius on each horizontal axis. With
     * 12, 8 and 16 that is 25 × 9 × 33 = 7425 cells.
     */
    private void clearArea(Location center, int radiusX, int height, int radiusZ) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();

        for (int x = -radiusX; x <= radiusX; x++) {
            for (int z = -radiusZ; z <= radiusZ; z++) {
                for (int y = 0; y <= height; y++) {
                    Block block = world.getBlockAt(cx + x, cy + y, cz + z);
                    // Cells that are already air of any kind are skipped, so only non-air blocks
                    // get a setType call.
                    if (!block.getType().isAir()) {
                        block.setType(Material.AIR);
                    }
                }
            }
        }
    }

    private void generateFoundation(Location center, int baseY) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Plataforma na superfície
        for (int x = -10; x <= 10; x++) {
            // The platform runs from z -6 to 10, offset toward the south side where the access
            // stairs go.
            for (int z = -6; z <= 10; z++) {
                Block block = world.getBlockAt(cx + x, baseY, cz + z);

                // Bordas
                if (Math.abs(x) == 10 || z == -6 || z == 10) {
                    block.setType(Material.CHISELED_QUARTZ_BLOCK);
                } else {
                    // Superfície com padrão
                    if ((x + z) % 3 == 0) {
                        // Java's % keeps the sign, but a zero remainder still matches; for example
                        // x = -4, z = 1 gives -3 % 3 = 0, which places deepslate.
                        block.setType(Material.POLISHED_DEEPSLATE);
                    } else {
                        block.setType(Material.QUARTZ_BLOCK);
                    }
                }
            }
        }

        // Câmara subterrânea (abaixo da superfície)
        for (int y = -1; y >= -10; y--) {
            // Builds a 7×7 shaft from baseY - 1 down to baseY - 10. Its ring is the wall (bedrock
            // on the last layer), and the 5×5 inside is air except for a crying obsidian floor.
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    Block block = world.getBlockAt(cx + x, baseY + y, cz + z);

                    // Paredes e fundo
                    if (Math.abs(x) == 3 || Math.abs(z) == 3) {
                        if (y == -10) {
                            block.setType(Material.BEDROCK);
                        } else {
                            block.setType(Material.DEEPSLATE_BRICKS);
                        }
                    }
                    // Interior aberto (exceto fim do poço, que permanece sólido).
                    else if (Math.abs(x) <= 2 && Math.abs(z) <= 2) {
                        if (y == -10) {
                            block.setType(Material.CRYING_OBSIDIAN);
                        } else {
                            block.setType(Material.AIR);
                        }
                    }
                }
            }
        }
    }

    private void generateLaunchTube(Location center, int baseY) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Tubo principal (circular)
        for (int y = 1; y <= 6; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    Block block = world.getBlockAt(cx + x, baseY + y, cz + z);

                    // Paredes em forma circular
                    double dist = Math.sqrt(x * x + z * z);
                    // For the 5×5 cells: (2,0) at 2.0 and (2,1) at 2.24 become wall, (2,2) at 2.83
                    // is left as it was, and (0,0), (1,0) and (1,1) at up to 1.41 form a 3×3
                    // hollow.
                    if (dist <= 2.5 && dist > 1.5) {
                        // Padrão de listras
                        if (y == 6) {
                            block.setType(Material.IRON_BLOCK);
                        } else if (y % 2 == 0) {
                            block.setType(Material.POLISHED_BLACKSTONE);
                        } else {
                            block.setType(Material.DEEPSLATE_TILES);
                        }
                    }
                    // Interior oco
                    else if (dist <= 1.5) {
                        // The tube floor at baseY + 1 is a redstone block, the same cell passed to
                        // createSilo.
                        if (y == 1) {
                            block.setType(Material.REDSTONE_BLOCK);
                        } else {
                            block.setType(Material.AIR);
                        }
                    }
                }
            }
        }

        // Anéis de reforço
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                double dist = Math.sqrt(x * x + z * z);
                // On the top layer, this adds cells such as (2,2) at 2.83 and (3,1) at 3.16 around
                // the tube wall.
                if (dist <= 3.5 && dist > 2.5) {
                    Block block = world.getBlockAt(cx + x, baseY + 6, cz + z);
                    block.setType(Material.IRON_BLOCK);
                }
            }
        }

        // Base do tubo
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                double dist = Math.sqrt(x * x + z * z);
                // Only the eight cells (±3,±2) and (±2,±3) at about 3.61 fall in this band. For
                // example (3,2) sums to 5, which is odd, so it gets black concrete.
                if (dist <= 3.8 && dist > 3.2) {
                    Block block = world.getBlockAt(cx + x, baseY, cz + z);
                    if ((x + z) % 2 == 0) {
                        block.setType(Material.YELLOW_CONCRETE);
                    } else {
                        block.setType(Material.BLACK_CONCRETE);
                    }
                }
            }
        }
    }

    private void generateControlRoom(Location center, int baseY) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Sala de controle (lado leste do tubo)
        int roomX = cx + 6;
        int roomZ = cz;

        // Estrutura principal
        for (int x = 0; x < 6; x++) {
            for (int z = -3; z <= 3; z++) {
                Block floor = world.getBlockAt(roomX + x, baseY, roomZ + z);

                // Paredes
                if (x == 0 || x == 5 || Math.abs(z) == 3) {
                    floor.setType(Material.POLISHED_DEEPSLATE);
                } else {
                    floor.setType(Material.DARK_PRISMARINE);
                }
            }
        }

        // Paredes da sala
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x < 6; x++) {
                for (int z = -3; z <= 3; z++) {
                    boolean isWall = x == 0 || x == 5 || Math.abs(z) == 3;
                    // Corners are checked first, so they become pillars on every layer, including
                    // the top one.
                    boolean isCorner = (x == 0 || x == 5) && Math.abs(z) == 3;
                    Block block = world.getBlockAt(roomX + x, baseY + y, roomZ + z);

                    if (isCorner) {
                        block.setType(Material.QUARTZ_PILLAR);
                    } else if (isWall) {
                        if (y == 4) {
                            block.setType(Material.CHISELED_QUARTZ_BLOCK);
                        } else if (y == 2 && x == 0 && Math.abs(z) <= 1) {
                            // Janela de vidro
                            block.setType(Material.CYAN_STAINED_GLASS);
                        } else {
                            block.setType(Material.QUARTZ_BRICKS);
                        }
                    } else {
                        block.setType(Material.AIR);
                    }
                }
            }
        }

        // Teto
        for (int x = 1; x < 5; x++) {
            for (int z = -2; z <= 2; z++) {
                Block ceiling = world.getBlockAt(roomX + x, baseY + 5, roomZ + z);
                ceiling.setType(Material.SMOOTH_QUARTZ);
            }
        }

        // Mesas de computador
        world.getBlockAt(roomX + 4, baseY + 1, roomZ - 2).setType(Material.SMITHING_TABLE);
        world.getBlockAt(roomX + 4, baseY + 1, roomZ - 1).setType(Material.CARTOGRAPHY_TABLE);
        world.getBlockAt(roomX + 4, baseY + 1, roomZ).setType(Material.FLETCHING_TABLE);
        world.getBlockAt(roomX + 4, baseY + 1, roomZ + 1).setType(Material.SMITHING_TABLE);
        world.getBlockAt(roomX + 4, baseY + 1, roomZ + 2).setType(Material.CARTOGRAPHY_TABLE);

        // Painel de controle principal
        for (int z = -2; z <= 2; z++) {
            // Buttons sit one layer above the tables and face west, toward the tube.
            Block button = world.getBlockAt(roomX + 4, baseY + 2, roomZ + z);
            button.setType(Material.STONE_BUTTON);
            Directional dir = (Directional) button.getBlockData();
            dir.setFacing(BlockFace.WEST);
            button.setBlockData(dir);
        }

        // Luzes de emergência
        world.getBlockAt(roomX + 2, baseY + 4, roomZ - 1).setType(Material.REDSTONE_LAMP);
        world.getBlockAt(roomX + 2, baseY + 4, roomZ + 1).setType(Material.REDSTONE_LAMP);
        // These redstone blocks replace two ceiling cells directly above the lamps and power them.
        world.getBlockAt(roomX + 2, baseY + 5, roomZ - 1).setType(Material.REDSTONE_BLOCK);
        world.getBlockAt(roomX + 2, baseY + 5, roomZ + 1).setType(Material.REDSTONE_BLOCK);

        // Porta
        world.getBlockAt(roomX + 2, baseY, roomZ - 3).setType(Material.POLISHED_DEEPSLATE);
        Block doorBottom = world.getBlockAt(roomX + 2, baseY + 1, roomZ - 3);
        Block doorTop = world.getBlockAt(roomX + 2, baseY + 2, roomZ - 3);
        Door bottomData = (Door) Material.IRON_DOOR.createBlockData();
        Door topData = (Door) Material.IRON_DOOR.createBlockData();
        bottomData.setHalf(Bisected.Half.BOTTOM);
        bottomData.setFacing(BlockFace.SOUTH);
        topData.setHalf(Bisected.Half.TOP);
        topData.setFacing(BlockFace.SOUTH);
        doorBottom.setBlockData(bottomData);
        doorTop.setBlockData(topData);
    }

    private void generateFuelTanks(Location center, int baseY) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Dois tanques de combustível (oeste do tubo)
        int[][] tankPositions = {{-6, 4}, {-6, -4}};

        for (int[] pos : tankPositions) {
            int tankX = cx + pos[0];
            int tankZ = cz + pos[1];

            // Base do tanque
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    Block base = world.getBlockAt(tankX + x, baseY, tankZ + z);
                    base.setType(Material.IRON_BLOCK);
                }
            }

            // Estrutura cilíndrica
            for (int y = 1; y <= 5; y++) {
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        double dist = Math.sqrt(x * x + z * z);
                        Block block = world.getBlockAt(tankX + x, baseY + y, tankZ + z);

                        // The largest distance in a 3×3 is (1,1) at 1.41, so every cell passes and
                        // each tank is a full 3×3 column.
                        if (dist <= 1.5) {
                            if (y == 5) { // Topo
                                block.setType(Material.IRON_BLOCK);
                            } else if (y == 1 || y == 4) { // Anéis
                                block.setType(Material.COPPER_BLOCK);
                            } else {
                                block.setType(Material.ORANGE_TERRACOTTA);
                            }
                        }
                    }
                }
            }

            // Pararaios
            world.getBlockAt(tankX, baseY + 6, tankZ).setType(Material.LIGHTNING_ROD);

            // Tubulações
            world.getBlockAt(tankX, baseY + 1, tankZ).setType(Material.CAULDRON); // Válvula

            // Tubo de conexão para o foguete
            for (int x = pos[0] + 2; x <= -4; x++) {
                Block pipe = world.getBlockAt(cx + x, baseY + 2, tankZ);
                pipe.setType(Material.IRON_BARS);
            }
        }
    }

    private void generateLaunchPlatform(Location center, int baseY) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Portas hidráulicas
        for (int angle = 0; angle < 4; angle++) {
            double rad = angle * Math.PI / 2;
            // Rounding removes floating-point residue such as cos(π/2) × 4 ≈ 2.4e-16, so the four
            // angles give the offsets (4,0), (0,4), (-4,0) and (0,-4).
            int dx = (int) Math.round(Math.cos(rad) * 4);
            int dz = (int) Math.round(Math.sin(rad) * 4);

            Block door1 = world.getBlockAt(cx + dx, baseY + 7, cz + dz);
            Block door2 = world.getBlockAt(cx + dx, baseY + 8, cz + dz);

            door1.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            door2.setType(Material.IRON_TRAPDOOR);
        }

        // Plataforma de serviço
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                double dist = Math.sqrt(x * x + z * z);
                // The ring includes cells such as (4,0) at 4.0, (4,2) at 4.47 and (3,2) at 3.61,
                // but not the corners (4,4) at 5.66.
                if (dist >= 3.5 && dist <= 4.5) {
                    Block railing = world.getBlockAt(cx + x, baseY + 7, cz + z);
                    railing.setType(Material.IRON_BARS);
                }
            }
        }

        // Postes de luz
        int[][] corners = {{4, 4}, {4, -4}, {-4, 4}, {-4, -4}};
        for (int[] corner : corners) {
            for (int y = 1; y <= 7; y++) {
                Block post = world.getBlockAt(cx + corner[0], baseY + y, cz + corner[1]);
                post.setType(Material.QUARTZ_PILLAR);
            }
            world.getBlockAt(cx + corner[0], baseY + 8, cz + corner[1]).setType(Material.SEA_LANTERN);
        }
    }

    private void generateWalkways(Location center, int baseY) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Passarela de manutenção
        for (int x = 4; x <= 5; x++) {
            for (int z = -1; z <= 1; z++) {
                Block walk = world.getBlockAt(cx + x, baseY, cz + z);
                walk.setType(Material.SMOOTH_STONE_SLAB);
                // The block data is read back after setType so that only the slab half changes;
                // this turns the surface cells into top slabs.
                Slab slab = (Slab) walk.getBlockData();
                slab.setType(Slab.Type.TOP);
                walk.setBlockData(slab);
            }
        }

        // Escadas de acesso
        for (int y = 1; y <= 6; y++) {
            // The stairs climb one block south for each block up, from cz + 6 at y + 1 to cz + 11
            // at y + 6. Railings sit one block higher on both sides.
            int stairZ = cz + 5 + y;
            Block stair = world.getBlockAt(cx, baseY + y, stairZ);
            stair.setType(Material.QUARTZ_STAIRS);
            Stairs stairs = (Stairs) stair.getBlockData();
            stairs.setFacing(BlockFace.SOUTH);
            stair.setBlockData(stairs);

            // Corrimão
            world.getBlockAt(cx - 1, baseY + y + 1, stairZ).setType(Material.IRON_BARS);
            world.getBlockAt(cx + 1, baseY + y + 1, stairZ).setType(Material.IRON_BARS);
        }
    }

    private void generateDetails(Location center, int baseY, Random random) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Antenas e pararaios no topo
        world.getBlockAt(cx + 8, baseY + 6, cz).setType(Material.LIGHTNING_ROD);
        world.getBlockAt(cx + 8, baseY + 7, cz).setType(Material.LIGHTNING_ROD);
        world.getBlockAt(cx + 8, baseY + 8, cz).setType(Material.END_ROD);

        // Luzes de advertência
        int[][] warningPositions = {{-8, 0}, {8, 0}, {0, 8}, {0, -5}};
        // Each lamp has a redstone block under it in the surface layer that powers it. At (8,0)
        // that block replaces the control room floor.
        for (int[] pos : warningPositions) {
            Block light = world.getBlockAt(cx + pos[0], baseY + 1, cz + pos[1]);
            light.setType(Material.REDSTONE_LAMP);
            world.getBlockAt(cx + pos[0], baseY, cz + pos[1]).setType(Material.REDSTONE_BLOCK);
        }

        // Placed at the shaft center, inside the open interior between its floor and top.
        world.getBlockAt(cx, baseY - 8, cz).setType(Material.SHROOMLIGHT); // Luz subterrânea

        // Lanternas subterrâneas
        world.getBlockAt(cx - 1, baseY - 5, cz).setType(Material.SOUL_LANTERN);
        world.getBlockAt(cx + 1, baseY - 5, cz).setType(Material.SOUL_LANTERN);

        // Barris
        if (random.nextInt(2) == 0) {
            world.getBlockAt(cx - 7, baseY + 1, cz + 7).setType(Material.BARREL);
        }
        if (random.nextInt(2) == 0) {
            world.getBlockAt(cx - 8, baseY + 1, cz + 6).setType(Material.BARREL); // Outro barril
        }

        // TNT no tubo
        world.getBlockAt(cx, baseY + 3, cz).setType(Material.TNT);
        world.getBlockAt(cx, baseY + 4, cz).setType(Material.TNT);
        world.getBlockAt(cx, baseY + 5, cz).setType(Material.POINTED_DRIPSTONE); // Decoração adicional
    }

    private void generateRampageButton(Location center, int baseY) {
        World world = center.getWorld();
        int cx = center.getBlockX();
        int cz = center.getBlockZ();

        // Local do botão de rampagem (leste do tubo)
        int buttonX = cx + 5;
        int buttonZ = cz;

        // Base do botão
        world.getBlockAt(buttonX, baseY + 1, buttonZ).setType(Material.POLISHED_BLACKSTONE);
        world.getBlockAt(buttonX, baseY + 2, buttonZ).setType(Material.RED_CONCRETE);

        // Botão vermelho
        Block button = world.getBlockAt(buttonX + 1, baseY + 2, buttonZ);
        button.setType(Material.CRIMSON_BUTTON);
        Directional dir = (Directional) button.getBlockData();
        dir.setFacing(BlockFace.EAST);
        button.setBlockData(dir);
    }
    /**
     * Returns the terrain column at world block X and Z. The default from exactTerrain can be
     * swapped through the three-argument constructor.
     */
    @FunctionalInterface
    public interface TerrainSampler {
        SkyChunkGenerator.TerrainColumn sample(WorldInfo world, int x, int z);
    }
}
