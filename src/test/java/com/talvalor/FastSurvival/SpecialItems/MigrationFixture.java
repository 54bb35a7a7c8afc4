package com.talvalor.FastSurvival.SpecialItems;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The disposable fixture plug-in the acceptance probes require: it runs each probe's phase (the
 * system property fixture.phase) at enable and writes what they answered into its data folder.
 */
public class MigrationFixture extends JavaPlugin {
    @Override
    public void onEnable() {
        String phase = System.getProperty("fixture.phase");
        List<String> results = new ArrayList<>();
        try {
            results.add(SpecialItemAcceptanceProbe.run(this, phase));
            results.add(SpecialItemIdentityAcceptanceProbe.run(this, phase));
            results.add(LiveSpecialItemBootstrapAcceptanceProbe.run(this, phase));
        } catch (IOException | RuntimeException failure) {
            results.add("FAILED " + failure);
        }
        try {
            Files.createDirectories(getDataFolder().toPath());
            Files.write(getDataFolder().toPath().resolve(phase + ".txt"), results);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
