/*
 * Derives a fixed Voronoi layer layout from a world seed: one XL layer followed by ten small
 * layers. A single java.util.Random sequence is re-seeded after each layer, so every choice
 * depends on the seeds before it, and the same world seed always yields the same layout.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.openhft.hashing.LongHashFunction;

final class MoonVoronoiLayoutFactory {
    static final int SMALL_LAYER_COUNT = 10;

    private MoonVoronoiLayoutFactory() {
    }

    static Layout fromWorldSeed(long worldSeed) {
        Random legacySequence = new Random(worldSeed);
        List<Layer> layers = new ArrayList<>();

        // The first long from the seeded sequence becomes the xxHash seed, and hashing the int 0
        // gives the XL layer seed. That layer has id 0 and a fixed size of 65.
        LongHashFunction xlSeedHash = LongHashFunction.xx(legacySequence.nextLong());
        long xlSeed = xlSeedHash.hashInt(0);
        layers.add(new Layer(0, 65, xlSeed, true));
        // Re-seeding here makes the small-layer hash seed depend on the XL seed rather than on the
        // world seed directly.
        legacySequence.setSeed(xlSeed);

        LongHashFunction smallSeedHash = LongHashFunction.xx(legacySequence.nextLong());
        for (int index = 0; index < SMALL_LAYER_COUNT; index++) {
            // nextInt(3) + 1 gives a value from 1 to 3.
            int chunksInSuperChunk = legacySequence.nextInt(3) + 1;
            // Hashing index + 1 gives ids 1 to 10 and keeps each small layer's seed apart from the
            // XL layer's hash of 0, even though each is produced by its own hash function.
            long layerSeed = smallSeedHash.hashInt(index + 1);
            layers.add(new Layer(index + 1, chunksInSuperChunk, layerSeed, false));
            // Chaining the seed means each layer's size draw comes from the previous layer's seed,
            // so reordering or removing a layer changes every layer after it.
            legacySequence.setSeed(layerSeed);
        }

        // The layer list is copied into an immutable list holding 11 layers.
        return new Layout(List.copyOf(layers));
    }

    record Layout(List<Layer> layers) {
    }

    record Layer(int id, int chunksInSuperChunk, long seed, boolean xl) {
    }
}
