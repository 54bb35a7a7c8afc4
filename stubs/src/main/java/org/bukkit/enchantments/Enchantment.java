// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    public static final Enchantment PROTECTION = new Enchantment("protection");
    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    public static Enchantment getByKey(NamespacedKey key) { return PROTECTION.key.equals(key) ? PROTECTION : null; }

    @Override public NamespacedKey getKey() { return key; }
}
