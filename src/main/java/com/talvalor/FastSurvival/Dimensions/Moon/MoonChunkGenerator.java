/*
 * Generates the Moon dimension's blocks and answers column queries for other features. height,
 * craters and natural combine simplex noise with Voronoi crater and acid-lake layers into a solid
 * top and an acid top for each column. generateNoise fills each column from bedrock up to those
 * tops, then writes the InfrastructureGrid's blocks over them. sampleTerrainColumn and
 * infrastructureReservations read the same data through static LRU caches keyed by seed and chunk;
 * every instance shares these caches, and each map is locked on itself. The grid is built from
 * natural columns only, so sampling never depends on the grid it feeds.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;
import com.talvalor.FastSurvival.Utils.Noise.InfiniteVoronoiNoise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.Vector;
import org.bukkit.util.noise.SimplexNoiseGenerator;

/**
 * The Moon's terrain: a bedrock floor, stone with ores over tuff, coloured terracotta low in
 * badlands columns, three blocks of white concrete powder on top, craters and acid lakes (lime and
 * green stained glass) from the Voronoi layers, and the energy grid. Everything derives from the
 * seed and coordinates, so columns can be sampled from any thread without a world.
 */
public final class MoonChunkGenerator extends ChunkGenerator {
    /** The column as generated: the first air y above it and what reserves it. */
    public record TerrainColumn(int firstAirY, boolean infrastructureReserved, boolean acidReserved) {
    }

    /**
     * The seed's Voronoi noises, one per layer, in the order MoonVoronoiLayoutFactory gives the
     * layers.
     */
    public record VoronoiLayout(List<InfiniteVoronoiNoise> allIvns) {
    }

    /** What the Voronoi point of a layer makes: nothing, a crater or an acid lake, with its size. */
    public static final class CraterInfo {
        public enum CraterKind { CRATER, ACID_LAKE }

        public final boolean generated;
        public final CraterKind craterKind;
        public final int r;
        public final boolean isXL;
        public final double boilAmount;

        private CraterInfo(boolean generated, CraterKind craterKind, int r, boolean isXL, double boilAmount) {
            this.generated = generated;
            this.craterKind = craterKind;
            this.r = r;
            this.isXL = isXL;
            this.boilAmount = boilAmount;
        }

        /** Drawn from the point's id alone: an XL layer makes large ones often, small layers rarely. */
        public static CraterInfo fromId(long id, Vector position, InfiniteVoronoiNoise layer) {
            boolean xl = layer.isXL();
            // The id's low byte decides whether anything is made: below 115 of 256 (about 45
            // percent) on an XL layer, below 5 (about 2 percent) otherwise.
            boolean generated = (id & 0xFF) < (xl ? 115 : 5);
            // The next byte picks an acid lake when it is below 90 of 256, about 35 percent, and a
            // crater otherwise.
            CraterKind kind = ((id >>> 8) & 0xFF) < 90 ? CraterKind.ACID_LAKE : CraterKind.CRATER;
            // XL radii run from 20 to 44 and small ones from 4 to 9, taken from bits 16 to 31.
            int r = (int) (xl ? 20 + ((id >>> 16) & 0xFFFF) % 25 : 4 + ((id >>> 16) & 0xFFFF) % 6);
            // boilAmount spans 0 to 1, taken from bits 32 to 47.
            return new CraterInfo(generated, kind, r, xl, ((id >>> 32) & 0xFFFF) / 65535.0);
        }
    }

    /**
     * centerHeight is the height at the centre before any crater, the reference for both the
     * crater depth and the acid level.
     */
    private record Crater(int x, int z, int r, boolean acid, int centerHeight) {
    }

    /**
     * ACID_DEPTH is how far a lake's floor lies below its level at the centre; POWDER is the
     * number of powder layers on top.
     */
    private static final int ACID_DEPTH = 12, POWDER = 3;
    /** Grid tops of a column the grid does not touch, and of one where it only clears air. */
    private static final int NO_GRID = Integer.MIN_VALUE, AIR_ONLY = Integer.MIN_VALUE + 1;
    private static final long ORE_SALT = 0x6A09E667F3BCC908L, RESERVATION_SALT = 0x3C6EF372FE94F82BL;
    private static final Material[] BANDS = {Material.ORANGE_TERRACOTTA, Material.YELLOW_TERRACOTTA,
            Material.RED_TERRACOTTA, Material.BROWN_TERRACOTTA, Material.LIGHT_GRAY_TERRACOTTA, Material.WHITE_TERRACOTTA};
    /**
     * These maps are static, so every instance shares them, including the sampler built in grid;
     * the capacities count entries.
     */
    private static final Map<Long, SimplexNoiseGenerator[]> NOISE = lru(16);
    private static final Map<Long, VoronoiLayout> LAYOUTS = lru(16);
    private static final Map<Long, InfrastructureGrid> GRIDS = lru(16);
    private static final Map<List<Long>, List<Crater>> CRATERS = lru(4096);
    private static final Map<List<Long>, int[]> GRID_TOPS = lru(4096);

