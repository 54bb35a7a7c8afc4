/*
 * Runs the geometry and loot helpers of Utils against a test server's world and checks the exact
 * cells they return. The cuboid test covers block count, iteration order, faces and wall order.
 * The cylinder test covers filled and hollow sizes and the turn given by the axis vector. The line
 * test needs no server and covers step count, whether the end point is included, and a very long
 * line. The last test fills containers of three block types. cells() renders blocks as "x,y,z"
 * strings so that ordered lists compare directly.
 */
package com.talvalor.FastSurvival.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The live helpers give the cells EscapeComplexPlan's ports describe. */
class UtilsTest {
    @TempDir
    Path folder;

    /**
     * The order of the list is kept, so the assertions check the iteration order as well as
     * membership.
     */
    private static List<String> cells(List<Block> blocks) {
        return blocks.stream().map(b -> b.getX() + "," + b.getY() + "," + b.getZ()).toList();
    }

    @Test
    void cuboidSpansHalfExtentsAroundTheCentreBlockInZYXOrder() {
        try (TestServer test = new TestServer(folder)) {
            World world = Bukkit.getWorld("world");
            // The centre 10.7, 70, -3.2 floors to block 10, 70, -4, and half extents 1, 2, 1 with
            // the middle one on y give x 9..11, y 68..72 and z -5..-3. That is 3 × 5 × 3 = 45
            // blocks.
            Cuboid box = Utils.getCuboidAround(new Location(world, 10.7, 70, -3.2), 1, 2, 1);
            List<Block> blocks = box.getBlocks();
            assertEquals(3 * 5 * 3, blocks.size());
            // x varies fastest: the first three blocks run x 9 to 11 at y 68, z -5, and the fourth
            // moves up to y 69.
            assertEquals(List.of("9,68,-5", "10,68,-5", "11,68,-5"), cells(blocks.subList(0, 3)));
            assertEquals("9,69,-5", cells(blocks).get(3));
            // The Down face is one 3 × 3 layer at y 68, and the Up face lies at y 72, which is 70
            // + 2.
            assertEquals(9, box.getFace(Cuboid.CuboidDirection.Down).getBlocks().size());
            assertTrue(box.getFace(Cuboid.CuboidDirection.Up).getBlocks().stream().allMatch(b -> b.getY() == 72));
            List<Cuboid> walls = box.getWalls();
            // The walls come in the order lowest x, lowest z, highest x, highest z.
            assertTrue(walls.get(0).getBlocks().stream().allMatch(b -> b.getX() == 9));
            assertTrue(walls.get(1).getBlocks().stream().allMatch(b -> b.getZ() == -5));
            assertTrue(walls.get(2).getBlocks().stream().allMatch(b -> b.getX() == 11));
            assertTrue(walls.get(3).getBlocks().stream().allMatch(b -> b.getZ() == -3));
        }
    }

    @Test
    void cylindersKeepTheRingAndTurnAQuarterAboutZ() {
        try (TestServer test = new TestServer(folder)) {
            Location center = new Location(Bukkit.getWorld("world"), 10, 64, 10);
            Vector up = new Vector(0, 1, 0);
            // With radius 3 the filled disc holds 29 cells per layer, which equals the number of
            // integer points with x² + z² ≤ 9. Two layers give 58.
            assertEquals(29 * 2, Utils.getCylBlocks(center, 3, 2, true, up).size());
            // The hollow form at radius 3 has 20 cells, while getOuterCylBlocks has 16, so the two
            // helpers do not return the same rim.
            assertEquals(20, Utils.getCylBlocks(center, 3, 1, false, up).size());
            assertEquals(16, Utils.getOuterCylBlocks(center, 3, 1, false).size());
            // A quarter turn about z takes -x offsets up and +x offsets down, in the centre's column.
            assertEquals(List.of("10,64,9", "10,65,10", "10,64,10", "10,63,10", "10,64,11"),
                    cells(Utils.getCylBlocks(center, 1, 1, true, new Vector(1, 0, 0))));
        }
    }

    @Test
    void linesStepOneUnitAndIncludeTheEndOnlyAtWholeLengths() {
        // From 0 to 8 both ends are returned, which gives 9 points. From 0 to 8.5 the points still
        // stop at 8, because the end is only added at whole lengths.
        assertEquals(9, Utils.getLineBetweenPoints(new Vector(0, 0, 0), new Vector(0, 0, 8)).size());
        assertEquals(9, Utils.getLineBetweenPoints(new Vector(0, 0, 0), new Vector(0, 0, 8.5)).size());
        assertEquals(new Vector(0, 0, 8), Utils.getLineBetweenPoints(new Vector(0, 0, 0), new Vector(0, 0, 8)).get(8));
        // A line of zero length gives its single start point.
        assertEquals(List.of(new Vector(1, 2, 3)), Utils.getLineBetweenPoints(new Vector(1, 2, 3), new Vector(1, 2, 3)));
        // 5000 units give only 1001 points, so a line this long is not stepped one unit at a time.
        assertEquals(1001, Utils.getLineBetweenPoints(new Vector(0, 0, 0), new Vector(5000, 0, 0)).size());
    }

    @Test
    void onlyChestsAndBarrelsAreFilled() {
        try (TestServer test = new TestServer(folder)) {
            World world = Bukkit.getWorld("world");
            Block chest = world.getBlockAt(0, 65, 0), barrel = world.getBlockAt(1, 65, 0), ender = world.getBlockAt(2, 65, 0);
            chest.setType(Material.CHEST);
            barrel.setType(Material.BARREL);
            ender.setType(Material.ENDER_CHEST);
            List<ItemStack> loot = List.of(new ItemStack(Material.DIAMOND, 3));
            Utils.fillChestRandomly(chest, loot);
            Utils.fillChestRandomly(barrel, loot);
            Utils.fillChestRandomly(ender, loot); // skipped, as the port skips it
            for (Block filled : List.of(chest, barrel)) {
                // Chest and barrel must each hold exactly one stack of 3 diamonds, so the loot is
                // placed once and is neither split nor duplicated.
                assertEquals(1, Arrays.stream(((Container) filled.getState()).getInventory().getContents())
                        .filter(item -> item != null && item.getType() == Material.DIAMOND && item.getAmount() == 3).count());
            }
        }
    }
}
