/*
 * Ties a clock item to a linked block and teleports its holder there after a timed channel.
 * getRecallItem writes the link (world, block coordinates, lodestone flag) into the item's
 * persistent data and lore. onInteract knows the clock by its item marker, relinks it on a
 * right-click and calls cast on a left-click. cast checks the link and the player, then starts a
 * per-tick BukkitRunnable stored in casts by player UUID. That runnable cancels on movement, fills
 * a boss bar and teleports at full progress. Its end removes the entry, which lets the next cast
 * start.
 */
package com.talvalor.FastSurvival.Recall;

import com.talvalor.FastSurvival.FastSurvival;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The Recall Clock: right-click an Emerald Block or Lodestone to link it, left-click to cast. A
 * cast needs full health and flat ground, takes 5 seconds (3 with a Lodestone) standing still, and
 * ends on the linked block; only a Lodestone link reaches another world.
 */
public final class RecallUtils implements Listener {
    /**
     * Sets only the display name; recognition goes through the item key, so renaming does not stop
     * old clocks working.
     */
    private static final String NAME = ChatColor.LIGHT_PURPLE + "Recall Clock";
    /**
     * At most one channel per player: cast adds an entry only when none exists, and only end
     * removes it.
     */
    private final Map<UUID, BukkitRunnable> casts = new HashMap<>();

    private static NamespacedKey key(String name) {
        // Each key is prefixed with "recall_" in the plug-in's namespace, so key("x") is recall_x.
        return new NamespacedKey(FastSurvival.getPlugin(), "recall_" + name);
    }

    /** A Recall Clock linked to the block at linkedTo, or unlinked for null. */
    public static ItemStack getRecallItem(Location linkedTo) {
        ItemStack clock = new ItemStack(Material.CLOCK);
        ItemMeta meta = clock.getItemMeta();
        meta.setDisplayName(NAME);
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // A marker that onInteract tests for; its value is never read.
        data.set(key("item"), PersistentDataType.BYTE, (byte) 1);
        if (linkedTo == null) {
            meta.setLore(List.of(ChatColor.GRAY + "Not linked", ChatColor.GRAY + "Right-click an Emerald Block or Lodestone"));
        } else {
            Block block = linkedTo.getBlock();
            // The flag is taken from the block type at link time and stored, and cast reads it
            // without rechecking the block.
            boolean lodestone = block.getType() == Material.LODESTONE;
            data.set(key("world"), PersistentDataType.STRING, block.getWorld().getName());
            data.set(key("x"), PersistentDataType.INTEGER, block.getX());
            data.set(key("y"), PersistentDataType.INTEGER, block.getY());
            data.set(key("z"), PersistentDataType.INTEGER, block.getZ());
            data.set(key("lodestone"), PersistentDataType.BOOLEAN, lodestone);
            meta.setLore(List.of(ChatColor.GRAY + "Linked to " + (lodestone ? "Lodestone" : "Emerald Block") + " at "
                    + block.getX() + " " + block.getY() + " " + block.getZ() + " in " + block.getWorld().getName(),
                    ChatColor.GRAY + "Left-click to recall"));
        }
        clock.setItemMeta(meta);
        return clock;
    }

