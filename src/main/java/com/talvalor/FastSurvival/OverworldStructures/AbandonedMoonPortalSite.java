package com.talvalor.FastSurvival.OverworldStructures;

import com.talvalor.FastSurvival.Dimensions.Moon.MoonUtils;
import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Utils.ParchmentPalette;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Switch;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/*
 * An incomplete Moon portal left behind in the Overworld.
 *
 * Placed at most once ever, per world, using a persistent marker on the
 * world itself -- so punching the blocks down or burning the chest never
 * brings it back. It looks for reasonably flat ground near the world's
 * spawn point rather than a fixed coordinate.
 */
public final class AbandonedMoonPortalSite {

    private static final String PLACED_MARKER = "abandoned_moon_portal_placed";

    private static final int PAD_RADIUS = 5;

    private AbandonedMoonPortalSite() {}

    public static void placeNearSpawnIfAbsent(World world) {
        if (world == null || !MoonUtils.IsEarth(world)) return;
        // A missing config entry counts as enabled.
        if (!FastSurvival.getPlugin().getConfig().getBoolean("worldGeneration.abandonedMoonPortalSite", true)) return;

        NamespacedKey key = new NamespacedKey(FastSurvival.getPlugin(), PLACED_MARKER);
        // Checked before the search, so a world that already has the site never scans the ground
        // again.
        if (world.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) return;

        Block pad = findSite(world);
        if (pad == null) {
            FastSurvival.getPlugin().getLogger().warning(
                "No suitable ground near spawn for the abandoned Moon portal site; skipping it.");
            return;
        }

        build(pad);
        // The marker is written only after the build finishes. A world where no site was found
        // stays unmarked, so the search runs again on the next call.
        world.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        FastSurvival.getPlugin().getLogger().info("Placed the abandoned Moon portal site at "
            + pad.getX() + ", " + pad.getY() + ", " + pad.getZ() + ".");
    }

