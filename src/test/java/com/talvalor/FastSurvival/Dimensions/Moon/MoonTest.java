/*
 * Checks that the moon world built by the server matches what a separate generator instance
 * predicts for the same seed, column by column, and that each moon populator places blocks only
 * where its own reservations plan them. Each test starts a TestServer without structures in a
 * temporary folder and creates the "moon" world with SEED. The populator tests go through
 * PopulatorCheck, which attaches one populator whose catalog holds only that populator's source.
 * It first expects no slices around a far chunk, then generates around the first usable owner
 * chunk and expects applied, unquarantined slices.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.PopulationSiteJournal;
import com.talvalor.FastSurvival.Generation.PopulatorCheck;
import com.talvalor.FastSurvival.MobIntelligence.KingSkeletonBossUtils;
import com.talvalor.FastSurvival.NetherStructures.NetherHutLootPlan;
import com.talvalor.FastSurvival.NetherStructures.NetherHutPopulator;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemSelection;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Skeleton;
import org.bukkit.generator.BlockPopulator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoonTest {
    /**
     * The world and every sample call use this one seed, so the samples describe the same terrain
     * the world generates.
     */
    private static final long SEED = 12345L;
    /**
     * This instance is not the one given to the world, so the column checks only hold while
     * sampling depends on nothing but seed and coordinates.
     */
    private static final MoonChunkGenerator TERRAIN = new MoonChunkGenerator();

    @TempDir
    Path folder;

    private static World moon() {
        // Each call creates a fresh world inside whichever TestServer is open at the time.
        return Bukkit.createWorld(new WorldCreator("moon").generator(new MoonChunkGenerator()).seed(SEED));
    }

    @Test
    void theGeneratedColumnsAgreeWithTheSamples() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            World moon = moon();
            int checked = 0, grid = 0, acid = 0;
            // The closing assertion needs these three chunks to contain both grid columns and acid
            // columns between them.
            for (int[] chunk : new int[][]{{-55, 34}, {-54, -16}, {5, 5}}) {
                // Loading the chunk makes generation run before any block is read from it.
                moon.getChunkAt(chunk[0], chunk[1]);
                // Chunk coordinates become block coordinates by multiplying by 16; chunk -55
                // covers x from -880 to -865.
                for (int x = chunk[0] * 16; x < chunk[0] * 16 + 16; x++) {
                    for (int z = chunk[1] * 16; z < chunk[1] * 16 + 16; z++) {
                        MoonChunkGenerator.TerrainColumn column = TERRAIN.sampleTerrainColumn(SEED, x, z, -64, 320);
                        // For every column, grid and acid ones included, the highest block sits
                        // just below the sampled first air.
                        assertEquals(column.firstAirY() - 1, moon.getHighestBlockYAt(x, z), x + "," + z);
                        Material top = moon.getBlockAt(x, column.firstAirY() - 1, z).getType();
                        if (column.acidReserved()) acid++;
                        if (column.infrastructureReserved()) grid++;
                        for (int y = -64; y < 320; y++) {
                            // This scans the whole height of the column; a null result means the
                            // plan puts no infrastructure block at that height.
                            Material planned = TERRAIN.infrastructureBlockAt(SEED, x, y, z);
                            if (planned != null) assertEquals(planned, moon.getBlockAt(x, y, z).getType());
                        }
                        // An acid column that the grid does not also cover has green or lime glass
                        // on top.
                        if (column.acidReserved() && !column.infrastructureReserved()) {
                            assertTrue(top == Material.LIME_STAINED_GLASS || top == Material.GREEN_STAINED_GLASS);
                        } else if (!column.infrastructureReserved()) {
                            assertEquals(Material.WHITE_CONCRETE_POWDER, top);
                            assertEquals(Material.WHITE_CONCRETE_POWDER, moon.getBlockAt(x, column.firstAirY() - 2, z).getType());
                        }
                        checked++;
                    }
                }
            }
            // 3 chunks × 16 × 16 columns = 768.
            assertEquals(768, checked);
            assertTrue(grid > 0 && acid > 0, "the chunks hold grid and acid columns");
        }
    }

    /**
     * A new server is opened for each populator test, and every candidate owner is accepted as
     * usable.
     */
    private void placesOnlyWhereItsPlanSays(GenerationReservations.Source source, Function<GenerationReservations.Catalog,
            BlockPopulator> populator, int radius, int ticks) {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            PopulatorCheck.placesOnlyWhereItsPlanSays(test, moon(), source, populator, (x, z) -> true, radius, ticks);
        }
    }

    @Test
    void aCraterIsDugWhereItsPlanSays() {
        placesOnlyWhereItsPlanSays(MoonCraterPopulator.reservationSource(), catalog -> new MoonCraterPopulator(TERRAIN, catalog), 1, 20);
    }

    @Test
    void acidBubblesRiseWhereTheirPlanSays() {
        placesOnlyWhereItsPlanSays(SampleSharedVoronoiPopulator.reservationSource(),
                catalog -> new SampleSharedVoronoiPopulator(TERRAIN, catalog), 1, 10);
    }

    @Test
    void aRocketStandsWhereItsPlanSays() {
        placesOnlyWhereItsPlanSays(RocketPopulator.reservationSource(), RocketPopulator::new, 1, 10);
    }

    @Test
    void anElectricTowerRisesWhereItsPlanSays() {
        // This check loads a radius of 2 chunks and runs 40 ticks, where the crater, bubble and
        // rocket checks use radius 1 and fewer ticks.
        placesOnlyWhereItsPlanSays(ElectricBossPopulator.reservationSource(), ElectricBossPopulator::new, 2, 40);
    }

    /** The site resolver refuses trees over the grid or acid, so the test takes the first clear site. */
    @Test
    void aMoonMagicTreeGrowsWithItsBoss() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            World moon = moon();
            // PopulatorCheck consults this predicate only after the source's factory reports a
            // candidate at x, z. The tree is then placed only if its footprint is clear, and the
            // check uses radius 3 and 100 ticks.
            PopulatorCheck.placesOnlyWhereItsPlanSays(test, moon, MoonMagicTreePopulator.reservationSource(), MoonMagicTreePopulator::new,
                    (x, z) -> clear(MagicTreePlan.candidate(MagicTreePlan.Variant.MOON, SEED, x, z).orElseThrow()), 3, 100);
            // At least one magic tree site for this world reached SUBMITTED in the site queue.
            assertTrue(MagicTreeSiteQueue.statuses().stream().anyMatch(s -> s.site().worldId().equals(moon.getUID())
                    && s.state() == PopulationSiteJournal.State.SUBMITTED));
            // Exactly one boss skeleton stands in the world after the tree is populated.
            assertEquals(1, moon.getEntities().stream().filter(e -> e instanceof Skeleton s && KingSkeletonBossUtils.isBoss(s)).count());
        }
    }

    /**
     * Returns true only when no column of the tree's footprint is reserved for the grid or for
     * acid.
     */
    private static boolean clear(MagicTreePlan.Candidate tree) {
        return MagicTreePlan.footprint(tree.centerX(), tree.centerZ()).stream()
                .map(column -> TERRAIN.sampleTerrainColumn(SEED, column.x(), column.z(), -64, 320))
                .noneMatch(column -> column.infrastructureReserved() || column.acidReserved());
    }

    @Test
    void theElectricTowersTopRoomIsNeverBonus() {
        // BONUS rooms draw tier-3 items, which no registered item has yet.
        NetherHutLootPlan.Catalogue live = NetherHutPopulator.liveCatalogue(), everyTier = new NetherHutLootPlan.Catalogue(
                live.potionTypeCount(), live.bowTypeNames(), new SpecialItemSelection.Catalogue(List.of(
                new SpecialItemSelection.RegisteredSpecialItem(9, 1), new SpecialItemSelection.RegisteredSpecialItem(10, 2),
                new SpecialItemSelection.RegisteredSpecialItem(101, 3))));
        try (TestServer test = TestServer.withoutStructures(folder)) {
            // The test walks 300 chunks along z = 0, and orElseThrow fails it if any of them
            // yields no candidate.
            for (int chunk = 0; chunk < 300; chunk++) {
                // Each tower is resolved at y 64 with a catalogue that adds registered items of
                // tiers 1, 2 and 3, so tier 3 items are available when the plan is drawn.
                ElectricTowerPlan.Plan plan = ElectricTowerPlan.resolve(ElectricTowerPlan.candidate(SEED, chunk, 0, true).orElseThrow(),
                        64, everyTier);
                // The last entry of the room list is the top room.
                assertNotEquals(ElectricBossPopulator.LevelType.BONUS, plan.rooms().getLast());
            }
        }
    }
}
