/*
 * Checks the custom bows on a test server kept in a temporary folder. It covers their recipe keys
 * and order, the recipe book page, and what an arrow from the icy, illuminator, teleport and plain
 * bows does on impact. The shooting tests put an archer holding the bow at 0.5 65 0.5 and, where
 * needed, a target eight blocks along x. They fire with the server's shoot helper and run five
 * ticks so the arrow lands before the checks.
 */
package com.talvalor.FastSurvival.Bows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.Recipes.RecipeBookGUI;
import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BowsTest {
    /**
     * JUnit gives each test method a new empty folder, so every server starts from a fresh world.
     */
    @TempDir
    Path folder;

    /**
     * Puts the bow in slot 0, which the shooting tests rely on being the held one.
     */
    private static Player archer(TestServer test, ItemStack bow) {
        Player alex = test.server.join("alex");
        alex.teleport(new Location(Bukkit.getWorld("world"), 0.5, 65, 0.5));
        alex.getInventory().setItem(0, bow);
        return alex;
    }

    private static Player target(TestServer test) {
        Player bob = test.server.join("bob");
        // Eight blocks along x from the archer, at the same height and z.
        bob.teleport(new Location(Bukkit.getWorld("world"), 8.5, 65, 0.5));
        return bob;
    }

    @Test
    void eachBowIsCraftedFromABowAndItsIngredientUnderItsRecipeKey() {
        try (TestServer test = new TestServer(folder)) {
            List<String> keys = new ArrayList<>();
            // Keys are gathered in the server's iteration order, so the check below also fixes
            // which recipes come first.
            Bukkit.recipeIterator().forEachRemaining(recipe -> keys.add(((Keyed) recipe).getKey().toString()));
            // Only the first twelve keys are compared, so recipes registered later do not affect
            // this test.
            assertEquals(List.of("enderbow", "magneticbow", "explosivebow", "torchbow", "bouncybow", "icybow", "waterbow",
                    "witherbow", "multibow", "electricbow", "skyexplosivebow", "skyjetbow").stream()
                    .map(key -> "fastsurvival:" + key).toList(), keys.subList(0, 12));
            Player alex = test.join("alex");
            alex.getInventory().addItem(new ItemStack(Material.BOW));
            // A bow alone must not craft; once ice is added, the same recipe succeeds.
            assertFalse(test.server.craft(alex, "icybow"));
            alex.getInventory().addItem(new ItemStack(Material.ICE));
            assertTrue(test.server.craft(alex, "icybow"));
            // The crafted bow must sit in slot 0 and equal the item the generator builds for the
            // icy type.
            assertEquals(BowRecipeGenerator.getBow(BowUtils.BowType.ICY), alex.getInventory().getItem(0));
        }
    }

    @Test
    void theRecipeBookListsTheBowsUnderBowsInTheirOrder() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = test.server.join("alex");
            RecipeBookGUI.openBowRecipes(alex);
            List<String> shown = new ArrayList<>();
            // Only bow items count, so other icons on the page are skipped; the names keep their §
            // colour codes.
            for (ItemStack item : alex.getOpenInventory().getTopInventory()) {
                if (item != null && item.getType() == Material.BOW) shown.add(item.getItemMeta().getDisplayName());
            }
            assertEquals(List.of("§2Teleport bow", "§1Magnetic bow", "§4Explosive bow", "§2Illuminator bow", "§aBouncy bow",
                    "§bIcy bow", "§9Water bow", "§0Wither bow", "§5Multi-target bow", "§1Electric bow",
                    "§1Sky explosive bow", "§bSky jet bow"), shown);
        }
    }

    @Test
    void anIcyArrowSlowsTheEntityItHits() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = archer(test, BowRecipeGenerator.getBow(BowUtils.BowType.ICY));
            Player bob = target(test);
            test.server.shoot(alex, bob.getEyeLocation());
            test.server.tick(5);
            // Any loss of health shows the arrow hit; slowness is what the icy bow adds.
            assertTrue(bob.getHealth() < 20);
            assertTrue(bob.hasPotionEffect(PotionEffectType.SLOWNESS));
        }
    }

    @Test
    void anIlluminatorArrowPlacesATorchBeforeTheFaceItStrikes() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = archer(test, BowRecipeGenerator.getBow(BowUtils.BowType.TORCH));
            World world = alex.getWorld();
            // The shot aims at the z 6 face of this stone block, the side facing the archer, so
            // the torch is expected on the block in front of it at z 5.
            world.getBlockAt(0, 66, 6).setType(Material.STONE);
            test.server.shoot(alex, new Location(world, 0.5, 66.5, 6));
            test.server.tick(5);
            assertEquals(Material.TORCH, world.getBlockAt(0, 66, 5).getType());
        }
    }

    @Test
    void aTeleportArrowTakesTheShooterToTheEntityHit() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = archer(test, BowRecipeGenerator.getBow(BowUtils.BowType.ENDER));
            Player bob = target(test);
            test.server.shoot(alex, bob.getEyeLocation());
            test.server.tick(5);
            // The whole position must match, not just the world.
            assertEquals(bob.getLocation().toVector(), alex.getLocation().toVector());
        }
    }

    @Test
    void aPlainBowTriggersNothing() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = archer(test, new ItemStack(Material.BOW));
            Player bob = target(test);
            test.server.shoot(alex, bob.getEyeLocation());
            // The second shot aims into the block below 0 65 6, where an illuminator arrow would
            // leave a torch on the block above.
            test.server.shoot(alex, new Location(alex.getWorld(), 0.5, 64.5, 6.5));
            test.server.tick(5);
            // Bob ends with 16 of 20 health, so the first arrow hit but carried no bow effect.
            assertEquals(16, bob.getHealth());
            // The archer has not moved, as a teleport arrow would have moved him.
            assertEquals(0.5, alex.getLocation().getX());
            assertFalse(bob.hasPotionEffect(PotionEffectType.SLOWNESS));
            assertEquals(Material.AIR, alex.getWorld().getBlockAt(0, 65, 6).getType());
        }
    }
}
