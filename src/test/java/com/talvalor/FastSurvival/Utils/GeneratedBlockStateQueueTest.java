/*
 * Tests the queue that applies generated block state, such as chest contents and spawner mobs, on
 * a later tick, and its journal across restarts. Each operation has a UUID and targets a block by
 * world and coordinates with an expected material. The tests check filling on the next tick,
 * acknowledgement without a refill after a restart, retries and quarantine of a replaced block,
 * and the fsqueue command's replies and permission. They also check that population capture sends
 * intents to a sink, and that replaying an id is idempotent.
 */
package com.talvalor.FastSurvival.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.Generation.SerializedTileIntent;
import com.talvalor.FastSurvival.NetherStructures.NetherHutPopulator;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedBlockStateQueueTest {
    @TempDir
    Path folder;

    /**
     * Resolves the target by world name, so after a restart it finds the block in the new server's
     * world.
     */
    private static Block target(GeneratedBlockStateQueue.QueueOperationView operation) {
        GeneratedBlockStateTarget target = operation.target();
        return Bukkit.getWorld(target.worldName()).getBlockAt(target.x(), target.y(), target.z());
    }

    /**
     * Counts the non-empty slots of the container's inventory.
     */
    private static long items(Block chest) {
        return Arrays.stream(((Container) chest.getState()).getInventory().getContents()).filter(Objects::nonNull).count();
    }

    /**
     * Places a spawner at x, 65, 0 and returns a target that expects SPAWNER there, so an
     * operation on it finds the block it expects.
     */
    private static GeneratedBlockStateTarget spawnerAt(World world, int x) {
        world.getBlockAt(x, 65, 0).setType(Material.SPAWNER);
        return new GeneratedBlockStateTarget(world.getUID(), world.getName(), x, 65, 0, "SPAWNER");
    }

    @Test
    void aGeneratedChestIsFilledOnTheNextTickAndAcknowledgedNotRefilledAfterARestart() {
        // Not in try-with-resources: restart stops this server, and the restarted one is closed by
        // its own block.
        TestServer test = TestServer.withoutStructures(folder);
        // Some odd-parity chunk of the seed holds a hut site.
        int chunk = 1;
        while (!NetherHutPopulator.generateManual(Bukkit.getWorld("world_nether"), chunk * 16 + 8, 8)) chunk += 2;
        GeneratedBlockStateQueue.QueueOperationView hut = GeneratedBlockStateQueue.listForAdmin(50).operations().getFirst();
        Block chest = target(hut);
        assertEquals(Material.TRAPPED_CHEST, chest.getType());
        // The chest is empty right after generation, and one tick fills it. The operation then
        // waits for durable confirmation, so its journal entry stays.
        assertEquals(0, items(chest));
        test.server.tick(1);
        assertTrue(items(chest) > 0);
        assertEquals(1, GeneratedBlockStateQueue.status().awaitingDurableConfirmation());
        ((Container) chest.getState()).getInventory().clear();

        // The restarted server restores the one journalled operation. Loading its chunk and
        // ticking acknowledges it without refilling: the cleared chest stays empty and the journal
        // empties.
        try (TestServer again = test.restart()) {
            assertEquals(1, GeneratedBlockStateQueue.status().restored());
            target(hut).getChunk().load();
            again.server.tick(1);
            assertEquals(1, GeneratedBlockStateQueue.status().acknowledgedThisProcess());
            assertEquals(0, GeneratedBlockStateQueue.status().journalEntries());
            assertEquals(0, items(target(hut)));
        }
    }

    @Test
    void aGeneratedSpawnerGetsItsMob() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Block spawner = Bukkit.getWorld("world").getBlockAt(3, 65, 0);
            spawner.setType(Material.SPAWNER);
            // Setting the mob goes through the queue, so the spawner shows it only after a tick.
            SpawnerUtils.setSpawnedType(spawner, EntityType.ZOMBIE);
            test.server.tick(1);
            assertEquals(EntityType.ZOMBIE, ((CreatureSpawner) spawner.getState()).getSpawnedType());
        }
    }

    @Test
    void aReplacedBlockIsRetriedThenQuarantinedAndAnAdminDiscardsIt() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            World world = Bukkit.getWorld("world");
            UUID replaced = UUID.randomUUID(), waiting = UUID.randomUUID();
            GeneratedBlockStateTarget target = spawnerAt(world, 3);
            GeneratedBlockStateQueue.queueSpawner(replaced, target, EntityType.ZOMBIE);
            world.getBlockAt(3, 65, 0).setType(Material.STONE);
            // The block was replaced with stone, so each tick's attempt fails. After two ticks the
            // operation has two failures and is still PENDING, and the third failure quarantines
            // it.
            test.server.tick(2);
            assertEquals("PENDING", GeneratedBlockStateQueue.inspectForAdmin(replaced).state());
            assertEquals(2, GeneratedBlockStateQueue.inspectForAdmin(replaced).failureAttempts());
            test.server.tick(1);
            assertEquals("QUARANTINED", GeneratedBlockStateQueue.inspectForAdmin(replaced).state());
            // A second operation whose block is already stone stays PENDING, which is what the
            // discard refusal needs.
            world.getBlockAt(4, 65, 0).setType(Material.STONE);
            GeneratedBlockStateQueue.queueSpawner(waiting, new GeneratedBlockStateTarget(world.getUID(), "world", 4, 65, 0,
                    "SPAWNER"), EntityType.ZOMBIE);

            test.console();
            // The replies' indexes follow from their line counts: status takes 0 and 1, list a
            // heading plus two operations at 2 to 4, each bad limit one line at 5 and 6, and
            // inspect three lines at 7 to 9. Every later subcommand takes one line.
            for (String line : List.of("status", "list", "list 0", "list x", "inspect " + replaced, "inspect nonsense",
                    "discard " + waiting + " not terminal", "discard " + replaced + " block was replaced",
                    "discard " + replaced + " again")) {
                test.server.dispatch(test.server.console(), "fsqueue " + line);
            }
            List<String> told = test.console();
            assertTrue(told.get(0).startsWith("Generated-state queue: active=2 pending=1 awaitingReceipt=0 quarantined=1"), told.get(0));
            assertTrue(told.get(2).startsWith("Generated-state operations: showing 2/2 active"), told.get(2));
            // A limit of 0 and a non-integer limit both fall outside 1 to 50 and get the same
            // message.
            assertEquals("List limit must be an integer between 1 and 50", told.get(5));
            assertEquals("List limit must be an integer between 1 and 50", told.get(6));
            assertTrue(told.get(7).startsWith(replaced + " state=QUARANTINED payload=SPAWNER target=world@3,65,0"), told.get(7));
            assertTrue(told.get(9).startsWith("terminalReason=Failed 3 attempts: Block is STONE, expected SPAWNER"), told.get(9));
            assertEquals("Invalid operation ID: nonsense", told.get(10));
            assertTrue(told.get(11).startsWith("Refusing to discard " + waiting + ": state=PENDING"), told.get(11));
            assertTrue(told.get(12).startsWith("Discarded terminal operation " + replaced), told.get(12));
            assertTrue(told.get(13).startsWith("Operation " + replaced + " was already discarded by sender:ConsoleSender:CONSOLE"));

            // Queuing again under a discarded id does not revive it: the state stays DISCARDED and
            // the journal count stays at one.
            GeneratedBlockStateQueue.queueSpawner(replaced, target, EntityType.ZOMBIE);
            assertEquals("DISCARDED", GeneratedBlockStateQueue.inspectForAdmin(replaced).state());
            assertEquals(1, GeneratedBlockStateQueue.status().journalEntries());

            // A player without permission gets the server's standard refusal and no queue output.
            Player alex = test.join("alex");
            test.server.dispatch(alex, "fsqueue status");
            assertEquals(List.of("I'm sorry, but you do not have permission to perform this command."), test.server.messages(alex));
        }
    }

    @Test
    void whilePopulationCapturesIntentsTheyGoToItsSinkNotTheJournal() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            GeneratedBlockStateTarget target = spawnerAt(Bukkit.getWorld("world"), 3);
            List<SerializedTileIntent> captured = new ArrayList<>();
            // While the capture is open, the queued container intent goes to the captured list,
            // not the journal. Closing the capture ends the diversion.
            try (GeneratedBlockStateQueue.PopulationCapture capture = GeneratedBlockStateQueue.capturePopulationIntents(captured::add)) {
                GeneratedBlockStateQueue.queueContainer(UUID.randomUUID(), target,
                        List.of(new GeneratedInventorySlot.DirectItem(0, new ItemStack(Material.BREAD))));
            }
            assertEquals(1, captured.size());
            assertEquals(0, GeneratedBlockStateQueue.status().journalEntries());
            // queuePrepared puts the captured intent into the journal afterwards.
            GeneratedBlockStateQueue.queuePrepared(captured.getFirst());
            assertEquals(1, GeneratedBlockStateQueue.status().journalEntries());
        }
    }

    @Test
    void aReplayedIntentIsANoOpAndADifferentOneUnderTheSameIdFails() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            GeneratedBlockStateTarget target = spawnerAt(Bukkit.getWorld("world"), 3);
            UUID id = UUID.randomUUID();
            GeneratedBlockStateQueue.queueSpawner(id, target, EntityType.ZOMBIE);
            // The same id with the same payload is enqueued once. The same id with a different mob
            // throws, and an unknown id inspects as null.
            GeneratedBlockStateQueue.queueSpawner(id, target, EntityType.ZOMBIE);
            assertEquals(1, GeneratedBlockStateQueue.status().enqueued());
            assertThrows(IllegalStateException.class, () -> GeneratedBlockStateQueue.queueSpawner(id, target, EntityType.SKELETON));
            assertNull(GeneratedBlockStateQueue.inspectForAdmin(UUID.randomUUID()));
        }
    }
}