    public static void registerRecipe() {
        // The recipe's result is an unlinked clock, so a crafted clock must be right-clicked on a
        // block before it can cast.
        Bukkit.addRecipe(new ShapedRecipe(new NamespacedKey(FastSurvival.getPlugin(), "recall"), getRecallItem(null))
                .shape("ERE", "RCR", "ERE")
                .setIngredient('E', Material.ENDER_PEARL)
                .setIngredient('R', Material.REDSTONE_BLOCK)
                .setIngredient('C', Material.CLOCK));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()
                || !item.getItemMeta().getPersistentDataContainer().has(key("item"), PersistentDataType.BYTE)) {
            return;
        }
        Player player = event.getPlayer();
        Block clicked = event.getClickedBlock();
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                && (clicked.getType() == Material.EMERALD_BLOCK || clicked.getType() == Material.LODESTONE)) {
            // Cancelling keeps the block's own right-click from running as well.
            event.setCancelled(true);
            // The whole stack in the hand used is replaced, keeping its amount, so every clock in
            // it gets the same link.
            ItemStack linked = getRecallItem(clicked.getLocation());
            linked.setAmount(item.getAmount());
            player.getInventory().setItem(event.getHand(), linked);
            player.sendMessage(ChatColor.GREEN + "Recall Clock linked to "
                    + (clicked.getType() == Material.LODESTONE ? "Lodestone" : "Emerald Block") + "!");
        } else if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            cast(player, item.getItemMeta().getPersistentDataContainer());
        }
    }

    private void cast(Player player, PersistentDataContainer link) {
        // A second left-click during a channel is ignored without a message.
        if (casts.containsKey(player.getUniqueId())) {
            return;
        }
        // An unlinked clock has no world key, and a name with no loaded world makes
        // Bukkit.getWorld return null; both count as not linked.
        World world = link.has(key("world"), PersistentDataType.STRING)
                ? Bukkit.getWorld(link.get(key("world"), PersistentDataType.STRING)) : null;
        if (world == null) {
            player.sendMessage(ChatColor.RED + "This Recall Clock is not linked. Right-click an Emerald Block or Lodestone first.");
            return;
        }
        // Decides both the channel length and whether a cross-world recall is allowed.
        boolean lodestone = link.get(key("lodestone"), PersistentDataType.BOOLEAN);
        if (player.getHealth() < player.getMaxHealth()) {
            player.sendMessage(ChatColor.RED + "You must be at full health to recall.");
            return;
        }
        if (!onFlatGround(player)) {
            player.sendMessage(ChatColor.RED + "You need flat ground to start a recall.");
            return;
        }
        if (world != player.getWorld() && !lodestone) {
            player.sendMessage(ChatColor.RED + "Only a Lodestone link can recall you to another world.");
            return;
        }
        // Adding 0.5 centres the player on the block, and y + 1 stands them on top of the linked
        // block.
        Location destination = new Location(world, link.get(key("x"), PersistentDataType.INTEGER) + 0.5,
                link.get(key("y"), PersistentDataType.INTEGER) + 1, link.get(key("z"), PersistentDataType.INTEGER) + 0.5);
        // The tick count from RecallTiming also sets the step that progressAfterTick takes each
        // tick.
        int castTicks = RecallTiming.castTicks(lodestone ? 3 : 5);
        // Captured once; each tick measures movement against this position.
        Location start = player.getLocation();
        BossBar bar = Bukkit.createBossBar(ChatColor.LIGHT_PURPLE + "Recalling...", BarColor.PURPLE, BarStyle.SOLID);
        bar.setProgress(0);
        bar.addPlayer(player);
        BukkitRunnable channel = new BukkitRunnable() {
            double progress;

            @Override
            public void run() {
                Location now = player.getLocation();
                // The world check comes first because Location.distanceSquared rejects locations
                // in different worlds. A squared distance over 0.01 means more than 0.1 blocks in
                // any direction, falling included, while turning the head moves nothing.
                if (!player.isOnline() || now.getWorld() != start.getWorld() || now.distanceSquared(start) > 0.01) {
                    player.sendMessage(ChatColor.RED + "Recall cancelled: you moved.");
                    end();
                    return;
                }
                progress = RecallTiming.progressAfterTick(progress, castTicks);
                bar.setProgress(progress);
                if (progress >= 1.0) {
                    // end runs before the teleport, so the task is stopped and the entry cleared
                    // before the player's position changes.
                    end();
                    player.teleport(destination);
                    player.sendMessage(ChatColor.GREEN + "Recalled!");
                }
            }

            // Stops later runs, removes the bar from every viewer and frees the player's slot in
            // casts.
            private void end() {
                cancel();
                bar.removeAll();
                casts.remove(player.getUniqueId());
            }
        };
        // The entry is stored before the timer starts, so a left-click in between is already
        // refused.
        casts.put(player.getUniqueId(), channel);
        // A delay of 1 and a period of 1 make the first check one tick later and then one check
        // every tick.
        channel.runTaskTimer(FastSurvival.getPlugin(), 1, 1);
        player.sendMessage(ChatColor.LIGHT_PURPLE + "Recalling... stand still.");
    }

    /** The block under the player and its four neighbours are solid. */
    private static boolean onFlatGround(Player player) {
        // The block at the player's feet, stepped down once, is the block they stand on.
        Block below = player.getLocation().getBlock().getRelative(BlockFace.DOWN);
        // Only the four cardinal neighbours are checked, never the diagonals.
        for (BlockFace face : new BlockFace[]{BlockFace.SELF, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST}) {
            if (!below.getRelative(face).getType().isSolid()) {
                return false;
            }
        }
        return true;
    }
}
