/*
 * Checks that the sky world's floating islands match what a separate SkyChunkGenerator samples for
 * the same seed, and that the arch, tree and missile silo populators build only where their plans
 * say. The silo tests also check that the silo's core block, buttons, activation state and barrel
 * positions match its resolved plan and loot plan, and that one logic run of a silo counts its
 * cooldown down. Populator tests use PopulatorCheck. Their usable predicates turn away owners
 * whose plan would not resolve, or whose site height falls outside the range the silo needs.
 */
package com.talvalor.FastSurvival.Dimensions.Sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSilo;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloData;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloLootPlan;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloPlan;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloPopulator;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloUtils;
import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.PopulatorCheck;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyTest {
    /**
     * The world and every sample call use this seed.
     */
    private static final long SEED = 4242L;
    private static final SkyChunkGenerator TERRAIN = new SkyChunkGenerator();
    /**
     * These are the only materials allowed inside an island column.
     */
    private static final Set<Material> SKY_TERRAIN = Set.of(Material.SNOW_BLOCK, Material.PALE_OAK_LOG,
            Material.PALE_MOSS_BLOCK, Material.COPPER_GRATE, Material.WHITE_STAINED_GLASS, Material.PALE_OAK_PLANKS,
            Material.SEA_LANTERN);

    @TempDir
    Path folder;

    private static World sky() {
        return Bukkit.createWorld(new WorldCreator("sky").generator(new SkyChunkGenerator()).seed(SEED));
    }

    /**
     * Reports whether a plan resolves. Only an IllegalArgumentException counts as a rejection; any
     * other exception escapes and fails the test.
     */
    private static boolean resolves(Runnable plan) {
        try {
            plan.run();
            return true;
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    @Test
    void theGeneratedIslandsAgreeWithTheSamples() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            World sky = sky();
            int islands = 0, empty = 0;
            // Four chunks give 1024 columns, and at least one must be an island and at least one
            // must be void.
            for (int[] chunk : new int[][]{{0, 0}, {3, -2}, {-7, 9}, {12, 4}}) {
                sky.getChunkAt(chunk[0], chunk[1]);
                for (int x = chunk[0] * 16; x < chunk[0] * 16 + 16; x++) {
                    for (int z = chunk[1] * 16; z < chunk[1] * 16 + 16; z++) {
                        SkyChunkGenerator.TerrainColumn column = TERRAIN.sampleTerrainColumn(SEED, x, z, -64, 320);
                        // A column counts as an island when the block just below its first air
                        // lies inside the sampled shape.
                        if (column.contains(column.firstAirY() - 1)) islands++; else empty++;
                        for (int y = -64; y < 320; y++) {
                            Material block = sky.getBlockAt(x, y, z).getType();
                            // At every height the block is solid exactly when the sample contains
                            // that height, so the whole vertical shape is checked and not only the
                            // top.
                            assertEquals(column.contains(y), !block.isAir(), x + "," + y + "," + z);
                            // The block's name in the failure message shows which unexpected
                            // material appeared.
                            if (column.contains(y)) assertTrue(SKY_TERRAIN.contains(block), block.name());
                        }
                    }
                }
            }
            assertTrue(islands > 0 && empty > 0, "the chunks hold islands and void");
        }
    }

    @Test
    void anIcyArchSpansWhereItsPlanSays() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            // An owner is used only if its arch candidate resolves against the terrain without an
            // IllegalArgumentException.
            PopulatorCheck.placesOnlyWhereItsPlanSays(test, sky(), IcyArchPopulator.reservationSource(), IcyArchPopulator::new,
                    (x, z) -> resolves(() -> IcyArchPlan.resolve(SEED, IcyArchPlan.candidate(SEED, x, z).orElseThrow(),
                            -64, 320, TERRAIN)), 3, 20);
        }
    }

    @Test
    void aSkyTreeGrowsWhereItsPlanSays() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            // The tree populator takes the catalog first and the terrain second, the reverse of
            // the arch, and the owner must resolve the same way.
            PopulatorCheck.placesOnlyWhereItsPlanSays(test, sky(), SkyTreePopulator.reservationSource(),
                    catalog -> new SkyTreePopulator(catalog, TERRAIN),
                    (x, z) -> resolves(() -> SkyTreePlan.resolve(SEED, SkyTreePlan.candidate(SEED, x, z).orElseThrow(),
                            -64, 320, TERRAIN)), 1, 10);
        }
    }

    /** The silo is built where its centre tops out at y 50-80, and its activation arms it once every slice stands. */
    @Test
    void aMissileSiloIsBuiltAndArmedWhereItsPlanSays() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            World sky = sky();
            // The returned owner is the chunk around which the silo was actually generated.
            int[] owner = PopulatorCheck.placesOnlyWhereItsPlanSays(test, sky, MissileSiloPopulator.reservationSource(),
                    MissileSiloPopulator::new, (x, z) -> {
                        MissileSiloPlan.Candidate silo = MissileSiloPlan.candidate(SEED, x, z).orElseThrow();
                        // Top is the highest island block under the silo's centre; 50 and 80 are
                        // accepted and 49 is not.
                        int top = TERRAIN.sampleTerrainColumn(SEED, silo.centerX(), silo.centerZ(), -64, 320).firstAirY() - 1;
                        return top >= 50 && top <= 80;
                    }, 2, 60);
            MissileSiloPlan.Candidate silo = MissileSiloPlan.candidate(SEED, owner[0], owner[1]).orElseThrow();
            // Recomputes the same top as the predicate, so the core sits one block above the
            // island surface.
            int baseY = TERRAIN.sampleTerrainColumn(SEED, silo.centerX(), silo.centerZ(), -64, 320).firstAirY() - 1;
            Location core = new Location(sky, silo.centerX(), baseY + 1, silo.centerZ());
            assertEquals(Material.REDSTONE_BLOCK, core.getBlock().getType());
            // The crimson button is 6 blocks east of the centre and two above the top.
            assertEquals(Material.CRIMSON_BUTTON, sky.getBlockAt(silo.centerX() + 6, baseY + 2, silo.centerZ()).getType());
            // Reads the silo's stored state at its core and expects it both built and active.
            MissileSiloData data = new MissileSiloData(core);
            assertTrue(data.isActive() && data.isBuilt());
        }
    }

    @Test
    void theSiloPlanHoldsItsCoreAndExactlyItsBarrels() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            int seen = 0;
            // This loop has no upper bound, so it ends only once four chunks along z = 0 have
            // yielded candidates.
            for (int chunk = 0; seen < 4; chunk++) {
                var found = MissileSiloPlan.candidate(SEED, chunk, 0);
                if (found.isEmpty()) continue;
                MissileSiloPlan.Candidate silo = found.get();
                // Resolving at base 64 is why the core is expected at y 65.
                MissileSiloPlan.Plan plan = MissileSiloPlan.resolve(SEED, silo, 64);
                // toMap throws on a duplicate position, so this line also checks that each
                // position is placed at most once.
                Map<ChunkBlueprint.Position, String> blocks = plan.blueprint().placements().stream()
                        .collect(Collectors.toMap(ChunkBlueprint.Placement::position, ChunkBlueprint.Placement::blockData));
                assertEquals(new ChunkBlueprint.Position(silo.centerX(), 65, silo.centerZ()), plan.core());
                assertEquals("minecraft:redstone_block", blocks.get(plan.core()));
                Set<ChunkBlueprint.Position> barrels = MissileSiloLootPlan.barrels(silo, 64).stream()
                        .map(MissileSiloLootPlan.Barrel::position).collect(Collectors.toSet());
                // The barrel count follows the two flags; both set gives 2, one gives 1.
                assertEquals((silo.firstBarrel() ? 1 : 0) + (silo.secondBarrel() ? 1 : 0), barrels.size());
                // Matching on the prefix also counts barrel block data that carries states after
                // the name.
                assertEquals(barrels, blocks.entrySet().stream().filter(e -> e.getValue().startsWith("minecraft:barrel"))
                        .map(Map.Entry::getKey).collect(Collectors.toSet()));
                seen++;
            }
        }
    }

    /** The logic task runs every 20 ticks, so one run takes 20 ticks off the cooldown. */
    @Test
    void aSilosCooldownCountsTicks() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            World sky = sky();
            // The core is placed by hand here rather than by the populator.
            Location core = new Location(sky, 0, 100, 0);
            core.getBlock().setType(Material.REDSTONE_BLOCK);
            MissileSilo silo = MissileSiloUtils.createSilo(core);
            // From 40 ticks, one logic run leaves 20.
            silo.data.setCooldownTicks(40);
            silo.doSiloLogic();
            assertEquals(20, silo.data.getCooldownTicks());
        }
    }
}
