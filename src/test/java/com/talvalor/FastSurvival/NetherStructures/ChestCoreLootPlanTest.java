/*
 * Draws chest core loot plans from the live catalogue for 2000 seeded Random instances and gathers
 * every material named by a material stack. It then checks that the cocoa item appears and the pod
 * block never does. Each seed gives the same draw on every run, so the gathered set is
 * reproducible.
 */
package com.talvalor.FastSurvival.NetherStructures;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChestCoreLootPlanTest {
    @TempDir
    Path folder;

    /** COCOA is the pod block; the item a chest holds is COCOA_BEANS. */
    @Test
    void aChestCoreHoldsCocoaBeansNotThePodBlock() {
        try (TestServer test = new TestServer(folder)) {
            Set<String> materials = new HashSet<>();
            // Seeds 0 through 1999 are swept because one draw fills only some slots, and the cocoa
            // entry must turn up at least once for the first assertion to pass.
            for (int seed = 0; seed < 2000; seed++) {
                ChestCoreLootPlan.draw(new Random(seed), ChestCorePopulator.liveCatalogue()).slots().forEach(slotted -> {
                    // Only MaterialStack entries carry a material name; every other kind of
                    // slotted entry is skipped.
                    if (slotted.entry() instanceof ChestCoreLootPlan.MaterialStack stack) materials.add(stack.material());
                });
            }
            assertTrue(materials.contains("COCOA_BEANS"));
            assertFalse(materials.contains("COCOA"));
        }
    }
}
