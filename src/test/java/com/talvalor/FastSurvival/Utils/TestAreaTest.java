/*
 * Drives the /ta command on a test server started with TestServer.withoutStructures and level-seed
 * 1, so the sites the tests visit hold the same terrain every run. Each test starts its own server
 * in a fresh temporary folder and joins alex as an operator through operator(). Replies are read
 * through said(), which clears the player's messages, dispatches one command line and returns the
 * last message without colour codes. The tests cover the selector menu and /ta gen for plan-based,
 * populator-based and live-world builds, then the refusals for a missing permission, no attached
 * structure, an unknown name and an unsuitable site.
 */
package com.talvalor.FastSurvival.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloUtils;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ta with level-seed 1, so that each site below is known. */
class TestAreaTest {
    @TempDir
    Path folder;

    /**
     * The seed is written into the folder before the server is built from it, because the worlds
     * are made when the server starts.
     */
    private TestServer start() {
        TestServer.levelSeed(folder, 1);
        return TestServer.withoutStructures(folder);
    }

    /**
     * The player is made an operator because /ta refuses a player who is not one, as bob's reply
     * in theCommandRefusesWhatItCannotBuild shows. The player is then moved to the given block of
     * the named world.
     */
    private static Player operator(TestServer test, String world, int x, int y, int z) {
        Player alex = test.join("alex");
        test.server.op("alex");
        alex.teleport(new Location(Bukkit.getWorld(world), x, y, z));
        return alex;
    }

    /**
     * At least one message must arrive for the command, since getLast throws
     * NoSuchElementException on an empty list.
     */
    private static String said(TestServer test, Player player, String line) {
        test.server.clearMessages(player);
        test.server.dispatch(player, line);
        List<String> told = test.server.messages(player);
        return ChatColor.stripColor(told.getLast());
    }

    /** Plan-based: the selector attaches the maze, and /ta gen builds it on the Moon with its chest. */
    @Test
    void theSelectorAttachesTheMazeAndGenBuildsItWithItsChest() {
        try (TestServer test = start()) {
            Player alex = operator(test, "world_moon", 300, 70, 300);
            test.server.dispatch(alex, "ta");
            assertEquals("TestArea Structure Selector", ChatColor.stripColor(alex.getOpenInventory().getTitle()));
            // Slot 10 of the selector is the entry that attaches the maze, as the reply checked
            // next shows.
            test.server.click(alex, 10);
            test.server.tick(1);
            assertTrue(ChatColor.stripColor(test.server.messages(alex).getLast()).startsWith("Attached maze 10"));
            // The count of enqueued operations is taken before and after ta gen, so the test
            // proves the build adds exactly one entry to GeneratedBlockStateQueue. The last
            // operation that listForAdmin(50) returns is the chest.
            int queued = GeneratedBlockStateQueue.status().enqueued();
            assertEquals("Maze generated.", said(test, alex, "ta gen"));
            assertEquals(queued + 1, GeneratedBlockStateQueue.status().enqueued());
            assertEquals("CHEST", GeneratedBlockStateQueue.listForAdmin(50).operations().getLast().target().expectedMaterial());
        }
    }

    /** Populator-based: a graveyard through GraveyardPopulator's World path, and a balloon a generated one outranks. */
    @Test
    void populatorBuildersPlaceAGraveyardAndYieldABalloonToAGeneratedOne() {
        try (TestServer test = start()) {
            Player alex = operator(test, "world", 168, 66, 168);
            assertEquals("Graveyard generated.", said(test, alex, "ta gen graveyard"));
            // Block x -4590, z 630 lies in chunk -287, 39, because -4590 >> 4 = -287 and 630 >> 4
            // = 39. The refusal names the balloon of the neighbouring chunk -287, 38.
            alex.teleport(new Location(alex.getWorld(), -4590, 66, 630));
            assertEquals("Suppressed: the generated balloon of chunk -287, 38 wins here.", said(test, alex, "ta gen hotairballoon"));
        }
    }

    /** Live-world: a missile silo built where the player stands is registered and armed. */
    @Test
    void aMissileSiloBuiltInTheSkyIsArmed() {
        try (TestServer test = start()) {
            Player alex = operator(test, "world_sky", 106, 80, 93);
            assertEquals("Missile silo built.", said(test, alex, "ta gen missilesilo"));
            World sky = alex.getWorld();
            // The silo is looked up at y 68, twelve blocks below the y 80 where alex stood for the
            // build.
            assertNotNull(MissileSiloUtils.getSiloAt(sky.getBlockAt(106, 68, 93).getLocation()));
        }
    }

    @Test
    void theCommandRefusesWhatItCannotBuild() {
        try (TestServer test = start()) {
            Player bob = test.join("bob");
            // bob joins without being made an operator, so even the bare ta is refused.
            assertEquals("I'm sorry, but you do not have permission to perform this command.", said(test, bob, "ta"));
            Player alex = operator(test, "world_nether", 8, 40, 8);
            // alex has not clicked the selector in this test, so gen without a name has nothing to
            // build.
            assertEquals("No structure attached: use /ta and click one.", said(test, alex, "ta gen"));
            assertEquals("temple is not available.", said(test, alex, "ta gen temple"));
            // The same command is refused at x 8 and succeeds at x 24, in the next chunk along x
            // (8 >> 4 = 0 and 24 >> 4 = 1), so the result depends on where it is run.
            assertTrue(said(test, alex, "ta gen netherhut").startsWith("No nether hut here"));
            alex.teleport(new Location(alex.getWorld(), 24, 40, 8));
            assertEquals("Nether hut generated.", said(test, alex, "ta gen netherhut"));
        }
    }
}
