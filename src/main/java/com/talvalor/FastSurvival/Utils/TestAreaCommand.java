/*
 * Handles the /ta command and the clicks in its structure selector, so a player can pick a test
 * structure and have it built at their feet. A click in the selector stores the chosen structure
 * string for that player in attached. /ta gen reads that entry, or takes a name given as an
 * argument, and passes its first word to build. build picks a builder by that word and reports the
 * outcome in chat. The auto set makes a click build at once as well as attach. Both collections
 * are keyed by player UUID and live only in this instance's memory.
 */
package com.talvalor.FastSurvival.Utils;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.Dimensions.Moon.EscapeComplexPlan;
import com.talvalor.FastSurvival.Dimensions.Moon.MiniMazePopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonEscapeComplexPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonUtils;
import com.talvalor.FastSurvival.Dimensions.Moon.SampleTeleporter;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloPopulator;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Generation.LiveWorldRegion;
import com.talvalor.FastSurvival.NetherStructures.NetherHutPopulator;
import com.talvalor.FastSurvival.OverworldStructures.AbandonedMoonPortalSite;
import com.talvalor.FastSurvival.OverworldStructures.GraveyardPlan;
import com.talvalor.FastSurvival.OverworldStructures.GraveyardPopulator;
import com.talvalor.FastSurvival.OverworldStructures.HotAirBalloonPopulator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * /ta: the structure selector attaches a test structure to the player (until the server stops),
 * /ta gen builds it where the player stands through its manual builder, /ta gen &lt;structure&gt;
 * builds one by name, /ta auto builds on attach, /ta clear detaches.
 */
