/*
 * Runs the Builder's Wand, a blaze rod marked by a persistent byte that /wand gives in creative
 * mode or that three registered recipes craft. onInteract sends plain right-clicks on a block to
 * extend, and sneaking right- or left-clicks to undo or redo. extend finds the connected surface
 * on the clicked face with a breadth-first search, fills the air in front of it and records the
 * placed blocks as a Step. undo and redo move Steps between two per-player stacks, keyed by UUID
 * and held only in this listener's memory; a new extension clears the redo stack.
 */
package com.talvalor.FastSurvival.BuilderWand;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The Builder's Wand: right-clicking a block face extends the connected blocks of that type on the
 * face one block outward (at most 32), each taking one matching block from the inventory outside
 * creative. Shift+right-click undoes the last extension, Shift+left-click redoes it; ten steps are
 * kept. /wand gives a wand in creative mode.
 */
public final class BuilderWandUtils implements Listener, CommandExecutor {
    /**
     * MAX_BLOCKS caps how many blocks one extension searches and fills; MAX_STEPS caps the undo
     * stack.
     */
    private static final int MAX_BLOCKS = 32, MAX_STEPS = 10;

    /**
     * The material placed and the exact positions it went to; undo and redo act only on these
     * blocks.
     */
    private record Step(Material material, List<Block> blocks) {
    }

    /**
     * The deques serve as stacks: push and pop work at the head, so the newest step comes first
     * and removeLast drops the oldest.
     */
    private final Map<UUID, Deque<Step>> undo = new HashMap<>(), redo = new HashMap<>();

    private static NamespacedKey wandKey() {
        return new NamespacedKey(FastSurvival.getPlugin(), "builder_wand");
    }

    public static ItemStack getWandItem() {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Builder's Wand");
        meta.setLore(List.of(ChatColor.GRAY + "Right-click: extend blocks", ChatColor.GRAY + "Shift+Right-click: undo",
                ChatColor.GRAY + "Shift+Left-click: redo"));
        // The byte's value is never read; isWand checks only that the key is present.
        meta.getPersistentDataContainer().set(wandKey(), PersistentDataType.BYTE, (byte) 1);
        wand.setItemMeta(meta);
        return wand;
    }

    /**
     * The display name and lore play no part, so a renamed blaze rod is not a wand and a renamed
     * wand still is.
     */
    private static boolean isWand(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(wandKey(), PersistentDataType.BYTE);
    }

    /** A redstone torch and gold, ice or diamond, under the keys BuilderWandDiscovery unlocks. */
    public static void registerRecipes() {
        registerRecipe("WithGoldFSWand", Material.GOLD_INGOT);
        registerRecipe("WithIceFSWand", Material.ICE);
        registerRecipe("WithDiamondFSWand", Material.DIAMOND);
    }

