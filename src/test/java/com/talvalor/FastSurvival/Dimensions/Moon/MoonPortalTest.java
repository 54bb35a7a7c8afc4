/*
 * Tests the Moon portal in a world without generated structures. It covers how a frame and the
 * blocks near it add up to energy, the diagnostic book and status sign given when a portal falls
 * short, travel to the Moon and back with a ready portal, and the Moon's low-gravity effects. The
 * frame tests build the minimum frame around a stone button at 0 65 0 in the overworld, while the
 * travel test uses the sample portal. firstPage and stoneButtonAt read results back from the
 * player's inventory and from the world.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoonPortalTest {
    @TempDir
    Path folder;

    private static World earth() {
        return Bukkit.getWorld("world");
    }

    /** A stone button at 0 65 0 with the minimum frame around it: 8 iron blocks, 4 iron bars, 2 oak buttons. */
    private static Block minimumFrame() {
        // Eight iron blocks at x -4 to 3 and four iron bars above them at x -2 to 1, both at z 2.
        for (int x = -4; x < 4; x++) earth().getBlockAt(x, 65, 2).setType(Material.IRON_BLOCK);
        for (int x = -2; x < 2; x++) earth().getBlockAt(x, 66, 2).setType(Material.IRON_BARS);
        // One oak and one spruce button; the reading below counts both as wooden buttons.
        earth().getBlockAt(-3, 65, -1).setType(Material.OAK_BUTTON);
        earth().getBlockAt(3, 65, -1).setType(Material.SPRUCE_BUTTON);
        Block button = earth().getBlockAt(0, 65, 0);
        button.setType(Material.STONE_BUTTON);
        return button;
    }

    /**
     * Returns the first page of the diagnostic book with colour codes removed, or null when the
     * player holds none; matching by title skips any other book.
     */
    private static String firstPage(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getItemMeta() instanceof BookMeta book && "Portal Diagnostic".equals(ChatColor.stripColor(book.getTitle()))) {
                return ChatColor.stripColor(book.getPages().getFirst());
            }
        }
        return null;
    }

    @Test
    void theEnergySumsTheBooksBlockValuesInsideTheBox() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Block button = minimumFrame();
            int x = -5;
            // Places eleven blocks in a row at x -5 to 5, z -3, all counted inside the box around
            // the button.
            for (Material material : List.of(Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK,
                    Material.GOLD_BLOCK, Material.GOLD_BLOCK, Material.COAL_BLOCK, Material.COAL_BLOCK,
                    Material.REDSTONE_LAMP, Material.REDSTONE_LAMP, Material.NETHER_BRICK_FENCE, Material.NETHER_BRICK_FENCE)) {
                earth().getBlockAt(x++, 65, -3).setType(material);
            }
            // Outside the box: 6 blocks away.
            earth().getBlockAt(6, 65, 0).setType(Material.DIAMOND_BLOCK);
            MoonPortalReading reading = TeleporterListener.surveyMoonPortal(button.getLocation());
            Map<String, Double> energy = reading.contributions().stream()
                    .collect(Collectors.toMap(MoonPortalReading.Contribution::label, MoonPortalReading.Contribution::energy));
            // Gives the expected energy per label; toMap would throw on a repeated label. A later
            // block of a kind adds less than the first: three diamond blocks give 225, 168 and
            // 150, and two nether fences give 60 and 5.
            assertEquals(Map.of("Iron block", 8 * 38.0, "Iron bars", 4 * 5.0, "Diamond block", 225 + 168 + 150.0,
                    "Gold block", 100.0, "Coal block", 45 + 12.0, "Redstone lamp", 50.0, "Nether fence", 60 + 5.0), energy);
            // The total is the sum of the map: 304 + 20 + 543 + 100 + 57 + 50 + 65 = 1139.
            assertEquals(1139, reading.energy());
            assertEquals(2, reading.woodenButtons());

            // Removing the spruce button leaves one wooden button, and detection then reads 0.
            earth().getBlockAt(3, 65, -1).setType(Material.AIR);
            assertEquals(0, TeleporterListener.detectMoonPortal(button.getLocation()));
        }
    }

    @Test
    void aPortalShortOfEnergyGivesTheDiagnosticBookAndShowsTheReadingOnItsSign() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Block button = minimumFrame();
            Block sign = earth().getBlockAt(1, 65, -2);
            sign.setType(Material.OAK_SIGN);
            // Marks this sign as the portal's status sign so the reading is written on it.
            MoonPortalStatusSign.designate((Sign) sign.getState());
            Player alex = test.server.join("alex");
            // Pressing a button whose portal is short of energy leaves the player in the
            // overworld.
            test.server.use(alex, button, null);
            assertEquals(earth(), alex.getWorld());
            // The second argument prints the page when the check fails.
            assertTrue(firstPage(alex).contains("Charge 34%"), firstPage(alex));
            // The sign's second line, index 1, shows the same charge as the book.
            assertEquals("Charge 34%", ChatColor.stripColor(((Sign) sign.getState()).getLine(1)));
        }
    }

    @Test
    void aFrameBelowTheMinimumGivesTheIncompleteBook() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Block button = minimumFrame();
            // Taking one iron block away leaves 7 of 8, which puts the frame under the minimum;
            // the book reports it as one block missing.
            earth().getBlockAt(-4, 65, 2).setType(Material.AIR);
            Player alex = test.server.join("alex");
            test.server.use(alex, button, null);
            assertTrue(firstPage(alex).contains("The frame is incomplete"), firstPage(alex));
            assertTrue(firstPage(alex).contains("1 more iron block"), firstPage(alex));
        }
    }

    /** The sample portal reads ready: it carries the player to the Moon, and from the Moon back. */
    @Test
    void aReadyPortalTravelsWithThePlayerToTheMoonAndBack() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Location center = new Location(earth(), 40, 65, 40);
            // The sample portal centred at 40 65 40 has its button one block up and four north, at
            // 40 66 36.
            SampleTeleporter.generate(center);
            Block button = center.clone().add(0, 1, -4).getBlock();
            // The sample must read at least 940 energy before it is used.
            assertTrue(TeleporterListener.detectMoonPortal(button.getLocation()) >= 940);
            Player alex = test.server.join("alex");
            // The player stands two blocks north of the button.
            alex.teleport(new Location(earth(), 40, 66, 34));
            test.server.use(alex, button, null);

            World moon = Bukkit.getWorld("world_moon");
            assertEquals(moon, alex.getWorld());
            // The player arrives at their own x and z on the Moon, one block above the highest
            // block.
            assertEquals(moon.getHighestBlockYAt(40, 34) + 1, alex.getLocation().getBlockY());
            // The trip uses up the overworld portal: its button and the block two west of the
            // centre are both gone.
            assertEquals(Material.AIR, button.getType());
            assertEquals(Material.AIR, center.getBlock().getRelative(-2, 0, 0).getType());
            // A portal now stands on the Moon, with its button on the surface at 40 36 and a
            // designated status sign one up and two west of it.
            Block moonButton = stoneButtonAt(moon, 40, 36);
            assertEquals(moon.getHighestBlockYAt(40, 36), moonButton.getY());
            assertTrue(MoonPortalStatusSign.isDesignated(moonButton.getRelative(-2, 1, 0)));

            // Pressing the Moon button brings the player back and removes that portal; the
            // overworld again has a stone button in the column at 40 36.
            test.server.use(alex, moonButton, null);
            assertEquals(earth(), alex.getWorld());
            assertEquals(Material.AIR, moonButton.getType());
            assertEquals(Material.STONE_BUTTON, stoneButtonAt(earth(), 40, 36).getType());
        }
    }

    /**
     * Scans the column from the bottom and returns the lowest stone button. When there is none, it
     * returns the bottom block, so a later type or height check fails instead of a null being
     * dereferenced.
     */
    private static Block stoneButtonAt(World world, int x, int z) {
        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
            if (world.getBlockAt(x, y, z).getType() == Material.STONE_BUTTON) return world.getBlockAt(x, y, z);
        }
        return world.getBlockAt(x, world.getMinHeight(), z);
    }

    @Test
    void theMoonsLowGravityComesAndGoesWithThePlayer() {
        try (TestServer test = TestServer.withoutStructures(folder)) {
            Player alex = test.server.join("alex");
            // The sky world gives no jump boost, so the effects belong to the Moon alone.
            alex.teleport(new Location(Bukkit.getWorld("world_sky"), 0, 100, 0));
            assertFalse(alex.hasPotionEffect(PotionEffectType.JUMP_BOOST));
            alex.teleport(new Location(Bukkit.getWorld("world_moon"), 0, 70, 0));
            test.server.tick(100);
            assertTrue(alex.hasPotionEffect(PotionEffectType.JUMP_BOOST) && alex.hasPotionEffect(PotionEffectType.SLOW_FALLING));
            alex.teleport(new Location(earth(), 0, 70, 0));
            // The effects appear only after 100 ticks on the Moon, yet they must be gone with no
            // tick at all after the return, so they are removed on the teleport itself.
            assertFalse(alex.hasPotionEffect(PotionEffectType.JUMP_BOOST) || alex.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        }
    }
}
