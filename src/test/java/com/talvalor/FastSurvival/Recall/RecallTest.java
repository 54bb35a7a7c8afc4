/*
 * Exercises the recall clock through the server: commands, crafting, linking by using an anchor
 * block, and casting by a hit. The linked helper crafts a clock and links it for a fresh player.
 * The tests then move the player, advance ticks and read the newest chat line to check cast
 * timing, cancellation on movement, the health and same-world rules, and a lodestone link's
 * cross-world recall.
 */
package com.talvalor.FastSurvival.Recall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecallTest {
    @TempDir
    Path folder;

    /**
     * Returns the newest message sent to the player; with no messages the get throws an index
     * exception.
     */
    private static String last(TestServer test, Player player) {
        List<String> told = test.server.messages(player);
        return told.get(told.size() - 1);
    }

    /** Crafts a clock and links it by right-clicking a block of the material, placed beside the player's feet at 0, y, 0. */
    private static Player linked(TestServer test, World world, int y, Material anchor) {
        // The joined player starts with an empty inventory, so the items added below are the only
        // ones there.
        Player alex = test.join("alex");
        alex.teleport(new Location(world, 0.5, y, 0.5));
        // Four ender pearls and four redstone blocks plus one clock are what the "recall" craft is
        // given, and the craft must report success.
        for (Material ingredient : List.of(Material.ENDER_PEARL, Material.REDSTONE_BLOCK)) {
            alex.getInventory().addItem(new ItemStack(ingredient, 4));
        }
        alex.getInventory().addItem(new ItemStack(Material.CLOCK));
        assertTrue(test.server.craft(alex, "recall"));
        // The anchor is one block along +x at the height of the player's feet.
        Block block = alex.getLocation().add(1, 0, 0).getBlock();
        block.setType(anchor);
        // Using the anchor on its top face links the clock. A later recall lands one block above
        // it, at x 1.5 and y plus one.
        test.server.use(alex, block, BlockFace.UP);
        return alex;
    }

    @Test
    void theCommandAnswersEachSubcommandAndRefusesGetInSurvival() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = test.join("alex");
            // With no subcommand the help is printed, and its header is the first message.
            test.server.dispatch(alex, "recall");
            assertEquals("=== Recall System Help ===", test.server.messages(alex).get(0));
            test.server.dispatch(alex, "recall recipe");
            assertTrue(test.server.messages(alex).contains("  [R] [C] [R]"));
            test.server.dispatch(alex, "recall nonsense");
            assertEquals("Unknown subcommand. Use /recall help", last(test, alex));
            // In survival the get subcommand refuses. In creative it puts the clock in slot 0, the
            // first slot of the emptied inventory.
            test.server.dispatch(alex, "recall get");
            assertEquals("Craft one instead with /recall recipe", last(test, alex));
            alex.setGameMode(GameMode.CREATIVE);
            test.server.dispatch(alex, "recall get");
            assertEquals("Recall Clock", ChatColor.stripColor(alex.getInventory().getItem(0).getItemMeta().getDisplayName()));
            // Fills all 36 storage slots with full dirt stacks so the next get finds no room.
            for (int slot = 0; slot < 36; slot++) alex.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
            test.server.dispatch(alex, "recall get");
            assertEquals("Your inventory is full!", last(test, alex));
            // Drains console output first, so the next read holds only the reply to this dispatch.
            test.console();
            test.server.dispatch(test.server.console(), "recall info");
            assertEquals(List.of("Only players can use this command!"), test.console());
        }
    }

    @Test
    void aLinkedClockCastsAndBringsThePlayerOntoTheBlock() {
        try (TestServer test = new TestServer(folder)) {
            World world = Bukkit.getWorld("world");
            Player alex = linked(test, world, 65, Material.EMERALD_BLOCK);
            assertEquals("Recall Clock linked to Emerald Block!", last(test, alex));
            alex.teleport(new Location(world, 30.5, 65, 30.5));
            // A hit with neither a block nor an entity starts the cast.
            test.server.hit(alex, null, null);
            // After 99 ticks the player is still at x 30.5; the teleport happens on tick 100, five
            // seconds at 20 ticks a second.
            test.server.tick(99);
            assertEquals(30.5, alex.getLocation().getX());
            test.server.tick(1);
            // The landing spot is the anchor's x 1.5 and one above its y of 65, giving 1.5, 66,
            // 0.5.
            assertEquals(new Location(world, 1.5, 66, 0.5), alex.getLocation());
        }
    }

    @Test
    void aCastNeedsALinkFullHealthAndStillnessAndAnEmeraldStaysInItsWorld() {
        try (TestServer test = new TestServer(folder)) {
            World world = Bukkit.getWorld("world");
            Player bob = test.join("bob");
            // A clock made with a null link is unlinked, so the hit is refused with the unlinked
            // message.
            bob.getInventory().addItem(RecallUtils.getRecallItem(null));
            test.server.hit(bob, null, null);
            assertTrue(last(test, bob).startsWith("This Recall Clock is not linked."));

            Player alex = linked(test, world, 65, Material.EMERALD_BLOCK);
            alex.teleport(new Location(world, 30.5, 65, 30.5));
            test.server.hit(alex, null, null);
            test.server.tick(10);
            // A one-block move during the countdown cancels the cast on the next tick. The 100
            // ticks after that leave the player where the move put them.
            alex.teleport(new Location(world, 31.5, 65, 30.5));
            test.server.tick(1);
            assertEquals("Recall cancelled: you moved.", last(test, alex));
            test.server.tick(100);
            assertEquals(31.5, alex.getLocation().getX());

            // The emerald link is in the overworld and the player is in the nether, so the cast is
            // refused.
            alex.teleport(new Location(Bukkit.getWorld("world_nether"), 0.5, 32, 0.5));
            test.server.hit(alex, null, null);
            assertEquals("Only a Lodestone link can recall you to another world.", last(test, alex));
            // One point of damage leaves the player below full health, so the next cast fails the
            // health rule first.
            test.server.damage(alex, 1);
            test.server.hit(alex, null, null);
            assertEquals("You must be at full health to recall.", last(test, alex));
        }
    }

    @Test
    void aLodestoneLinkRecallsAcrossWorldsInThreeSeconds() {
        try (TestServer test = new TestServer(folder)) {
            World nether = Bukkit.getWorld("world_nether");
            Player alex = linked(test, nether, 32, Material.LODESTONE);
            alex.teleport(new Location(Bukkit.getWorld("world"), 0.5, 65, 0.5));
            test.server.hit(alex, null, null);
            // 60 ticks is three seconds. The player lands one block east of the nether spawn point
            // and one above the lodestone at y 32.
            test.server.tick(60);
            assertEquals(new Location(nether, 1.5, 33, 0.5), alex.getLocation());
        }
    }
}
