// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");
    private final NamespacedKey key;

    private PotionEffectType(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.getKey(); }
}
