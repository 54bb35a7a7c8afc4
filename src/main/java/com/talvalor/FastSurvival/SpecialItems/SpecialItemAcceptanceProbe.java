/*
 * Runs the same legacy-migration check inside a scratch directory under the fixture plugin's data
 * folder, using its own SpecialItemStore over "owned" and "legacy" folders. scratch applies the
 * shared fixture guard, accepts only two scratch names and refuses a tree that contains symbolic
 * links. The "run" phase creates legacy id 41, imports it, takes and reserves ids, then deletes
 * the owned copy. The "verify" phase reopens the store and checks that nothing was imported again,
 * that the reservation kept its value, and that no skipped or missing id was reused.
 */
package com.talvalor.FastSurvival.SpecialItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Guarded disposable-scratch proof for the legacy SpecialItem migration. */
public final class SpecialItemAcceptanceProbe {

    private static final String LEGACY = "id=9\nvalue=2.0\nmaxvalue=7.0\n";
    private SpecialItemAcceptanceProbe() {}
    /**
     * Shared by both phases so that verify resolves the reservation made by run.
     */
    private static final UUID OPERATION = UUID.fromString("39f0b55d-4f24-48d9-b46b-8ca377a31dc2");

    public static String run(JavaPlugin fixture, String phase) throws IOException {
        return runInDirectory(scratch(fixture, "special-item-migration-scratch"), phase);
    }

    /**
     * The base folder is made real before the scratch path is resolved, so that the scratch path
     * can be checked to lie under it.
     */
    static Path scratch(JavaPlugin fixture, String name) throws IOException {
        requireFixture(Bukkit.isPrimaryThread(), Boolean.getBoolean("fastsurvival.acceptanceFixture"),
                fixture.getName());
        require(name.equals("special-item-migration-scratch") || name.equals("special-item-identity-scratch"),
                "unknown-fixture-scratch");
        Path base = fixture.getDataFolder().toPath();
        // The folder is created first because toRealPath fails on a path that does not exist.
        Files.createDirectories(base);
        base = base.toRealPath();
        Path scratch = base.resolve(name);
        require(scratch.normalize().startsWith(base), "scratch-outside-fixture-data-folder");
        // An existing scratch tree is walked in full, and a symbolic link anywhere in it refuses
        // the run; try-with-resources closes the open walk stream.
        if (Files.exists(scratch, LinkOption.NOFOLLOW_LINKS))
            try (Stream<Path> paths = Files.walk(scratch)) {
                require(paths.noneMatch(Files::isSymbolicLink),
                        "scratch-must-not-contain-symbolic-links");
            }
        return scratch;
    }

    /**
     * All three conditions must hold: the main thread, the acceptance property set to true by the
     * caller, and the exact fixture plugin name.
     */
    static void requireFixture(boolean mainThread, boolean enabled, String name) {
        if (!mainThread || !enabled || !"FastSurvivalMigrationFixture".equals(name))
            throw new IllegalStateException(
                    "Special-item migration probe requires guarded disposable fixture on main thread");
    }

    static String runInDirectory(Path scratch, String phase) throws IOException {
        Path legacy = scratch.resolve("legacy");
        Path owned = scratch.resolve("owned");
        if (phase.equals("run")) {
            // Run needs a fresh directory; a second run on the same scratch fails here.
            require(!Files.exists(scratch), "scratch-already-exists-use-verify-or-new-disposable-root");
            Files.createDirectories(legacy);
            Files.writeString(legacy.resolve("41.txt"), "id=9\nvalue=2.0\nmaxvalue=7.0\n",
                    StandardOpenOption.CREATE_NEW);
            // Constructing the store imports legacy/41.txt into owned, as the byte check below
            // expects.
            SpecialItemStore store = new SpecialItemStore(owned, legacy);
            require(Files.readString(owned.resolve("41.txt")).equals("id=9\nvalue=2.0\nmaxvalue=7.0\n"),
                    "legacy-import-did-not-preserve-bytes");
            // The first allocation follows the imported id, 41 + 1 = 42, and no file is written
            // for 42.
            require(store.allocate() == 42, "first-allocation-did-not-follow-imported-id");
            int reserved = store.resolve(OPERATION, 3, 10,
                    SpecialItemAcceptanceProbe::initialize);
            // The reservation must skip the taken 42 and take 43.
            require(reserved == 43, "reservation-did-not-preserve-allocation-gap");
            store.set(reserved, "value", "12.0");
            // The high-water mark reaches 44, again with no file, so after 41 is deleted owned
            // holds only 43's data.
            require(store.allocate() == 44, "high-water-not-advanced");
            // The legacy copy is kept so that verify can confirm a reopen does not import it
            // again.
            Files.delete(owned.resolve("41.txt"));
            require(!Files.exists(owned.resolve("42.txt")) && !Files.exists(owned.resolve("44.txt")),
                    "allocation-gap-fixture-invalid");
            return "imported-existing-legacy41-byte-exact reserved43 value12 high-water44 "
                    + "missing42-and44 owned41-deleted-legacy-retained";
        }
        require(phase.equals("verify"), "unknown-migration-phase");
        require(Files.exists(owned.resolve("allocations.txt")), "migration-was-not-prepared");
        require(Files.readString(legacy.resolve("41.txt"))
                .equals("id=9\nvalue=2.0\nmaxvalue=7.0\n"), "legacy-source-mutated");
        require(!Files.exists(owned.resolve("41.txt")), "deleted-import-already-resurrected");
        // Reopening the store is the restart under test.
        SpecialItemStore restarted = new SpecialItemStore(owned, legacy);
        require(!Files.exists(owned.resolve("41.txt")), "restart-reimported-stale-legacy-data");
        require(restarted.resolve(OPERATION, 3, 10, data -> {
            throw new IllegalStateException("ready-reservation-reinitialized");
        }) == 43, "operation-slot-identity-changed");
        require("12.0".equals(restarted.values(43).get("value")), "restart-reset-gameplay-value");
        // The highest id handed out was 44, so the reopened store must yield 45.
        require(restarted.allocate() == 45, "restart-recycled-missing-high-water-allocation");
        // With the ready reservation's file removed, resolve must throw rather than set up a fresh
        // slot.
        Files.delete(owned.resolve("43.txt"));
        boolean refused = false;
        try {
            restarted.resolve(OPERATION, 3, 10, SpecialItemAcceptanceProbe::initialize);
        } catch (IllegalStateException expected) {
            refused = true;
        }
        require(refused && !Files.exists(owned.resolve("43.txt")),
                "missing-ready-data-was-silently-reinitialized");
        // A further reopen must yield 46, one past 45, so neither the missing 43 nor the gap ids
        // are reused.
        require(new SpecialItemStore(owned, legacy).allocate() == 46,
                "later-reopen-recycled-missing-ready-or-gap-id");
        return "restart-no-reimport identity43-value12-preserved next45 "
                + "missing-ready43-failed-closed next46";
    }

    /**
     * The setup callback sets id 10, identity tier 2 and value 0.0, and run then overwrites the
     * value with 12.0.
     */
    private static void initialize(SpecialItemData data) {
        data.setID(10);
        data.setIdentityTier(2);
        data.setValue(0.0);
    }

    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException(reason);
    }
}
