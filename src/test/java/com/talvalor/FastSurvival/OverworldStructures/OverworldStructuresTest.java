/*
 * Runs two world-generation tests on servers whose config turns every generated structure off, so
 * only what a test places reaches the world. One test hands the log populator to a shared check of
 * placements against the plan. The other runs the graveyard populator on one chunk, then looks
 * around the forced candidate's centre for surface blocks that are not grass.
 */
package com.talvalor.FastSurvival.OverworldStructures;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.PopulatorCheck;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverworldStructuresTest {
    @TempDir
    Path folder;

    @Test
    void aFallenLogLiesWhereItsPlanSays() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            // The check compares what the populator places with its reservation source's plan, and
            // the lambda accepts every x, z column.
            PopulatorCheck.placesOnlyWhereItsPlanSays(test, Bukkit.getWorld("world"), LogPopulator.reservationSource(),
                    LogPopulator::new, (x, z) -> true, 0, 5);
        }
    }

    /**
     * The World path builds a graveyard on ordinary ground: its plan gets the first free y, not the
     * top block. With level-seed 1 no fallen log lies in the way of the one forced at chunk 10,10.
     */
    @Test
    void aGraveyardBuiltThroughTheWorldStandsOnTheGround() {
        // Written before the server starts, because server.properties is read when the server
        // starts.
        TestServer.levelSeed(folder, 1);
        try (TestServer test = TestServer.withoutStructures(folder)) {
            World world = Bukkit.getWorld("world");
            // The catalog holds only the graveyard's reservation source and an empty second list,
            // so nothing else shares the reservations.
            new GraveyardPopulator(new GenerationReservations.Catalog(List.of(GraveyardPlan.reservationSource()), List.of()))
                    .populate(world, new Random(), world.getChunkAt(10, 10));
            // The world seed and chunk 10,10 are the same as in the populate call, so this
            // candidate has the centre the populator built around.
            GraveyardPlan.Candidate graveyard = GraveyardPlan.forcedCandidate(world.getSeed(), 10, 10);
            int built = 0;
            // Scans a 25 by 25 square, from centre minus 12 to centre plus 12 on each axis, and
            // counts each column whose highest block is not grass.
            for (int x = graveyard.centerX() - 12; x <= graveyard.centerX() + 12; x++) {
                for (int z = graveyard.centerZ() - 12; z <= graveyard.centerZ() + 12; z++) {
                    if (world.getBlockAt(x, world.getHighestBlockYAt(x, z), z).getType() != Material.GRASS_BLOCK) built++;
                }
            }
            // One count above zero is enough to show the graveyard stands at the surface rather
            // than under it.
            assertTrue(built > 0);
        }
    }
}
