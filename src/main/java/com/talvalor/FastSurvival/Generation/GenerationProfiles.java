/*
 * Builds the block-populator list for each dimension from the features a configuration turns on.
 * Settings.read turns each keyed feature's new-style or legacy boolean into an enabled set. The
 * earth, nether, sky and moon methods declare their candidate ports and pass them to build. build
 * keeps the enabled ports and pools their reservation sources with any terrain sources and fixed
 * reservations into one catalog. It then creates each populator from that same catalog, so all
 * populators of a dimension check against a common set of reservations.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Dimensions.Moon.ClayColorPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.ClaySpiralPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.EarthMagicTreePopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.ElectricBossPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.FlagPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster.MegaThrusterPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.MiniMazePopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonChunkGenerator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonCraterPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonEscapeComplexPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonMagicTreePopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.RocketPopulator;
import com.talvalor.FastSurvival.Dimensions.Moon.SampleSharedVoronoiPopulator;
import com.talvalor.FastSurvival.Dimensions.Sky.IcyArchPopulator;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloPopulator;
import com.talvalor.FastSurvival.Dimensions.Sky.SkyChunkGenerator;
import com.talvalor.FastSurvival.Dimensions.Sky.SkyTreePopulator;
import com.talvalor.FastSurvival.NetherStructures.ChestCorePopulator;
import com.talvalor.FastSurvival.NetherStructures.NetherHutPopulator;
import com.talvalor.FastSurvival.OverworldStructures.GraveyardPlan;
import com.talvalor.FastSurvival.OverworldStructures.GraveyardPopulator;
import com.talvalor.FastSurvival.OverworldStructures.HotAirBalloonPopulator;
import com.talvalor.FastSurvival.OverworldStructures.LogPopulator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.generator.BlockPopulator;

/** Explicit opt-in catalog; omitted bindings are the safe default. */
public final class GenerationProfiles {
    private GenerationProfiles() {}

    /**
     * Config key for each feature that can be toggled. FALLEN_LOG and MOON_INFRASTRUCTURE have no
     * entry, so Settings.read never enables them; build lets FALLEN_LOG through regardless of
     * settings.
     */
    public static final Map<GenerationReservations.Feature, String> KEYS = Map.ofEntries(
            Map.entry(GenerationReservations.Feature.CLAY_SPIRAL, "claySpiral"),
            Map.entry(GenerationReservations.Feature.MOON_FLAG, "moonFlag"),
            Map.entry(GenerationReservations.Feature.HOT_AIR_BALLOON, "hotAirBalloon"),
            Map.entry(GenerationReservations.Feature.NETHER_HUT, "netherHut"),
            Map.entry(GenerationReservations.Feature.MINI_MAZE, "miniMaze"),
            Map.entry(GenerationReservations.Feature.ROCKET, "rocket"),
            Map.entry(GenerationReservations.Feature.MOON_CRATER, "moonCrater"),
            Map.entry(GenerationReservations.Feature.GRAVEYARD, "graveyard"),
            Map.entry(GenerationReservations.Feature.ELECTRIC_BOSS, "electricBoss"),
            Map.entry(GenerationReservations.Feature.MISSILE_SILO, "missileSilo"),
            Map.entry(GenerationReservations.Feature.SHARED_VORONOI, "sharedVoronoi"),
            Map.entry(GenerationReservations.Feature.SKY_TREE, "skyTree"),
            Map.entry(GenerationReservations.Feature.ICY_ARCH, "icyArch"),
            Map.entry(GenerationReservations.Feature.NETHER_CHEST_CORE, "netherChestCore"),
            Map.entry(GenerationReservations.Feature.MOON_MAGIC_TREE, "moonMagicTree"),
            Map.entry(GenerationReservations.Feature.EARTH_MAGIC_TREE, "earthMagicTree"),
            Map.entry(GenerationReservations.Feature.MOON_ESCAPE_COMPLEX, "moonEscapeComplex"),
            Map.entry(GenerationReservations.Feature.MEGA_THRUSTER, "megaThruster"));
    /**
     * Picks the legacy group a feature's old setting lives under: these six use
     * unsafeLegacyOversizedPopulators, every other keyed feature uses
     * unsafeLegacyCrossChunkPopulators.
     */
    private static final Set<GenerationReservations.Feature> OVERSIZED = Set.of(
            GenerationReservations.Feature.ICY_ARCH,
            GenerationReservations.Feature.NETHER_CHEST_CORE, GenerationReservations.Feature.MOON_MAGIC_TREE,
            GenerationReservations.Feature.EARTH_MAGIC_TREE, GenerationReservations.Feature.MOON_ESCAPE_COMPLEX,
            GenerationReservations.Feature.MEGA_THRUSTER);

