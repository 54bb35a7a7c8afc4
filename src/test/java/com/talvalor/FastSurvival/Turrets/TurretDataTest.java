/*
 * Checks that turret data is kept per world location, with 150 health for a new turret. It also
 * checks that an old TurretData object is carried over field by field. Migrating an object with
 * nothing set returns null; with location, id, health, owner and friends set, a fresh view at that
 * location reads all four back.
 */
package com.talvalor.FastSurvival.Turrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TurretDataTest {
    @TempDir
    Path folder;

    @Test
    void turretDataLivesInTheChunkAndOldDataMigratesIntoIt() {
        try (TestServer test = new TestServer(folder)) {
            Location at = new Location(Bukkit.getWorld("world"), 10, 64, -3);
            assertFalse(ModernTurretData.isTurret(at));
            // getOrCreate with id 7 at an empty location turns it into a turret, and a separate
            // view at the same location reads 150 health.
            ModernTurretData.getOrCreate(at, 7);
            assertTrue(ModernTurretData.isTurret(at));
            assertEquals(150, new ModernTurretData(at).getHealth());

            TurretData old = new TurretData();
            // A TurretData with no location set migrates to null.
            assertNull(ModernTurretData.migrateFromOld(old));
            old.location = new Location(Bukkit.getWorld("world"), 12, 64, -3);
            old.iId = 3;
            old.health = 90;
            old.owner = "alex";
            old.friendlyPlayers = new ArrayList<>(List.of("bob", "cy"));
            ModernTurretData.migrateFromOld(old);
            // A new view built from only the location reads the migrated values, so the data lives
            // at that location and not in the old object.
            ModernTurretData migrated = new ModernTurretData(old.location);
            assertEquals(3, migrated.getId());
            assertEquals(90, migrated.getHealth());
            assertEquals("alex", migrated.getOwner());
            assertEquals(List.of("bob", "cy"), migrated.getFriendlyPlayers());
        }
    }
}