    private static Block findSite(World world) {
        Location spawn = world.getSpawnLocation();
        Block best = null;
        int bestRoughness = Integer.MAX_VALUE;

        // This tries five rings at 22, 28, 34, 40 and 46 blocks, with 12 points each, for 60
        // candidates at most. Every point is far enough out that the 11x11 pad clears spawn.
        for (int distance = 22; distance <= 46; distance += 6) {
            for (int i = 0; i < 12; i++) {
                // The points are 30 degrees apart. For i = 3 the angle is pi/2, so x rounds to
                // spawn's x and z is spawn's z plus the distance.
                double angle = (Math.PI * 2 / 12) * i;
                int x = spawn.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
                int z = spawn.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);

                Block surface = world.getHighestBlockAt(x, z);
                if (!isBuildableGround(surface)) continue;

                int roughness = roughness(world, x, z, surface.getY());
                // The strict less-than keeps the first of equal candidates. A liquid-touching pad
                // scores MAX_VALUE, which never beats the starting value, so such a pad is never
                // chosen.
                if (roughness < bestRoughness) {
                    bestRoughness = roughness;
                    best = surface;
                }
                // A perfectly level pad cannot be beaten, so the scan stops here.
                if (roughness == 0) return surface;
            }
        }
        return best;
    }

    private static boolean isBuildableGround(Block block) {
        Material material = block.getType();
        return block.isSolid()
            && !block.isLiquid()
            && material != Material.BEDROCK
            && !material.name().endsWith("_LEAVES")
            && !material.name().endsWith("_LOG");
    }

    /**
     * This sums how far each of the 121 columns sits above or below targetY. For example, one
     * column two blocks higher and the rest level gives 2.
     */
    private static int roughness(World world, int centerX, int centerZ, int targetY) {
        int total = 0;
        for (int dx = -PAD_RADIUS; dx <= PAD_RADIUS; dx++) {
            for (int dz = -PAD_RADIUS; dz <= PAD_RADIUS; dz++) {
                Block surface = world.getHighestBlockAt(centerX + dx, centerZ + dz);
                // Any water or lava on the pad rules the whole spot out.
                if (surface.isLiquid()) return Integer.MAX_VALUE;
                total += Math.abs(surface.getY() - targetY);
            }
        }
        return total;
    }

    /**
     * Builds with no marker check and sets no marker, so each call builds another site.
     */
    public static void buildAt(Block center) {
        build(center);
    }

    private static void build(Block center) {
        World world = center.getWorld();
        int cx = center.getX();
        int cz = center.getZ();
        // Ground level of the site.
        int baseY = center.getY();

        // --- Clear the 11x11 area up to 7 blocks above the ground ---
        for (int dx = -PAD_RADIUS; dx <= PAD_RADIUS; dx++) {
            for (int dz = -PAD_RADIUS; dz <= PAD_RADIUS; dz++) {
                // Clearing comes first so it cannot erase later placements. Ground level itself is
                // left untouched, and the 7x7 floor below replaces it in place.
                for (int dy = 1; dy <= 7; dy++) {
                    set(world, cx + dx, baseY + dy, cz + dz, Material.AIR);
                }
            }
        }

        // --- The incomplete gate ring (prototype IV) ---
        // Stone-brick foundation with the four corners left as
        // unfinished cobblestone.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Only the four points where both offsets are 3 become cobblestone.
                boolean unfinishedCorner = Math.abs(dx) == 3 && Math.abs(dz) == 3;
                set(world, cx + dx, baseY, cz + dz,
                    unfinishedCorner ? Material.COBBLESTONE : Material.STONE_BRICKS);
            }
        }

        // Oak frame around the outer ring of a 5x5 square.
        int frameY = baseY + 1;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only the outer ring, corners included -- the inside stays open.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    set(world, cx + dx, frameY, cz + dz, Material.OAK_PLANKS);
                }
            }
        }
        // Three iron corner supports; the fourth corner stays oak.
        set(world, cx - 2, frameY, cz - 2, Material.IRON_BLOCK);
        set(world, cx + 2, frameY, cz - 2, Material.IRON_BLOCK);
        set(world, cx - 2, frameY, cz + 2, Material.IRON_BLOCK);

        // Planks jutting out on the west and east sides of the frame.
        set(world, cx - 3, frameY, cz, Material.OAK_PLANKS);
        set(world, cx + 3, frameY, cz, Material.OAK_PLANKS);

        // --- Posts rising from the frame ---
        int postBaseY = baseY + 2;
        int[][] postOffsets = {
            {-1, -2}, {1, -2}, {-1, 2}, {1, 2}, {-2, -1}, {-2, 1}, {2, -1}, {2, 1}
        };
        for (int i = 0; i < postOffsets.length; i++) {
            int ox = postOffsets[i][0];
            int oz = postOffsets[i][1];
            // The first two offsets, on the north side, get iron bars. The other six get oak
            // fence.
            Material post = (i < 2) ? Material.IRON_BARS : Material.OAK_FENCE;
            set(world, cx + ox, postBaseY, cz + oz, post);
        }

        // --- West/east fence nubs one block higher ---
        set(world, cx - 2, baseY + 3, cz, Material.OAK_FENCE);
        set(world, cx + 2, baseY + 3, cz, Material.OAK_FENCE);

        // --- Glass block above the centre ---
        set(world, cx, baseY + 4, cz, Material.GLASS);

        // --- Lantern in the middle of the frame ---
        set(world, cx, frameY, cz, Material.LANTERN);

        // --- Supply corner: planks, buttons,
        //     crafting table, torch, chest ---
        set(world, cx - 4, frameY, cz, Material.OAK_PLANKS);
        set(world, cx - 4, postBaseY, cz, Material.OAK_PLANKS);
        // A stone button on the west plank pillar.
        wallButton(world, cx - 4, postBaseY, cz + 1, Material.STONE_BUTTON, BlockFace.SOUTH);

        // Planks on the south corners with an oak button on each.
        set(world, cx - 2, postBaseY, cz + 2, Material.OAK_PLANKS);
        set(world, cx + 2, postBaseY, cz + 2, Material.OAK_PLANKS);
        // A wall button facing south hangs on the block north of it. Here that is the plank placed
        // just above at cz + 2, which must exist first.
        wallButton(world, cx - 2, postBaseY, cz + 3, Material.OAK_BUTTON, BlockFace.SOUTH);
        wallButton(world, cx + 2, postBaseY, cz + 3, Material.OAK_BUTTON, BlockFace.SOUTH);

        // Crafting table and torch.
        set(world, cx - 3, frameY, cz + 3, Material.CRAFTING_TABLE);
        set(world, cx + 3, frameY, cz + 3, Material.TORCH);

        supplyChest(world, cx + 1, frameY, cz + 4);

        // --- Repair notes on south-facing signs. ---
        scribble(world, cx - 1, frameY, cz + 4, BlockFace.SOUTH,
            "MOON GATE", "prototype IV",
            "oak holds shape", "but not charge");
        scribble(world, cx, frameY, cz + 4, BlockFace.SOUTH,
            "iron runs short", "every time.",
            "gone to gather", "more.  - R.");
    }

    private static void set(World world, int x, int y, int z, Material material) {
        // Physics is off so neighbour updates do not run during the build. Torches, buttons and
        // signs are not checked for support, and nothing falls while the site goes up.
        world.getBlockAt(x, y, z).setType(material, false);
    }

    private static void wallButton(World world, int x, int y, int z,
                                   Material buttonMaterial, BlockFace facing) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(buttonMaterial, false);
        if (block.getBlockData() instanceof Switch switchData) {
            switchData.setAttachedFace(FaceAttachable.AttachedFace.WALL);
            switchData.setFacing(facing);
            block.setBlockData(switchData, false);
        }
    }

    private static void scribble(World world, int x, int y, int z, BlockFace facing, String... lines) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.OAK_SIGN, false);
        // A standing oak sign turns by rotation, not by a directional facing.
        if (block.getBlockData() instanceof Rotatable rotatable) {
            rotatable.setRotation(facing);
            block.setBlockData(rotatable, false);
        }
        if (block.getState() instanceof Sign sign) {
            // A sign side holds four lines, so any extra text is dropped.
            for (int i = 0; i < Math.min(lines.length, 4); i++) {
                sign.getSide(Side.FRONT).line(i, Component.text(lines[i], ParchmentPalette.INK));
            }
            // Forces the snapshot onto the block without a physics update.
            sign.update(true, false);
        }
    }

    private static void supplyChest(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.CHEST, false);
        if (block.getBlockData() instanceof Directional directional) {
            directional.setFacing(BlockFace.SOUTH);
            block.setBlockData(directional, false);
        }
        if (block.getState() instanceof Chest chest) {
            List<ItemStack> contents = new ArrayList<>();
            // The Moon Portal Guide plus some materials toward finishing the portal.
            contents.add(MoonUtils.getMoonPortalGuide());
            contents.add(new ItemStack(Material.IRON_INGOT, 11));
            contents.add(new ItemStack(Material.BREAD, 4));
            contents.add(new ItemStack(Material.OAK_PLANKS, 12));
            // addItem drops anything that does not fit, but a new chest has room for these four
            // stacks.
            chest.getSnapshotInventory().addItem(contents.toArray(new ItemStack[0]));
            // The snapshot inventory belongs to the state, so this call writes it back to the
            // world.
            chest.update();
        }
    }
}