    /**
     * Set of switched-on features; build and the moon factories query it only through has.
     */
    public record Settings(Set<GenerationReservations.Feature> enabled) {
        /**
         * Set.copyOf detaches the settings from the caller's set and rejects null elements, so
         * later changes to the argument cannot alter what is enabled.
         */
        public Settings { enabled = Set.copyOf(enabled); }
        public boolean has(final GenerationReservations.Feature feature) { return enabled.contains(feature); }
        public static Settings read(final ConfigurationSection config) {
            EnumSet<GenerationReservations.Feature> enabled = EnumSet.noneOf(GenerationReservations.Feature.class);
            // Iterates KEYS, so only features listed there can end up enabled.
            KEYS.forEach((feature, key) -> {
                // The legacy name equals the new key except for two features: MOON_FLAG was "flag"
                // and SHARED_VORONOI was "sampleSharedVoronoi".
                String alias = switch (feature) {
                    case MOON_FLAG -> "flag"; case SHARED_VORONOI -> "sampleSharedVoronoi"; default -> key;
                };
                String oldGroup = OVERSIZED.contains(feature)
                        ? "unsafeLegacyOversizedPopulators" : "unsafeLegacyCrossChunkPopulators";
                // Either path being true enables the feature, and both default to false when
                // absent. For ICY_ARCH the paths are worldGeneration.boundedPopulators.icyArch and
                // worldGeneration.unsafeLegacyOversizedPopulators.icyArch; for MOON_FLAG the
                // legacy one is worldGeneration.unsafeLegacyCrossChunkPopulators.flag.
                if (config.getBoolean("worldGeneration.boundedPopulators." + key, false)
                        || config.getBoolean("worldGeneration." + oldGroup + "." + alias, false)) enabled.add(feature);
            });
            return new Settings(enabled);
        }
    }

    /**
     * One candidate populator: the feature that gates it, the reservation source it adds to the
     * catalog (null when it adds none), and a factory that builds it once the catalog exists.
     */
    private record Port(GenerationReservations.Feature feature,
                        GenerationReservations.Source source,
                        Function<GenerationReservations.Catalog, BlockPopulator> factory) {}

    /**
     * Terrain sources always join the catalog, fixed reservations pass straight into it, and the
     * first populators precede all port populators in the result.
     */
    private static List<BlockPopulator> build(final Settings settings,
                                              final List<Port> ports,
                                              final List<GenerationReservations.Source> terrain,
                                              final List<GenerationReservations.Reservation> fixed,
                                              final List<BlockPopulator> first) {
        // FALLEN_LOG skips the settings check, so its port is always kept. Disabled features
        // contribute neither a populator nor a source, so they can never block an enabled one.
        List<Port> enabled = ports.stream()
                .filter(port -> port.feature == GenerationReservations.Feature.FALLEN_LOG
                        || settings.has(port.feature))
                .toList();
        // Catalog throws IllegalArgumentException if two sources share a feature or a fixed
        // reservation belongs to a feature that also has a source.
        List<GenerationReservations.Source> sources = new ArrayList<>(terrain);
        // Null sources are dropped here, so a port may still build a populator without adding a
        // chunk-owned source.
        enabled.stream().map(Port::source).filter(Objects::nonNull).forEach(sources::add);
        // The catalog must exist before any factory runs because every populator receives this one
        // instance.
        GenerationReservations.Catalog catalog = new GenerationReservations.Catalog(sources, fixed);
        // Result order is the first populators, then the enabled ports in the order they were
        // declared.
        List<BlockPopulator> result = new ArrayList<>(first);
        enabled.forEach(port -> result.add(port.factory.apply(catalog)));
        return List.copyOf(result);
    }

    /**
     * Overworld profile: three opt-in structures plus the always-kept fallen log, with no terrain
     * sources, fixed reservations or leading populators.
     */
    public static List<BlockPopulator> earth(final Settings settings) {
        return build(settings, List.of(
                new Port(GenerationReservations.Feature.EARTH_MAGIC_TREE,
                        EarthMagicTreePopulator.reservationSource(), EarthMagicTreePopulator::new),
                new Port(GenerationReservations.Feature.GRAVEYARD,
                        GraveyardPlan.reservationSource(), GraveyardPopulator::new),
                new Port(GenerationReservations.Feature.HOT_AIR_BALLOON,
                        HotAirBalloonPopulator.reservationSource(), HotAirBalloonPopulator::new),
                new Port(GenerationReservations.Feature.FALLEN_LOG,
                        LogPopulator.reservationSource(), LogPopulator::new)),
                List.of(), List.of(), List.of());
    }

