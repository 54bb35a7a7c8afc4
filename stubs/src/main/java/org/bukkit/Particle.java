// Stand-in for Paper's API (see README): only the members FastSurvival calls.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, BLOCK, CAMPFIRE_SIGNAL_SMOKE, CLOUD, DRAGON_BREATH, DUST, END_ROD, EXPLOSION, EXPLOSION_EMITTER,
    FLAME, FLASH, HAPPY_VILLAGER, LARGE_SMOKE, PORTAL, SMOKE, TOTEM_OF_UNDYING;

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null colour is accepted here, while Bukkit's DustOptions rejects it with
         * IllegalArgumentException.
         */
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