    /**
     * Access order makes each get move its entry to the newest end, and removeEldestEntry drops
     * the least recently used entry once the size passes capacity.
     */
    private static <K, V> Map<K, V> lru(int capacity) {
        return new LinkedHashMap<>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { return size() > capacity; }
        };
    }

    /**
     * Reads and writes both lock the map, because even get reorders an access-ordered
     * LinkedHashMap. The factory runs outside the lock so it can call other caches; two threads
     * may both build a missing value, and the later put replaces the earlier one built from the
     * same key.
     */
    private static <K, V> V cached(Map<K, V> cache, K key, Function<K, V> factory) {
        synchronized (cache) {
            V value = cache.get(key);
            if (value != null) return value;
        }
        V value = factory.apply(key);
        synchronized (cache) {
            cache.put(key, value);
        }
        return value;
    }

    /** One Voronoi noise per layer of the seed's layout. */
    public static VoronoiLayout createVoronoiLayout(long seed) {
        return cached(LAYOUTS, seed, s -> new VoronoiLayout(MoonVoronoiLayoutFactory.fromWorldSeed(s).layers().stream()
                .map(layer -> new InfiniteVoronoiNoise(layer.seed(), layer.chunksInSuperChunk(), layer.xl())).toList()));
    }

    private static int height(long seed, int x, int z) {
        SimplexNoiseGenerator[] noise = cached(NOISE, seed, s -> new SimplexNoiseGenerator[]{
                new SimplexNoiseGenerator(s), new SimplexNoiseGenerator(s ^ 0x5DEECE66DL)});
        // A broad noise over 300 blocks weighted 1.6 plus a detail noise over 60 blocks weighted
        // 0.4, added to 64. For example, values 0.5 and -0.5 give 0.8 - 0.2 = 0.6, which rounds to
        // a height of 65.
        return 64 + (int) Math.round(1.6 * noise[0].noise(x / 300.0, z / 300.0) + 0.4 * noise[1].noise(x / 60.0, z / 60.0));
    }

    /** The craters and lakes of every layer whose circle reaches the chunk. */
    private static List<Crater> craters(long seed, int chunkX, int chunkZ) {
        return cached(CRATERS, List.of(seed, (long) chunkX, (long) chunkZ), key -> {
            List<Crater> found = new ArrayList<>();
            for (InfiniteVoronoiNoise layer : createVoronoiLayout(seed).allIvns()) {
                Vector superChunk = layer.getSuperChunkFromChunk(chunkX, chunkZ);
                // Radius 1 takes the points of this super-chunk and its neighbours, so a crater
                // centred next door is still found.
                for (InfiniteVoronoiNoise.VoronoiPoint point : layer.getNeighbourPointsWithId(superChunk.getBlockX(),
                        superChunk.getBlockZ(), 1)) {
                    CraterInfo info = CraterInfo.fromId(point.id, point.vector, layer);
                    int x = point.vector.getBlockX(), z = point.vector.getBlockZ();
                    // Clamping the centre into the chunk's 16 by 16 block area gives the chunk's
                    // nearest block; for chunk 0 and a centre at (20, 5) that is (15, 5).
                    int nearX = Math.max(chunkX * 16, Math.min(chunkX * 16 + 15, x)), nearZ = Math.max(chunkZ * 16, Math.min(chunkZ * 16 + 15, z));
                    // With r 6, that example gives 5 squared = 25 < 36, so the crater counts; long
                    // arithmetic keeps the squares from overflowing.
                    if (info.generated && (long) (nearX - x) * (nearX - x) + (long) (nearZ - z) * (nearZ - z) < (long) info.r * info.r) {
                        found.add(new Crater(x, z, info.r, info.craterKind == CraterInfo.CraterKind.ACID_LAKE, height(seed, x, z)));
                    }
                }
            }
            // The list is made unmodifiable, so no caller can change the cached value.
            return List.copyOf(found);
        });
    }

    /** Highest solid y and highest acid y (or solid) of the natural column. */
    private static int[] natural(long seed, int x, int z) {
        int solidTop = height(seed, x, z), acidTop = Integer.MIN_VALUE, surface = solidTop;
        // x >> 4 is the chunk coordinate rounded toward negative infinity, so x = -1 falls in
        // chunk -1.
        for (Crater crater : craters(seed, x >> 4, z >> 4)) {
            double d2 = (double) (x - crater.x) * (x - crater.x) + (double) (z - crater.z) * (z - crater.z);
            if (d2 >= (double) crater.r * crater.r) continue;
            // f falls from 1 at the centre to 0 at the rim.
            double f = 1 - d2 / ((double) crater.r * crater.r);
            if (crater.acid) {
                // The lake's surface sits one below the lower of the crater's centre height and
                // this column's height before any crater.
                int level = Math.min(crater.centerHeight - 1, surface - 1);
                int floor = crater.centerHeight - 1 - (int) Math.round(ACID_DEPTH * f);
                // Take a centre height of 64 and a column height of 64: at the centre the level is
                // 63 and the floor is 63 - 12 = 51, so solid stops at 51 and acid fills up to 63.
                // Near the rim f is small, the floor is not below the level, and the column stays
                // unchanged.
                if (floor < level) {
                    // Where features overlap, the lowest floor and the highest acid level win.
                    solidTop = Math.min(solidTop, floor);
                    acidTop = Math.max(acidTop, level);
                }
            } else {
                // The depth is a third of the radius but at least 3, tapering to the rim; for
                // example r 9 lowers the centre by 3 and r 30 by 10.
                solidTop = Math.min(solidTop, crater.centerHeight - (int) Math.round(Math.max(3, crater.r / 3.0) * f));
            }
        }
        // Without acid, acidTop stays at Integer.MIN_VALUE and the second value equals the solid
        // top.
        return new int[]{solidTop, Math.max(acidTop, solidTop)};
    }

    /** The column from the seed and coordinates alone, without the energy grid. */
    public TerrainColumn sampleNaturalTerrainColumn(long seed, int x, int z) {
        int[] column = natural(seed, x, z);
        // Acid is reported only when its top lies above the solid top; the grid is not consulted
        // here, so infrastructureReserved is false.
        return new TerrainColumn(column[1] + 1, false, column[1] > column[0]);
    }

    /** The column as generated, energy grid included. */
    public TerrainColumn sampleTerrainColumn(long seed, int x, int z, int minHeight, int maxHeight) {
        TerrainColumn column = sampleNaturalTerrainColumn(seed, x, z);
        // (z & 15) << 4 | (x & 15) is the column's z-major index within its chunk; & 15 also maps
        // negative coordinates correctly, for example x = -1 to 15.
        int gridTop = gridTops(seed, x >> 4, z >> 4)[(z & 15) << 4 | (x & 15)];
        boolean reserved = gridTop != NO_GRID;
        // A grid top within the world's range lifts the first air y to just above the grid's
        // highest block. AIR_ONLY lies below any height, so it reserves the column without raising
        // it.
        int top = reserved && gridTop >= minHeight && gridTop < maxHeight ? Math.max(column.firstAirY(), gridTop + 1) : column.firstAirY();
        return new TerrainColumn(top, reserved, column.acidReserved());
    }

    private static InfrastructureGrid grid(long seed) {
        // The grid is fed natural columns only, which keeps it from depending on the grid tops it
        // defines.
        MoonChunkGenerator sampler = new MoonChunkGenerator();
        return cached(GRIDS, seed, s -> new InfrastructureGrid(s, (x, z) -> sampler.sampleNaturalTerrainColumn(s, x, z)));
    }

    /** Per column of the chunk: the highest y the grid sets to a block, AIR_ONLY or NO_GRID. */
    private static int[] gridTops(long seed, int chunkX, int chunkZ) {
        return cached(GRID_TOPS, List.of(seed, (long) chunkX, (long) chunkZ), key -> {
            int[] tops = new int[256];
            Arrays.fill(tops, NO_GRID);
            grid(seed).chunk(chunkX, chunkZ).blocks().forEach((block, material) -> {
                int index = (block.z() & 15) << 4 | (block.x() & 15);
                // Both markers lie below any real y, so Math.max with a block's y replaces them,
                // and AIR_ONLY never overwrites a block top already recorded.
                if (!material.isAir()) tops[index] = Math.max(tops[index], block.y());
                else if (tops[index] == NO_GRID) tops[index] = AIR_ONLY;
            });
            return tops;
        });
    }

    /** The grid's block at the position, air included, or null where the grid has none. */
    public Material infrastructureBlockAt(long seed, int x, int y, int z) {
        return grid(seed).chunk(x >> 4, z >> 4).blocks().get(new InfrastructureGrid.Block(x, y, z));
    }

    /** The grid's columns in each chunk, reserved in the world's height range. */
    public GenerationReservations.Source infrastructureReservations(int minHeight, int maxHeight) {
        return new GenerationReservations.Source(GenerationReservations.Feature.MOON_INFRASTRUCTURE,
                new GenerationReservations.Rectangle(0, 0, 15, 15), (seed, chunkX, chunkZ) -> {
            List<GenerationReservations.Rectangle> footprint = new ArrayList<>();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // The index z << 4 | x matches the layout gridTops writes.
                    int top = gridTops(seed, chunkX, chunkZ)[z << 4 | x];
                    // A column is reserved if the grid only clears air there or sets a block
                    // within the world's height range.
                    if (top == AIR_ONLY || top >= minHeight && top < maxHeight) {
                        footprint.add(new GenerationReservations.Rectangle(chunkX * 16 + x, chunkZ * 16 + z,
                                chunkX * 16 + x, chunkZ * 16 + z));
                    }
                }
            }
            // A chunk with no grid columns reserves nothing; the reservation's seed is mixed from
            // the world seed, a salt and the chunk coordinates.
            return footprint.isEmpty() ? Optional.empty() : Optional.of(new GenerationReservations.Reservation(
                    new GenerationReservations.Instance(GenerationReservations.Feature.MOON_INFRASTRUCTURE,
                            InfrastructureGrid.VERSION, chunkX, chunkZ, "grid"),
                    GenerationRandom.featureSeed(seed, RESERVATION_SALT, chunkX, chunkZ), footprint));
        });
    }

    @Override
    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData data) {
        long seed = worldInfo.getSeed();
        // The biome is read once per column, at y 64.
        BiomeProvider biomes = getDefaultBiomeProvider(worldInfo);
        int minY = data.getMinHeight();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkX * 16 + lx, z = chunkZ * 16 + lz;
                int[] column = natural(seed, x, z);
                Biome biome = biomes.getBiome(worldInfo, x, 64, z);
                boolean badlands = biome == Biome.BADLANDS || biome == Biome.ERODED_BADLANDS;
                // Only the lowest layer is bedrock.
                data.setBlock(lx, minY, lz, Material.BEDROCK);
                for (int y = minY + 1; y <= column[0]; y++) {
                    // The top three solid layers are powder; for example, a top of 64 gives powder
                    // from 62 to 64. Below that, badlands columns between y 8 and 34 take
                    // terracotta bands three blocks thick, so y 8 is red and y 9 to 11 are brown.
                    data.setBlock(lx, y, lz, y > column[0] - POWDER ? Material.WHITE_CONCRETE_POWDER
                            : badlands && y >= 8 && y < 35 ? BANDS[Math.floorMod(y / 3, BANDS.length)]
                            : rock(seed, x, y, z));
                }
                for (int y = column[0] + 1; y <= column[1]; y++) {
                    // About one acid block in five is green: hash gives 0 to 999, and 200 of those
                    // values are multiples of 5.
                    data.setBlock(lx, y, lz, hash(seed, x, y, z) % 5 == 0 ? Material.GREEN_STAINED_GLASS : Material.LIME_STAINED_GLASS);
                }
            }
        }
        // Grid blocks are written last, so they overwrite the terrain, air included; positions
        // outside the chunk data's height range are skipped.
        grid(seed).chunk(chunkX, chunkZ).blocks().forEach((block, material) -> {
            if (block.y() >= minY && block.y() < data.getMaxHeight()) data.setBlock(block.x() & 15, block.y(), block.z() & 15, material);
        });
    }

    private static long hash(long seed, int x, int y, int z) {
        // Mixes the seed and coordinates into one value reduced to 0 to 999, so the same position
        // always gives the same roll.
        return Math.floorMod(GenerationRandom.mix64(seed ^ ORE_SALT ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL
                ^ z * 0x165667B19E3779F9L), 1000L);
    }

    /** Stone with scattered ores, tuff below y 20. */
    private static Material rock(long seed, int x, int y, int z) {
        long roll = hash(seed, x, y, z);
        // Rolls out of 1000: 0 to 11 give iron, 12 to 21 copper (deepslate copper below y 0), 22
        // to 24 gold below y 40, and 25 diamond below y 16. Any roll from 22 to 26 that fails
        // those height checks becomes a raw copper block; for example, roll 23 at y 50 gives raw
        // copper.
        if (roll < 12) return Material.IRON_ORE;
        if (roll < 22) return y < 0 ? Material.DEEPSLATE_COPPER_ORE : Material.COPPER_ORE;
        if (roll < 25 && y < 40) return Material.GOLD_ORE;
        if (roll < 26 && y < 16) return Material.DIAMOND_ORE;
        if (roll < 27) return Material.RAW_COPPER_BLOCK;
        // Every other roll, 973 in 1000, gives plain rock.
        return y < 20 ? Material.TUFF : Material.STONE;
    }

    @Override
    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        // Returns a new provider on every call.
        return new MoonBiomeProvider();
    }
}
