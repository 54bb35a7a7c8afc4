/*
 * Gives the plugin's special bows their effects. When a marked bow fires, onShoot copies the bow's
 * type name from its persistent data onto the arrow under the same key, and the multi bow adds
 * four more arrows. When a typed arrow lands, onHit reads the name back and runs the matching
 * effect on the struck entity or at the air block in front of the struck face. The key from
 * typeKey is shared with the bow items made elsewhere, so both sides must use the same namespace
 * and name. Arrows spawned through launch carry no type, so their hits trigger nothing here.
 */
package com.talvalor.FastSurvival.Bows;

import com.talvalor.FastSurvival.FastSurvival;
import com.talvalor.FastSurvival.MobIntelligence.BossWeapons;
import com.talvalor.FastSurvival.Utils.Utils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** The special bows' effects: a shot arrow carries its bow's type, and its hit does what the lore says. */
public final class BowUtils implements Listener {
    public enum BowType { ENDER, MAGNETIC, EXPLOSIVE, TORCH, BOUNCY, ICY, WATER, WITHER, MULTI, ELECTRIC, SKY_EXPLOSIVE, SKY_JET }

    /**
     * Built fresh on each call; NamespacedKey compares by namespace and key, so every call matches
     * the same stored entry.
     */
    static NamespacedKey typeKey() {
        return new NamespacedKey(FastSurvival.getPlugin(), "bow_type");
    }

    /**
     * Null for a missing item, an item without meta or one without the marker, so ordinary bows
     * pass through unchanged.
     */
    private static BowType typeOf(ItemStack bow) {
        if (bow == null || !bow.hasItemMeta()) {
            return null;
        }
        String type = bow.getItemMeta().getPersistentDataContainer().get(typeKey(), PersistentDataType.STRING);
        return type == null ? null : BowType.valueOf(type);
    }

    /**
     * Cancelled shots are skipped, so their arrows never get a type.
     */
    @EventHandler(ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        BowType type = typeOf(event.getBow());
        if (type == null) {
            return;
        }
        event.getProjectile().getPersistentDataContainer().set(typeKey(), PersistentDataType.STRING, type.name());
        if (type == BowType.MULTI) {
            // Four more arrows fan out around the first.
            LivingEntity shooter = event.getEntity();
            Vector velocity = event.getProjectile().getVelocity();
            for (int i = 0; i < 4; i++) {
                // Rotating about the vertical axis keeps the shot's pitch and speed; for i = 0..3
                // the angles are -8, -16, 8 and 16 degrees, two on each side of the first arrow.
                Vector spread = velocity.clone().rotateAroundAxis(new Vector(0, 1, 0), Math.toRadians(i < 2 ? -8 - 8 * i : 8 * (i - 1)));
                // The extra arrows start at the shooter's eyes rather than where the first arrow
                // is.
                launch(shooter, shooter.getEyeLocation(), spread);
            }
        }
    }

    @EventHandler
    public void onHit(ProjectileHitEvent event) {
        // Only arrows fired by a living entity count; arrows with any other shooter, or none, end
        // here.
        if (!(event.getEntity() instanceof Arrow arrow) || !(arrow.getShooter() instanceof LivingEntity shooter)) {
            return;
        }
        String type = arrow.getPersistentDataContainer().get(typeKey(), PersistentDataType.STRING);
        if (type == null) {
            return;
        }
        Entity hit = event.getHitEntity();
        Block block = event.getHitBlock();
        // Where the arrow ends: in front of the block face it struck, or where the entity stood.
        Location landing = block != null ? block.getRelative(event.getHitBlockFace()).getLocation()
                : arrow.getLocation();
        // Effects that need a struck entity do nothing on a block hit, while explosive, torch,
        // water, electric and sky jet act at the landing point either way.
        switch (BowType.valueOf(type)) {
            case ENDER -> {
                if (hit != null) shooter.teleport(hit.getLocation());
            }
            case MAGNETIC -> {
                // The velocity is replaced, not added to: it is the vector Utils.CrearVector
                // builds between the two locations, scaled to length 1.5.
                if (hit != null) hit.setVelocity(Utils.CrearVector(hit.getLocation(), shooter.getLocation()).normalize().multiply(1.5));
            }
            // Power 2 without fire; the last argument lets the blast break blocks.
            case EXPLOSIVE -> landing.getWorld().createExplosion(landing, 2f, false, true);
            case TORCH -> placeIfAir(landing.getBlock(), Material.TORCH);
            case BOUNCY -> {
                if (hit != null) bounce(shooter, hit);
            }
            case ICY -> {
                // 100 ticks is five seconds, and amplifier 4 is Slowness V.
                if (hit instanceof LivingEntity living) living.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 4));
            }
            case WATER -> placeIfAir(landing.getBlock(), Material.WATER);
            // Math.min caps the heal at the shooter's maximum, so 19 of 20 health becomes 20, not
            // 21.
            case WITHER -> {
                // Half of an arrow's 4 damage comes back to the shooter.
                if (hit instanceof LivingEntity) shooter.setHealth(Math.min(shooter.getMaxHealth(), shooter.getHealth() + 2));
            }
            case ELECTRIC -> landing.getWorld().strikeLightning(landing);
            case SKY_EXPLOSIVE -> {
                // The homing TNT starts one block above the shooter's eyes and is only launched
                // when a living entity was hit.
                if (hit instanceof LivingEntity living) BossWeapons.createHomingTNT(shooter.getEyeLocation().add(0, 1, 0), living, 2f);
            }
            case SKY_JET -> {
                Location feet = shooter.getLocation();
                // Each point on the line from the shooter's feet to the landing point gets a snow
                // block one below it, where that space is air, laying a path before the teleport.
                for (Vector point : Utils.getLineBetweenPoints(feet.toVector(), landing.toVector())) {
                    placeIfAir(point.toLocation(feet.getWorld()).add(0, -1, 0).getBlock(), Material.SNOW_BLOCK);
                }
                // The half-block offset centres the shooter on the block when the landing point is
                // a block corner.
                shooter.teleport(landing.clone().add(0.5, 0, 0.5));
            }
            // The multi bow's work is done when it fires, so its hits do nothing extra.
            case MULTI -> {
            }
        }
    }

    private static void placeIfAir(Block block, Material material) {
        if (block.getType().isAir()) {
            block.setType(material);
        }
    }

    /** A new, plain arrow flies on from the entity hit to the nearest other living entity within eight blocks. */
    private static void bounce(LivingEntity shooter, Entity hit) {
        Entity next = null;
        // Keeps the living entity, other than the shooter, that is closest to the hit entity; the
        // search box reaches 8 blocks sideways and 4 up and down.
        for (Entity near : hit.getNearbyEntities(8, 4, 8)) {
            if (near instanceof LivingEntity && near != shooter
                    && (next == null || near.getLocation().distance(hit.getLocation()) < next.getLocation().distance(hit.getLocation()))) {
                next = near;
            }
        }
        if (next != null) {
            // The new arrow starts 1.5 blocks above the hit entity's feet and aims one block above
            // the target's feet, at speed 2.
            Location from = hit.getLocation().add(0, 1.5, 0);
            launch(shooter, from, Utils.CrearVector(from, next.getLocation().add(0, 1, 0)).normalize().multiply(2));
        }
    }

    private static void launch(LivingEntity shooter, Location from, Vector velocity) {
        // The consumer runs before the arrow enters the world, so it never exists without its
        // velocity and shooter.
        from.getWorld().spawn(from, Arrow.class, arrow -> {
            arrow.setVelocity(velocity);
            arrow.setShooter(shooter);
        });
    }
}
