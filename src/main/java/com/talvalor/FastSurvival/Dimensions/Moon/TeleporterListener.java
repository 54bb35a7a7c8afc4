package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The Moon portal: a stone button inside a frame of iron blocks, iron bars and wooden buttons. A
 * press surveys the box around the button; with enough energy the player and the portal go
 * between the Earth and the Moon, otherwise the player gets the diagnostic book and the status
 * signs show the reading. Entering or leaving the Moon applies or clears its low gravity.
 */
public class TeleporterListener implements Listener {
    static final double REQUIRED_ENERGY = 940.0;
    private static final List<PotionEffect> MOON_EFFECTS = List.of(
            new PotionEffect(PotionEffectType.JUMP_BOOST, PotionEffect.INFINITE_DURATION, 1),
            new PotionEffect(PotionEffectType.SLOW_FALLING, PotionEffect.INFINITE_DURATION, 0));

    /** The survey box: 5 blocks around the button and 6 above or below it. */
    private static List<Block> surveyBox(Location button) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -6; dy <= 6; dy++) {
                for (int dz = -5; dz <= 5; dz++) blocks.add(button.getBlock().getRelative(dx, dy, dz));
            }
        }
        return blocks;
    }

    /** Counts the parts and sums the energy by the diagnostic book's Block Values page. */
    public static MoonPortalReading surveyMoonPortal(Location button) {
        Map<Material, Integer> counts = new LinkedHashMap<>();
        int woodenButtons = 0;
        for (Block block : surveyBox(button)) {
            if (Tag.WOODEN_BUTTONS.isTagged(block.getType())) woodenButtons++;
            else counts.merge(block.getType(), 1, Integer::sum);
        }
        int iron = counts.getOrDefault(Material.IRON_BLOCK, 0), bars = counts.getOrDefault(Material.IRON_BARS, 0);
        int diamonds = counts.getOrDefault(Material.DIAMOND_BLOCK, 0), gold = counts.getOrDefault(Material.GOLD_BLOCK, 0);
        int coal = counts.getOrDefault(Material.COAL_BLOCK, 0), lamps = counts.getOrDefault(Material.REDSTONE_LAMP, 0);
        int fences = counts.getOrDefault(Material.NETHER_BRICK_FENCE, 0);
        List<MoonPortalReading.Contribution> contributions = new ArrayList<>();
        contribute(contributions, "Diamond block", diamonds, diamonds == 0 ? 0 : 225 + (diamonds > 1 ? 168 : 0) + 150.0 * Math.max(0, diamonds - 2));
        contribute(contributions, "Gold block", gold, gold == 0 ? 0 : 100);
        contribute(contributions, "Coal block", coal, coal == 0 ? 0 : 45 + 12.0 * (coal - 1));
        contribute(contributions, "Redstone lamp", lamps, lamps == 0 ? 0 : 50);
        contribute(contributions, "Iron block", iron, 38.0 * iron);
        contribute(contributions, "Nether fence", fences, fences == 0 ? 0 : 60 + 5.0 * (fences - 1));
        contribute(contributions, "Iron bars", bars, 5.0 * bars);
        MoonPortalReading reading = new MoonPortalReading(iron, bars, woodenButtons, diamonds, gold, lamps, 0, List.of());
        // Below the part minimum the frame carries no charge at all.
        if (!reading.meetsMinimumParts()) return reading;
        return new MoonPortalReading(iron, bars, woodenButtons, diamonds, gold, lamps,
                contributions.stream().mapToDouble(MoonPortalReading.Contribution::energy).sum(), contributions);
    }

    private static void contribute(List<MoonPortalReading.Contribution> contributions, String label, int count, double energy) {
        if (count > 0) contributions.add(new MoonPortalReading.Contribution(label, count, energy));
    }

    public static double detectMoonPortal(Location button) {
        return surveyMoonPortal(button).energy();
    }

    @EventHandler
    public void onButton(PlayerInteractEvent event) {
        Block button = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || button == null || button.getType() != Material.STONE_BUTTON) return;
        Player player = event.getPlayer();
        MoonPortalReading reading = surveyMoonPortal(button.getLocation());
        if (reading.meetsMinimumParts() && reading.energy() >= REQUIRED_ENERGY) {
            World destination = Bukkit.getWorlds().stream()
                    .filter(world -> MoonUtils.IsMoon(button.getWorld()) ? MoonUtils.IsEarth(world) : MoonUtils.IsMoon(world))
                    .findFirst().orElse(null);
            if (destination != null) transport(player, button, destination);
            return;
        }
        MoonPortalDiagnosticBook.giveOrUpdate(player, reading, REQUIRED_ENERGY);
        for (Block block : surveyBox(button.getLocation())) {
            if (MoonPortalStatusSign.isDesignated(block)) MoonPortalStatusSign.update((Sign) block.getState(), reading, REQUIRED_ENERGY);
        }
        // Shows the edges of the box the survey reads.
        for (MoonPortalSurveyBoundary.Offset offset : MoonPortalSurveyBoundary.offsets()) {
            button.getWorld().spawnParticle(Particle.END_ROD, button.getLocation().add(offset.x() + 0.5, offset.y() + 0.5, offset.z() + 0.5), 1);
        }
    }

    /**
     * Moves the portal's blocks, its buttons and its status signs to the same x and z in the
     * destination, its lowest block on the surface there, removes them from the old site, and
     * brings the player to the surface beside it.
     */
    private static void transport(Player player, Block button, World destination) {
        Map<Block, BlockData> portal = new LinkedHashMap<>();
        for (Block block : surveyBox(button.getLocation())) {
            Material type = block.getType();
            if (MoonPortalMaterialRoles.TRANSPORTED.contains(type.name()) || type == Material.STONE_BUTTON
                    || Tag.WOODEN_BUTTONS.isTagged(type) || MoonPortalStatusSign.isDesignated(block)) {
                portal.put(block, block.getBlockData());
            }
        }
        int lowest = portal.keySet().stream().mapToInt(Block::getY).min().orElse(button.getY());
        int lift = destination.getHighestBlockYAt(button.getX(), button.getZ()) + 1 - lowest;
        portal.forEach((block, data) -> destination.getBlockAt(block.getX(), block.getY() + lift, block.getZ()).setBlockData(data, false));
        portal.keySet().forEach(block -> MoonPortalStatusSign.copyTo(block, destination.getBlockAt(block.getX(), block.getY() + lift, block.getZ())));
        portal.keySet().forEach(block -> block.setType(Material.AIR, false));
        MoonPortalReading arrived = surveyMoonPortal(destination.getBlockAt(button.getX(), button.getY() + lift, button.getZ()).getLocation());
        for (Block block : portal.keySet()) {
            Block moved = destination.getBlockAt(block.getX(), block.getY() + lift, block.getZ());
            if (MoonPortalStatusSign.isDesignated(moved)) MoonPortalStatusSign.update((Sign) moved.getState(), arrived, REQUIRED_ENERGY);
        }
        Location to = player.getLocation().clone();
        to.setWorld(destination);
        to.setY(destination.getHighestBlockYAt(to.getBlockX(), to.getBlockZ()) + 1);
        player.teleport(to);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        switch (MoonPotionEffectTransition.between(MoonUtils.IsMoon(event.getFrom()), MoonUtils.IsMoon(player.getWorld()))) {
            case APPLY -> MOON_EFFECTS.forEach(player::addPotionEffect);
            case CLEAR -> MOON_EFFECTS.forEach(effect -> player.removePotionEffect(effect.getType()));
            case NONE -> { }
        }
    }
}