public class TestAreaCommand implements CommandExecutor, Listener {
    /**
     * Matched against the open view's title to tell the selector apart from every other inventory,
     * so it must be the exact coloured title the selector is opened with.
     */
    private static final String SELECTOR = ChatColor.DARK_GREEN + "TestArea Structure Selector";
    /**
     * Maps each player UUID to the selector's structure string; an entry stays until /ta clear or
     * a later click replaces it.
     */
    private final Map<UUID, String> attached = new HashMap<>();
    /**
     * Players for whom a selector click also builds the structure straight away.
     */
    private final Set<UUID> auto = new HashSet<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and command blocks have no location to build at, so only players go further.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command!");
            return true;
        }
        if (args.length == 0) {
            TestAreaGUI.openStructureSelector(player);
        } else if (args[0].equalsIgnoreCase("gen")) {
            // A name typed after gen wins over the attached one and is lowercased; the attached
            // string is not. Only the first word of either is passed on, so an attached "maze
            // extra" would build maze.
            String structure = args.length > 1 ? args[1].toLowerCase() : attached.get(player.getUniqueId());
            if (structure == null) player.sendMessage(ChatColor.RED + "No structure attached: use /ta and click one.");
            else build(player, structure.split(" ")[0]);
        } else if (args[0].equalsIgnoreCase("auto")) {
            // Toggles membership in one expression. add returns true for a player not yet in the
            // set, which gives on. Otherwise remove runs and returns true, and its negation gives
            // off.
            boolean on = auto.add(player.getUniqueId()) || !auto.remove(player.getUniqueId());
            player.sendMessage(ChatColor.YELLOW + "Auto-generation " + (on ? "on" : "off") + ".");
        } else if (args[0].equalsIgnoreCase("clear")) {
            // Only the attachment goes; the auto setting is kept.
            attached.remove(player.getUniqueId());
            player.sendMessage(ChatColor.YELLOW + "TestArea structure cleared.");
        } else {
            // Returning false makes Bukkit show the command's usage text for an unknown
            // subcommand.
            return false;
        }
        return true;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Every inventory click on the server reaches this handler, so anything but the selector
        // is left untouched.
        if (!SELECTOR.equals(event.getView().getTitle())) return;
        // Cancelling before any other check keeps items from being taken out of the selector, even
        // on empty slots or the Close button.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (!(event.getWhoClicked() instanceof Player player) || item == null || !item.hasItemMeta()) return;
        // The item's display name maps to a structure string, or null when it names none.
        String structure = TestAreaGUI.getStructureCommand(item.getItemMeta().getDisplayName());
        // A null structure still goes on for the Close item, which only closes the view; any other
        // unmatched item does nothing.
        if (structure == null && !ChatColor.stripColor(item.getItemMeta().getDisplayName()).equals("Close")) return;
        // Paper forbids closing the view inside a click handler: it closes on the next tick.
        Bukkit.getScheduler().runTask(FastSurvival.getPlugin(), () -> {
            player.closeInventory();
            // A Close click ends here, with nothing attached.
            if (structure == null) return;
            // Replaces any earlier attachment for this player.
            attached.put(player.getUniqueId(), structure);
            player.sendMessage(ChatColor.GREEN + "Attached " + structure + " to your TestArea. Use /ta gen to build it.");
            // With auto on, the fresh pick is built at once, just as /ta gen would build it.
            if (auto.contains(player.getUniqueId())) build(player, structure.split(" ")[0]);
        });
    }

    /** Builds the structure where the player stands, through the manual builder the code has for it. */
    private static void build(Player player, String structure) {
        World world = player.getWorld();
        // These are the block coordinates of the player's feet. Most builders take only x and z
        // and find their own height. x >> 4 turns a coordinate into a chunk coordinate: 17 >> 4 =
        // 1 and -1 >> 4 = -1.
        int x = player.getLocation().getBlockX(), z = player.getLocation().getBlockZ();
        // Each case yields the chat line to send, or null when this method should send nothing.
        String result = switch (structure) {
            case "maze" -> MiniMazePopulator.generateManual(world, x, z) ? "Maze generated." : "No maze fits here.";
            case "moonportal" -> {
                // Yields null, so this command sends no message of its own for the moon portal.
                SampleTeleporter.generateForPlayer(player.getLocation().getBlock().getLocation(), player);
                yield null;
            }
            case "graveyard" -> {
                // A graveyard always queues chest or spawner contents, so a new operation shows it stands.
                int queued = GeneratedBlockStateQueue.status().enqueued();
                // Builds a catalog holding only the graveyard's reservation source. With a fresh
                // unseeded Random, the populator then runs on the player's chunk as world
                // generation would.
                new GraveyardPopulator(new GenerationReservations.Catalog(List.of(GraveyardPlan.reservationSource()), List.of()))
                        .populate(world, new Random(), world.getChunkAt(x >> 4, z >> 4));
                yield GeneratedBlockStateQueue.status().enqueued() > queued ? "Graveyard generated." : "No graveyard fits here.";
            }
            // The nested switch names every result kind and has no default. A new kind of result
            // therefore fails to compile here until it gets its own case.
            case "hotairballoon" -> switch (HotAirBalloonPopulator.generateManualResult(world, x, z)) {
                case HotAirBalloonPopulator.ManualGenerationResult.Success success -> "Hot air balloon generated.";
                case HotAirBalloonPopulator.ManualGenerationResult.SuppressedByArbitration won ->
                        "Suppressed: the generated balloon of chunk " + won.winningChunkX() + ", " + won.winningChunkZ() + " wins here.";
                case HotAirBalloonPopulator.ManualGenerationResult.Failed failed -> "No hot air balloon fits here.";
            };
            case "moonescapecomplex" -> {
                // As the populator's own World entry: a complex builds only on the Moon.
                if (!MoonUtils.IsMoon(world)) yield "No moon escape complex fits here: it builds only on the Moon.";
                // Takes the complex planned for the player's chunk; orElseThrow throws
                // NoSuchElementException when the plan returns none.
                EscapeComplexPlan.Candidate complex = EscapeComplexPlan.candidate(world.getSeed(), x >> 4, z >> 4, true).orElseThrow();
                // Only the first rectangle of the footprint decides which chunks are submitted.
                GenerationReservations.Rectangle area = complex.reservation().footprint().getFirst();
                MoonEscapeComplexPopulator populator = new MoonEscapeComplexPopulator(
                        new GenerationReservations.Catalog(List.of(MoonEscapeComplexPopulator.reservationSource()), List.of()));
                boolean placed = false;
                // Visits every chunk the rectangle touches, both ends included: a rectangle from x
                // 30 to 70 covers chunks 30 >> 4 = 1 to 70 >> 4 = 4.
                for (int chunkX = area.minX() >> 4; chunkX <= area.maxX() >> 4; chunkX++) {
                    for (int chunkZ = area.minZ() >> 4; chunkZ <= area.maxZ() >> 4; chunkZ++) {
                        // Every chunk is submitted, because submit runs before |= combines the
                        // results. One accepted chunk is enough to report the complex as queued.
                        placed |= populator.submit(world, chunkX, chunkZ, LiveWorldRegion.of(world), complex);
                    }
                }
                yield placed ? "Moon escape complex queued; it stands once its chunks are loaded." : "No moon escape complex fits here.";
            }
            case "netherhut" -> NetherHutPopulator.generateManual(world, x, z) ? "Nether hut generated."
                    : "No nether hut here: it needs a nether chunk whose x + z is odd, with room for it.";
            case "missilesilo" -> {
                // Starts from the highest block in the player's column.
                new MissileSiloPopulator().generate(world.getHighestBlockAt(x, z).getLocation());
                yield "Missile silo built.";
            }
            case "moonportalsite" -> {
                AbandonedMoonPortalSite.buildAt(world.getHighestBlockAt(x, z));
                yield "Abandoned Moon portal site built.";
            }
            // Any other word, including a typed name that has no builder here, only gets this
            // reply.
            default -> structure + " is not available.";
        };
        if (result != null) player.sendMessage(ChatColor.YELLOW + result);
    }
}
