/*
 * Checks two registered special items on a joined player. carry resolves a fresh data id for an
 * item class, puts that item's stack in the player's inventory, and returns a data handle on the
 * same id. The test reads and sets the item's stored values through that handle while the server
 * applies the item's effects to experience gain and damage.
 */
package com.talvalor.FastSurvival.SpecialItems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The registered items act on a player who carries one. */
class SpecialItemsTest {
    @TempDir
    Path folder;

    /** A fresh item of the class, as a structure chest hands it out, given to the player. */
    private static SpecialItemData carry(Player player, int classId) {
        SpecialItem item = SpecialItemsUtils.byClassId(classId);
        int id = SpecialItemData.resolve(UUID.randomUUID(), 0, classId, item::initializeData);
        player.getInventory().addItem(item.recreateItemStack(id));
        return new SpecialItemData(id);
    }

    @Test
    void trialChamberFortuneAddsAQuarterMoreNearTrialBlocksTwiceAndRecordsIt() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = test.server.join("alex");
            SpecialItemData data = carry(alex, 101);
            // The first 10 experience becomes 12, a bonus of 2. With tuff bricks two blocks east,
            // the next 10 becomes 14, twice that bonus. The item records the bonus total, 2 + 4 =
            // 6.
            test.server.xp(alex, 10);
            assertEquals(12, alex.getTotalExperience());
            alex.getLocation().add(2, 0, 0).getBlock().setType(Material.TUFF_BRICKS);
            test.server.xp(alex, 10);
            assertEquals(26, alex.getTotalExperience());
            assertEquals(6.0, data.getValue());
        }
    }

    @Test
    void aDeflectorTakesOffPartOfEachHitUntilItsChargesAreUsed() {
        try (TestServer test = new TestServer(folder)) {
            Player alex = test.server.join("alex");
            SpecialItemData data = carry(alex, 10);
            // A max of 1.0 allows one charge. The first 10-damage hit is cut to 3.8 and the value
            // reaches the max, so the second hit passes in full.
            data.setMaxValue(1.0);
            test.server.damage(alex, 10);
            assertEquals(20 - 3.8, alex.getHealth(), 1e-9);
            assertEquals(1.0, data.getValue());
            test.server.damage(alex, 10);
            assertEquals(20 - 3.8 - 10, alex.getHealth(), 1e-9);
        }
    }
}
