// Stand-in for Paper's server (see README): living entities with health, damage, death, equipment and effects.
package standin;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

class LivingImpl extends EntityImpl implements LivingEntity {
    double health = 20, maxHealth = 20;
    final Equipment equipment = new Equipment();
    final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();

    LivingImpl(EntityType type, Location location) { super(type, location); }

    @Override void tick() {
        super.tick();
        effects.replaceAll((type, effect) -> effect.getDuration() == PotionEffect.INFINITE_DURATION ? effect
                : new PotionEffect(type, effect.getDuration() - 1, effect.getAmplifier()));
        effects.values().removeIf(effect -> effect.getDuration() == 0);
    }

    @Override public double getHealth() { return health; }
    /**
     * Out-of-range values are clamped to zero or the maximum here, whereas Paper throws
     * IllegalArgumentException for health below zero or above the maximum.
     */
    @Override public void setHealth(double value) { health = Math.max(0, Math.min(maxHealth, value)); }
    @Override public double getMaxHealth() { return maxHealth; }

    @Override public void setMaxHealth(double value) {
        maxHealth = value;
        health = Math.min(health, value);
    }

    @Override public void damage(double amount) { damage(amount, EntityDamageEvent.DamageCause.CUSTOM); }
    /**
     * The source is ignored and a plain EntityDamageEvent fires with cause ENTITY_ATTACK, whereas
     * Paper credits the damage to the source and fires an EntityDamageByEntityEvent.
     */
    @Override public void damage(double amount, Entity source) { damage(amount, EntityDamageEvent.DamageCause.ENTITY_ATTACK); }

    /** Fires the damage event and, unless it is cancelled, takes its final damage; dies at zero health. */
    void damage(double amount, EntityDamageEvent.DamageCause cause) {
        if (isDead()) return;
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        server().callEvent(event);
        if (event.isCancelled()) return;
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) die();
    }

    void die() {
        dead = true;
        server().callEvent(new EntityDeathEvent(this));
        remove(EntityRemoveEvent.Cause.DEATH);
    }

    /**
     * The eye is always 1.62 above the feet, whatever the entity type, whereas Paper uses each
     * entity's own eye height.
     */
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override public EntityEquipment getEquipment() { return equipment; }

    @Override public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override void save(ConfigurationSection out) {
        super.save(out);
        out.set("health", health);
        out.set("max-health", maxHealth);
        if (equipment.hand != null) out.set("hand", equipment.hand);
        if (equipment.helmet != null) out.set("helmet", equipment.helmet);
        if (equipment.chest != null) out.set("chestplate", equipment.chest);
    }

    @Override void load(ConfigurationSection in) {
        super.load(in);
        maxHealth = in.getDouble("max-health");
        health = in.getDouble("health");
        equipment.hand = in.getItemStack("hand");
        equipment.helmet = in.getItemStack("helmet");
        equipment.chest = in.getItemStack("chestplate");
    }

    @Override String describe() {
        return super.describe() + " health " + Math.round(health * 10) / 10.0 + "/" + maxHealth
                + (effects.isEmpty() ? "" : " effects " + effects.keySet().stream().map(Object::toString).sorted().toList());
    }

    static final class Equipment implements EntityEquipment {
        ItemStack hand, helmet, chest;

        @Override public ItemStack getItemInMainHand() { return hand == null ? new ItemStack(Material.AIR) : hand; }
        @Override public void setItemInMainHand(ItemStack item) { hand = item; }
        @Override public ItemStack getHelmet() { return helmet; }
        @Override public void setHelmet(ItemStack item) { helmet = item; }
        @Override public ItemStack getChestplate() { return chest; }
        @Override public void setChestplate(ItemStack item) { chest = item; }
    }
}
