/*
 * Acceptance check that runs inside a live server against the enabled FastSurvival plugin's own
 * data. It proves that a legacy special-item record was imported byte for byte and that its state
 * survives a restart. The "run" phase checks the prepared inputs, writes a receipt naming this
 * JVM, takes ids and makes one reservation, then changes two values. The "verify" phase must run
 * in a later JVM, and it checks that those changes persisted and that no skipped id was handed out
 * again. Any failed check throws IllegalStateException with a short reason.
 */
package com.talvalor.FastSurvival.SpecialItems;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class LiveSpecialItemBootstrapAcceptanceProbe {

    /**
     * The id under which the legacy record is stored, loaded and recorded as the high-water mark;
     * every expected id is derived from it, for example SEED + 2 = 730003 for the reserved slot.
     */
    static final int SEED = 730001;
    /**
     * The exact bytes expected in both the legacy source and the imported copy.
     */
    static final String LEGACY = "id=9\nvalue=2.0\nmaxvalue=7.0\n";
    /**
     * A fixed identity passed to resolve in both phases, so that verify finds the reservation made
     * by run.
     */
    static final UUID OPERATION = UUID.fromString("55229a34-dbb5-4cef-bb77-194daef6ed11");
    // Identifies this JVM by its PID and start time.
    private static final UUID JVM = UUID.nameUUIDFromBytes((ProcessHandle.current().pid() + ":"
            + ManagementFactory.getRuntimeMXBean().getStartTime()).getBytes(StandardCharsets.UTF_8));

    private LiveSpecialItemBootstrapAcceptanceProbe() {
    }

    /**
     * Accepts only the fixture plugin, on the main thread, with the fastsurvival.acceptanceFixture
     * property set; both plugin folders must resolve to their expected places under the working
     * directory.
     */
    public static String run(JavaPlugin fixture, String phase) throws IOException {
        SpecialItemAcceptanceProbe.requireFixture(Bukkit.isPrimaryThread(),
                Boolean.getBoolean("fastsurvival.acceptanceFixture"), fixture.getName());
        Path root = Path.of("").toAbsolutePath().normalize();
        Plugin product = Bukkit.getPluginManager().getPlugin("FastSurvival");
        require(product instanceof JavaPlugin && product.isEnabled(), "live-product-not-enabled");
        // toRealPath throws IOException when a folder is missing, so that case ends with an
        // exception rather than a reason string.
        require(product.getDataFolder().toPath().toRealPath().equals(
                root.resolve("plugins/FastSurvival").toRealPath()), "unexpected-live-product-folder");
        require(fixture.getDataFolder().toPath().toRealPath().equals(
                root.resolve("plugins/FastSurvivalMigrationFixture").toRealPath()), "unexpected-fixture-folder");
        return runInRoot(root, phase, JVM);
    }

    /**
     * Ties the marker file to this exact absolute root and seed, so a root copied to another
     * location fails the provenance check.
     */
    static String marker(Path root) {
        return "FASTSURVIVAL_LEGACY_BOOTSTRAP_V1\nroot=" + root.toAbsolutePath().normalize()
                + "\nseed=" + SEED + "\n";
    }

    /**
     * Takes the process identity as a parameter; run passes JVM, which lets verify tell a later
     * process apart from the one that wrote the receipt.
     */
    static String runInRoot(Path root, String phase, java.util.UUID process) throws IOException {
        require(phase.equals("run") || phase.equals("verify"), "unknown-live-bootstrap-phase");
        root = root.toAbsolutePath().normalize();
        // A root reached through a link has a different real path and is refused.
        require(root.toRealPath().equals(root), "root-must-not-be-linked");
        Path marker = root.resolve("legacy-bootstrap.fixture");
        Path source = root.resolve("SpecialItemData/" + SEED + ".txt");
        Path owned = root.resolve("plugins/FastSurvival/special-items");
        Path imported = owned.resolve(SEED + ".txt");
        Path receipt = root.resolve("legacy-bootstrap.started");
        Path verified = root.resolve("legacy-bootstrap.verified");
        // Each input must be a regular file that is not a link and whose real path equals its
        // plain path, which also rules out linked parent directories.
        for (Path file : new Path[] {marker, source, imported, owned.resolve("allocations.txt")}) {
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    && file.toRealPath().equals(file), "missing-or-linked-bootstrap-input:" + file.getFileName());
        }
        require(Files.readString(marker).equals(marker(root)), "bootstrap-provenance-mismatch");
        require(Files.readString(source).equals(LEGACY), "legacy-source-changed");
        // Once the verified file exists, both phases refuse to run, so each prepared root allows
        // at most one run/verify cycle.
        require(!Files.exists(verified, LinkOption.NOFOLLOW_LINKS), "bootstrap-already-verified");
        SpecialItemData legacy = new SpecialItemData(SEED);
        require(legacy.exists() && legacy.getID() == 9, "live-store-not-bound-to-imported-identity");
        if (phase.equals("run")) {
            // The receipt is written with CREATE_NEW below, so a second run on this root fails
            // either here or at that write.
            require(!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS), "bootstrap-already-started");
            require(Files.readString(imported).equals(LEGACY), "live-import-not-byte-exact");
            require(Files.readString(owned.resolve("allocations.txt")).equals("highWater=" + SEED + "\n"),
                    "bootstrap-not-fresh-or-other-allocation-already-occurred");
            require(legacy.getValue().doubleValue() == 2, "unexpected-imported-value");
            // The receipt is written before any state changes, so if a later step throws, a rerun
            // is refused instead of repeating part of the work.
            Files.writeString(receipt, process + "\n", StandardOpenOption.CREATE_NEW);

            // This call takes 730001 + 1 = 730002 without creating its file, leaving a gap that
            // must stay missing.
            require(SpecialItemData.getNextiId() == SEED + 1, "import-high-water-not-used");
            // The reservation must skip the taken 730002 and land on 730003, with initialize
            // passed as its setup callback.
            int reserved = SpecialItemData.resolve(OPERATION, 3, 10,
                    LiveSpecialItemBootstrapAcceptanceProbe::initialize);
            require(reserved == SEED + 2, "reservation-recycled-allocation-gap");
            new SpecialItemData(reserved).setValue(12.0);
            legacy.setValue(6.0);
            // Takes 730004, which also remains without a file; the high-water mark is now 730004.
            require(SpecialItemData.getNextiId() == SEED + 3, "unexpected-later-allocation");
            require(!Files.exists(owned.resolve((SEED + 1) + ".txt"))
                    && !Files.exists(owned.resolve((SEED + 3) + ".txt")), "missing-file-gap-not-created");
            return "live-onEnable-import-byte-exact seed" + SEED + " value6 operation-slot" + reserved
                    + "-value12 high-water" + (SEED + 3);
        }

        require(Files.isRegularFile(receipt, LinkOption.NOFOLLOW_LINKS)
                && receipt.toRealPath().equals(receipt), "missing-bootstrap-run-receipt");
        UUID prior = UUID.fromString(Files.readString(receipt).strip());
        // A matching identity would mean verify is running in the same JVM as run, which would not
        // show persistence across a restart.
        require(!prior.equals(process), "verify-requires-later-JVM");
        require(legacy.getValue().doubleValue() == 6, "bootstrap-reimport-overwrote-live-value");
        // The reservation is already ready, so resolve must return 730003 without calling the
        // callback; the callback throws to make any re-setup fail.
        require(SpecialItemData.resolve(OPERATION, 3, 10, data -> {
            throw new IllegalStateException("live-ready-operation-reinitialized");
        }) == SEED + 2, "live-operation-identity-changed");
        require(new SpecialItemData(SEED + 2).getValue().doubleValue() == 12,
                "reserved-gameplay-state-reset");
        require(!Files.exists(owned.resolve((SEED + 1) + ".txt"))
                && !Files.exists(owned.resolve((SEED + 3) + ".txt")), "allocation-gap-was-recreated");
        // One past the highest id handed out, 730004, gives 730005; reusing 730002 or 730004 would
        // fail this check.
        require(SpecialItemData.getNextiId() == SEED + 4, "restart-recycled-missing-high-water-id");
        Files.writeString(verified, process + "\n", StandardOpenOption.CREATE_NEW);
        return "later-JVM-live-binding source-unchanged value6 identity" + (SEED + 2)
                + "-value12-preserved next" + (SEED + 4) + "-no-recycled-gap";
    }

    /**
     * The setup callback for a new reservation sets id 10, identity tier 2 and value 0.0, and run
     * then raises the value to 12.0.
     */
    private static void initialize(SpecialItemData data) {
        data.setID(10);
        data.setIdentityTier(2);
        data.setValue(0.0);
    }

    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new IllegalStateException(reason);
        }
    }
}
