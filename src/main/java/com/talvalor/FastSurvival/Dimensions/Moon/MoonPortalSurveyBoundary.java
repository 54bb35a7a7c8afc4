/*
 * Lists the block offsets along the edges of a box centred on a point, 5 blocks out on x and z and
 * 6 on y. Offsets come out in a fixed, repeatable order.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class MoonPortalSurveyBoundary {
    record Offset(int x, int y, int z) {
    }

    private MoonPortalSurveyBoundary() {
    }

    // Offsets along the twelve edges of the survey box (5 around, 6 above/below), without duplicates.
    static List<Offset> offsets() {
        // The three passes share the eight corners, and the set drops those repeats. That gives 44
        // + 52 + 44 = 140 additions, minus 16 duplicates, for 124 offsets. The LinkedHashSet also
        // keeps first-insertion order.
        Set<Offset> offsets = new LinkedHashSet<>();

        for (int x = -5; x <= 5; x++) {
            for (int y : new int[]{-6, 6}) {
                for (int z : new int[]{-5, 5}) {
                    offsets.add(new Offset(x, y, z));
                }
            }
        }
        for (int y = -6; y <= 6; y++) {
            for (int x : new int[]{-5, 5}) {
                for (int z : new int[]{-5, 5}) {
                    offsets.add(new Offset(x, y, z));
                }
            }
        }
        for (int z = -5; z <= 5; z++) {
            for (int x : new int[]{-5, 5}) {
                for (int y : new int[]{-6, 6}) {
                    offsets.add(new Offset(x, y, z));
                }
            }
        }

        // The caller receives a new mutable list in the set's insertion order.
        return new ArrayList<>(offsets);
    }
}
