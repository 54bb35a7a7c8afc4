package com.talvalor.FastSurvival.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

/**
 * Legacy helpers on live blocks and unseeded chances. EscapeComplexPlan's Builder ports the same
 * shapes onto planned cells; these must give the same cells.
 */
public final class Utils {
    private Utils() {
    }

    /** Uniform, both bounds included. */
    public static int NombreEntre(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /** True when a draw of 0 to 100 is at most percent, as GenerationRandom.chanceInclusive(r, percent, 100). */
    public static boolean Possibilitat(int percent) {
        return NombreEntre(0, 100) <= percent;
    }

    /** to minus from, not normalised: its length is the distance. */
    public static Vector CrearVector(Location from, Location to) {
        return to.toVector().subtract(from.toVector());
    }

    /** The box of 2d+1 blocks per axis around the centre block. */
    public static Cuboid getCuboidAround(Location center, int dx, int dy, int dz) {
        return new Cuboid(center.getWorld(), center.getBlockX() - dx, center.getBlockY() - dy, center.getBlockZ() - dz,
                center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
    }

    /**
     * Layers 0 to height-1 upward, each by z then x, of the offsets within radius (and, unless
     * filled, at least radius-1 away). A normal other than straight up turns each offset a quarter
     * turn about z.
     */
    public static List<Block> getCylBlocks(Location center, int radius, int height, boolean filled, Vector normal) {
        List<Block> blocks = new ArrayList<>();
        double angle = (float) (Math.PI / 2), cos = Math.cos(angle), sin = Math.sin(angle);
        for (int y = 0; y < height; y++) {
            for (int z = -radius; z <= radius; z++) {
                for (int x = -radius; x <= radius; x++) {
                    double distance = Math.sqrt(x * x + z * z);
                    if (distance > radius || (!filled && distance < radius - 1)) {
                        continue;
                    }
                    blocks.add(normal.getY() == 1 ? center.clone().add(x, y, z).getBlock()
                            : center.clone().add(Math.round(x * cos + y * sin), Math.round(-x * sin + y * cos), z).getBlock());
                }
            }
        }
        return blocks;
    }

    /** The filled upright cylinder less the blocks within radius-1 of the centre, horizontally. */
    public static List<Block> getOuterCylBlocks(Location center, int radius, int height, boolean unused) {
        List<Block> blocks = getCylBlocks(center, radius, height, true, new Vector(0, 1, 0));
        blocks.removeIf(block -> {
            double x = block.getX() - center.getX(), z = block.getZ() - center.getZ();
            return Math.sqrt(x * x + z * z) <= radius - 1;
        });
        return blocks;
    }

    /** Points one unit apart from the start for as long as the distance travelled stays within the length; at most 1001. */
    public static List<Vector> getLineBetweenPoints(Vector from, Vector to) {
        List<Vector> points = new ArrayList<>();
        Vector current = from.clone(), travelled = new Vector(0, 0, 0);
        Vector line = to.clone().subtract(from);
        Vector step = line.clone().normalize();
        while (travelled.length() <= line.length() && points.size() <= 1_000) {
            points.add(current.clone());
            current.add(step);
            travelled.add(step);
        }
        return points;
    }

    /** Each item goes to a random slot 0-26 of a chest or barrel (a later one replaces an earlier); other blocks are left alone. */
    public static void fillChestRandomly(Block container, List<ItemStack> items) {
        if (!Set.of(Material.CHEST, Material.BARREL).contains(container.getType())) {
            return;
        }
        Inventory inventory = ((Container) container.getState()).getInventory();
        for (ItemStack item : items) {
            inventory.setItem(NombreEntre(0, 26), item);
        }
    }

    /** Sets the name and replaces the lore of this very stack, which it returns. */
    public static ItemStack setItemNameAndLore(ItemStack item, String name, String... lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }

    /** Replaces the lore of this very stack, which it returns. */
    public static ItemStack setItemLore(ItemStack item, String... lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }
}
