/*
 * Exercises the builder's wand end to end on a test server. It covers the /wand command, the
 * crafting recipe and its advancement message, extending a wall with undo and redo, refusal
 * without matching blocks, and the one-time join hint. The wall tests build a 2 x 2 stone wall at
 * z 0 and stand the player three blocks south of it. They then count stone in the same 2 x 2
 * outline at another z to see what the wand placed or removed.
 */
package com.talvalor.FastSurvival.BuilderWand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuilderWandTest {
    @TempDir
    Path folder;

    /** A 2 x 2 stone wall at z 0 and a wand in slot 0. */
    private static Player builder(TestServer test, int stone) {
        Player alex = test.join("alex");
        World world = alex.getWorld();
        alex.teleport(new Location(world, 0.5, 65, 3.5));
        for (int x = 0; x <= 1; x++) for (int y = 65; y <= 66; y++) world.getBlockAt(x, y, 0).setType(Material.STONE);
        alex.getInventory().setItem(0, BuilderWandUtils.getWandItem());
        // The number of stone given; 0 leaves the player with none to place.
        if (stone > 0) alex.getInventory().addItem(new ItemStack(Material.STONE, stone));
        return alex;
    }

    /**
     * Counts stone in the square x 0 to 1, y 65 to 66 at the given z, so 4 means a full copy of
     * the wall.
     */
    private static int stoneAt(World world, int z) {
        int found = 0;
        for (int x = 0; x <= 1; x++) for (int y = 65; y <= 66; y++) if (world.getBlockAt(x, y, z).getType() == Material.STONE) found++;
        return found;
    }

    @Test
    void wandGivesAWandInCreativeOnly() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = test.join("alex");
            test.server.dispatch(alex, "wand");
            // The first message is a refusal, since the player is not yet in creative mode.
            assertTrue(test.server.messages(alex).get(0).startsWith("/wand works in creative mode."));
            alex.setGameMode(GameMode.CREATIVE);
            test.server.dispatch(alex, "wand");
            // In creative the wand lands in slot 0 of the empty inventory.
            assertEquals(BuilderWandUtils.getWandItem(), alex.getInventory().getItem(0));
            // With no room left, the wand drops at the player's feet.
            for (int slot = 0; slot < 36; slot++) alex.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
            test.server.dispatch(alex, "wand");
            // With all 36 slots full, the wand is found as an item entity in the world rather than
            // in the inventory.
            assertTrue(alex.getWorld().getEntities().stream().anyMatch(entity -> entity instanceof Item item
                    && item.getItemStack().equals(BuilderWandUtils.getWandItem())));
        }
    }

    @Test
    void craftingAWandAnnouncesTheAdvancement() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = test.join("alex");
            alex.getInventory().addItem(new ItemStack(Material.REDSTONE_TORCH), new ItemStack(Material.DIAMOND));
            // The recipe is crafted by its key, with only a redstone torch and a diamond in the
            // inventory.
            assertTrue(test.server.craft(alex, "withdiamondfswand"));
            assertEquals(BuilderWandUtils.getWandItem(), alex.getInventory().getItem(0));
            assertTrue(test.server.messages(alex).contains("Master Builder"));
        }
    }

    @Test
    void aWallIsExtendedUndoneAndRedoneWithItsBlocks() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = builder(test, 10);
            World world = alex.getWorld();
            // Using the north face of the lower-left block extends the whole wall one block north,
            // to z -1.
            test.server.use(alex, world.getBlockAt(0, 65, 0), BlockFace.NORTH);
            assertEquals(4, stoneAt(world, -1));
            assertTrue(test.server.messages(alex).contains("Extending Reality"));
            // contains(material, amount) means at least that many, so the pair pins the count at
            // exactly 6: four of the ten stone were used.
            assertTrue(alex.getInventory().contains(Material.STONE, 6) && !alex.getInventory().contains(Material.STONE, 7));
            // Sneaking with a right click on nothing undoes the extension; the four blocks vanish
            // and all ten stone come back.
            sneak(test, alex, true);
            assertEquals(0, stoneAt(world, -1));
            assertTrue(alex.getInventory().contains(Material.STONE, 10));
            // Sneaking with a left click redoes the same four blocks.
            sneak(test, alex, false);
            assertEquals(4, stoneAt(world, -1));
        }
    }

    /**
     * The click is made while the sneak is held, and the sneak is released afterwards, so the next
     * step starts without sneaking.
     */
    private static void sneak(TestServer test, Player alex, boolean undo) {
        test.server.sneak(alex, true);
        if (undo) test.server.use(alex, null, null); else test.server.hit(alex, null, null);
        test.server.sneak(alex, false);
    }

    @Test
    void withoutMatchingBlocksInSurvivalNothingIsPlaced() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = builder(test, 0);
            test.server.use(alex, alex.getWorld().getBlockAt(0, 65, 0), BlockFace.NORTH);
            assertEquals(0, stoneAt(alex.getWorld(), -1));
            List<String> told = test.server.messages(alex);
            // The refusal is checked in the last message, so messages sent on joining do not
            // matter.
            assertEquals("Nothing to extend: you have no stone.", told.get(told.size() - 1));
        }
    }

    private static long hints(TestServer test, Player player) {
        // Counts every line that carries the hint banner, so a repeated hint would show.
        return test.server.messages(player).stream().filter(line -> line.contains("BUILDER'S WAND AVAILABLE!")).count();
    }

    @Test
    void theJoinHintComesSixHundredTicksAfterTheFirstJoinOnly() {
        // This server is not closed by a try block here; only the restarted one is.
        TestServer test = new TestServer(folder);
        Player alex = test.server.join("alex");
        // 599 ticks is one short of the delay, so there is no hint yet; the next tick brings
        // exactly one.
        test.server.tick(599);
        assertEquals(0, hints(test, alex));
        test.server.tick(1);
        assertEquals(1, hints(test, alex));
        // The restart keeps what was recorded of alex's first join, so joining again brings no
        // hint even after a full 600 ticks.
        try (TestServer again = test.restart()) {
            Player back = again.server.join("alex");
            again.server.tick(600);
            assertEquals(0, hints(again, back));
        }
    }
}