    private static void registerRecipe(String key, Material material) {
        // Each recipe yields a fresh wand carrying the marker, so crafted wands pass isWand.
        Bukkit.addRecipe(new ShapelessRecipe(new NamespacedKey(FastSurvival.getPlugin(), key), getWandItem())
                .addIngredient(Material.REDSTONE_TORCH).addIngredient(material));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command!");
        } else if (player.getGameMode() != GameMode.CREATIVE) {
            player.sendMessage(ChatColor.RED + "/wand works in creative mode. Craft a Builder's Wand instead: "
                    + "Redstone Torch + Gold/Ice/Diamond.");
        } else {
            // addItem returns what did not fit, and those stacks drop at the player's feet, so a
            // full inventory loses nothing.
            player.getInventory().addItem(getWandItem()).values()
                    .forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            player.sendMessage(ChatColor.GREEN + "Builder's Wand added to your inventory!");
        }
        // Always returns true, so Bukkit never shows the command's usage message.
        return true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        BuilderWandDiscovery.unlockWandRecipes(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // Checks the recipe's result rather than the stack in hand, and only a player can get the
        // advancement.
        if (isWand(event.getRecipe().getResult()) && event.getWhoClicked() instanceof Player player) {
            BuilderWandDiscovery.grantWandAdvancement(player, "first_craft");
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // With any other item the event is left untouched.
        if (!isWand(event.getItem())) {
            return;
        }
        Player player = event.getPlayer();
        boolean sneaking = player.isSneaking();
        // Sneaking takes priority: a sneaking right-click with the wand never extends, even on a
        // block.
        if (sneaking && (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR)) {
            // Cancelling stops the click's normal use, such as interacting with the clicked block.
            event.setCancelled(true);
            undo(player);
        } else if (sneaking && (event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_AIR)) {
            event.setCancelled(true);
            redo(player);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            // The tutorial and advancement come before the first extension, so they appear even
            // when that extension places nothing.
            if (!BuilderWandDiscovery.hasUsedWand(player)) {
                BuilderWandDiscovery.showFirstUseTutorial(player);
                BuilderWandDiscovery.grantWandAdvancement(player, "first_use");
            }
            extend(player, event.getClickedBlock(), event.getBlockFace());
        }
    }

    /** The connected blocks of the clicked type on the face whose neighbour across it is air, nearest first. */
    private static List<Block> surface(Block clicked, BlockFace face) {
        List<Block> found = new ArrayList<>();
        // The clicked block is marked as seen from the start, so the search never queues it again.
        Set<Block> seen = new HashSet<>(List.of(clicked));
        Deque<Block> open = new ArrayDeque<>(List.of(clicked));
        // The size check stops once 32 blocks are accepted; blocks still queued after that are
        // never visited.
        while (!open.isEmpty() && found.size() < MAX_BLOCKS) {
            Block at = open.poll();
            // A block of another type, or one whose front is not air, is dropped without queuing
            // its neighbours, so the surface never spreads past such a gap.
            if (at.getType() != clicked.getType() || !at.getRelative(face).getType().isAir()) {
                continue;
            }
            found.add(at);
            for (BlockFace side : new BlockFace[]{BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST,
                    BlockFace.UP, BlockFace.DOWN}) {
                // A side lies in the face's plane when its offset is perpendicular to the face.
                // For face UP (0,1,0) the four horizontal sides give 0 while UP and DOWN give 1
                // and -1, so the search spreads only across the top layer.
                boolean inPlane = side.getModX() * face.getModX() + side.getModY() * face.getModY()
                        + side.getModZ() * face.getModZ() == 0;
                // seen.add returns false for a block already queued, so each block enters the
                // queue at most once.
                if (inPlane && seen.add(at.getRelative(side))) {
                    open.add(at.getRelative(side));
                }
            }
        }
        return found;
    }

    private void extend(Player player, Block clicked, BlockFace face) {
        Material material = clicked.getType();
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        // Blocks are placed in surface's nearest-first order, so a short supply fills the blocks
        // closest to the clicked one.
        List<Block> placed = new ArrayList<>(), surface = surface(clicked, face);
        if (surface.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Nothing to extend here: no block on that face has room in front of it.");
            return;
        }
        for (Block block : surface) {
            // Outside creative, placing stops at the first block the inventory cannot pay for;
            // blocks placed before it stay.
            if (!creative && !player.getInventory().contains(material)) {
                break;
            }
            if (!creative) {
                // Takes a single item, the default amount of a new ItemStack.
                player.getInventory().removeItem(new ItemStack(material));
            }
            block.getRelative(face).setType(material);
            placed.add(block.getRelative(face));
        }
        if (placed.isEmpty()) {
            // Only reached when the player has none of the material at all, because the surface
            // was not empty.
            player.sendMessage(ChatColor.RED + "Nothing to extend: you have no " + material.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
            return;
        }
        Deque<Step> steps = undo.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>());
        // The step is pushed after placing, so it holds only blocks that were actually set; beyond
        // ten steps the oldest is dropped.
        steps.push(new Step(material, placed));
        if (steps.size() > MAX_STEPS) {
            steps.removeLast();
        }
        // A new extension makes the old redo history invalid, so it is thrown away.
        redo.remove(player.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Extended " + placed.size() + " blocks.");
    }

    private void undo(Player player) {
        Deque<Step> steps = undo.get(player.getUniqueId());
        if (steps == null || steps.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Nothing to undo.");
            return;
        }
        Step step = steps.pop();
        int removed = 0;
        for (Block block : step.blocks()) {
            // Blocks that changed since the step was made are left alone and are not refunded.
            if (block.getType() == step.material()) {
                block.setType(Material.AIR);
                removed++;
            }
        }
        if (player.getGameMode() != GameMode.CREATIVE && removed > 0) {
            // Refunds one item per removed block; for example, a step of 12 blocks where 2 were
            // since mined gives 10 back.
            player.getInventory().addItem(new ItemStack(step.material(), removed)).values()
                    .forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        // The whole step goes to redo, including positions that were not cleared.
        redo.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>()).push(step);
        player.sendMessage(ChatColor.YELLOW + "Undid " + removed + " blocks.");
    }

    private void redo(Player player) {
        Deque<Step> steps = redo.get(player.getUniqueId());
        if (steps == null || steps.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Nothing to redo.");
            return;
        }
        Step step = steps.pop();
        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        List<Block> placed = new ArrayList<>();
        for (Block block : step.blocks()) {
            // Redo fills only positions that are air now, and outside creative it skips those the
            // inventory cannot pay for.
            if (!block.getType().isAir() || (!creative && !player.getInventory().contains(step.material()))) {
                continue;
            }
            if (!creative) {
                player.getInventory().removeItem(new ItemStack(step.material()));
            }
            block.setType(step.material());
            placed.add(block);
        }
        // The new undo step lists only what this redo placed, so a later undo removes no more than
        // that.
        undo.computeIfAbsent(player.getUniqueId(), id -> new ArrayDeque<>()).push(new Step(step.material(), placed));
        player.sendMessage(ChatColor.GREEN + "Redid " + placed.size() + " blocks.");
    }
}