    /**
     * Nether profile: two opt-in structures and nothing else.
     */
    public static List<BlockPopulator> nether(final Settings settings) {
        return build(settings, List.of(
                new Port(GenerationReservations.Feature.NETHER_CHEST_CORE,
                        ChestCorePopulator.reservationSource(), ChestCorePopulator::new),
                new Port(GenerationReservations.Feature.NETHER_HUT,
                        NetherHutPopulator.reservationSource(), NetherHutPopulator::new)),
                List.of(), List.of(), List.of());
    }

    public static List<BlockPopulator> sky(final Settings settings) {
        // The sky tree populator gets this same generator instance; each call to sky creates a new
        // one.
        SkyChunkGenerator terrain = new SkyChunkGenerator();
        return build(settings, List.of(
                new Port(GenerationReservations.Feature.MISSILE_SILO,
                        MissileSiloPopulator.reservationSource(), MissileSiloPopulator::new),
                new Port(GenerationReservations.Feature.ICY_ARCH,
                        IcyArchPopulator.reservationSource(), IcyArchPopulator::new),
                new Port(GenerationReservations.Feature.SKY_TREE,
                        SkyTreePopulator.reservationSource(), catalog -> new SkyTreePopulator(catalog, terrain))),
                List.of(), List.of(), List.of());
    }

    /**
     * worldSeed and the height range feed only the terrain's infrastructure source and the
     * mega-thruster fixed reservations.
     */
    public static List<BlockPopulator> moon(final Settings settings,
                                            final MoonChunkGenerator terrain,
                                            final long worldSeed,
                                            final int minHeight,
                                            final int maxHeight) {
        // MEGA_THRUSTER has a null source because its reservations arrive as fixed ones, which the
        // catalog requires since a feature cannot have both; they are derived from worldSeed only
        // when the feature is on. The terrain's infrastructure source is always added.
        // ClayColorPopulator always comes first, whatever the settings. The flag populator is told
        // whether CLAY_SPIRAL is enabled. The thruster, crater and voronoi populators share the
        // given terrain.
        return build(settings, List.of(
                new Port(GenerationReservations.Feature.MEGA_THRUSTER, null,
                        catalog -> new MegaThrusterPopulator(catalog, terrain)),
                new Port(GenerationReservations.Feature.MOON_ESCAPE_COMPLEX,
                        MoonEscapeComplexPopulator.reservationSource(), MoonEscapeComplexPopulator::new),
                new Port(GenerationReservations.Feature.MOON_MAGIC_TREE,
                        MoonMagicTreePopulator.reservationSource(), MoonMagicTreePopulator::new),
                new Port(GenerationReservations.Feature.ELECTRIC_BOSS,
                        ElectricBossPopulator.reservationSource(), ElectricBossPopulator::new),
                new Port(GenerationReservations.Feature.ROCKET,
                        RocketPopulator.reservationSource(), RocketPopulator::new),
                new Port(GenerationReservations.Feature.MINI_MAZE,
                        MiniMazePopulator.reservationSource(), MiniMazePopulator::new),
                new Port(GenerationReservations.Feature.MOON_CRATER,
                        MoonCraterPopulator.reservationSource(),
                        catalog -> new MoonCraterPopulator(terrain, catalog)),
                new Port(GenerationReservations.Feature.CLAY_SPIRAL,
                        ClaySpiralPopulator.reservationSource(), ClaySpiralPopulator::new),
                new Port(GenerationReservations.Feature.MOON_FLAG,
                        FlagPopulator.reservationSource(),
                        catalog -> new FlagPopulator(
                                settings.has(GenerationReservations.Feature.CLAY_SPIRAL), catalog)),
                new Port(GenerationReservations.Feature.SHARED_VORONOI,
                        SampleSharedVoronoiPopulator.reservationSource(),
                        catalog -> new SampleSharedVoronoiPopulator(terrain, catalog))),
                List.of(terrain.infrastructureReservations(minHeight, maxHeight)),
                settings.has(GenerationReservations.Feature.MEGA_THRUSTER)
                        ? MegaThrusterPopulator.fixedReservations(worldSeed) : List.of(),
                List.of(new ClayColorPopulator()));
    }
}
