/*
 * Boots and stops the plug-in. onLoad publishes the instance that getPlugin and getKey return;
 * onEnable registers items, recipes, listeners and commands, starts the generation queues, creates
 * the Moon and Sky worlds from the first world's seed and attaches populators to every world;
 * onDisable stops the running parts in reverse order of their start. Populators come from
 * attachPopulators, run once for each world loaded at enable and then from the WorldInitEvent
 * handler for each world created later, the Moon and Sky included.
 */
package com.talvalor.FastSurvival;

import com.talvalor.FastSurvival.Bows.BowRecipeGenerator;
import com.talvalor.FastSurvival.Bows.BowUtils;
import com.talvalor.FastSurvival.BuilderWand.BuilderWandDiscovery;
import com.talvalor.FastSurvival.BuilderWand.BuilderWandUtils;
import com.talvalor.FastSurvival.Dimensions.Moon.MagicTreeSiteQueue;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonChunkGenerator;
import com.talvalor.FastSurvival.Dimensions.Moon.MoonUtils;
import com.talvalor.FastSurvival.Dimensions.Moon.TeleporterListener;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloListener;
import com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo.MissileSiloUtils;
import com.talvalor.FastSurvival.Dimensions.Sky.SkyChunkGenerator;
import com.talvalor.FastSurvival.Dimensions.Sky.SkyUtils;
import com.talvalor.FastSurvival.Generation.GeneratedActivationQueue;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.Generation.GenerationProfiles;
import com.talvalor.FastSurvival.MobIntelligence.BossAIManager;
import com.talvalor.FastSurvival.MobIntelligence.KingSkeletonBossUtils;
import com.talvalor.FastSurvival.OverworldStructures.AbandonedMoonPortalSite;
import com.talvalor.FastSurvival.Recall.RecallCommand;
import com.talvalor.FastSurvival.Recall.RecallUtils;
import com.talvalor.FastSurvival.Recipes.RecipeBookListener;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemData;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemsUtils;
import com.talvalor.FastSurvival.Utils.FastSurvivalHelpCommand;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueueCommand;
import com.talvalor.FastSurvival.Utils.TestAreaCommand;

import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: it starts every part at enable and stops them at disable, creates the
 * Moon and Sky worlds and attaches each world's structure populators.
 */
public class FastSurvival extends JavaPlugin implements Listener {
    /**
     * Null until onLoad runs; getPlugin and getKey depend on it being set.
     */
    private static FastSurvival plugin;

    public static FastSurvival getPlugin() {
        return plugin;
    }

    /**
     * Keys are in the plug-in's namespace, so the same string always gives an equal key.
     */
    public static NamespacedKey getKey(String key) {
        return new NamespacedKey(getPlugin(), key);
    }

    @Override
    public void onLoad() {
        // Set first: several classes build NamespacedKeys in static fields from getPlugin().
        plugin = this;
    }

    @Override
    public void onEnable() {
        // Writes config.yml only when it is absent, and comes before attachPopulators reads
        // generation settings from getConfig.
        saveDefaultConfig();
        SpecialItemData.openLiveStore(getDataFolder());
        SpecialItemsUtils.registerItems(this);
        BowRecipeGenerator.registerRecipes();
        getServer().getPluginManager().registerEvents(new BowUtils(), this);
        RecallUtils.registerRecipe();
        getServer().getPluginManager().registerEvents(new RecallUtils(), this);
        // getCommand returns null for a name not declared in plugin.yml, so each command set up
        // here must be declared there.
        getCommand("recall").setExecutor(new RecallCommand());
        BuilderWandUtils.registerRecipes();
        BuilderWandUtils wand = new BuilderWandUtils();
        getServer().getPluginManager().registerEvents(wand, this);
        getCommand("wand").setExecutor(wand);
        getServer().getPluginManager().registerEvents(new BuilderWandDiscovery(), this);
        BossAIManager.initialize();
        getServer().getPluginManager().registerEvents(new KingSkeletonBossUtils(), this);
        // The durable generation pipeline, before any world generates a chunk of a structure.
        GeneratedBlockStateQueue.initialize(this);
        GeneratedChunkSliceQueue.initialize(this);
        GeneratedActivationQueue.initialize(this);
        MagicTreeSiteQueue.initialize(this);
        getCommand("fsqueue").setExecutor(new GeneratedBlockStateQueueCommand());
        getCommand("fshelp").setExecutor(new FastSurvivalHelpCommand(this));
        RecipeBookListener recipes = new RecipeBookListener();
        getServer().getPluginManager().registerEvents(recipes, this);
        getCommand("recipes").setExecutor(recipes);
        TestAreaCommand testArea = new TestAreaCommand();
        getServer().getPluginManager().registerEvents(testArea, this);
        getCommand("ta").setExecutor(testArea);
        // The worlds loaded now get their populators here, later ones as they initialise.
        getServer().getWorlds().forEach(this::attachPopulators);
        // Registered after the loop and before the createWorld calls below, so the Moon and Sky
        // fire WorldInitEvent into onWorldInit and get their populators, while worlds already
        // loaded go through the loop instead.
        getServer().getPluginManager().registerEvents(this, this);
        // The Moon and Sky take the main world's seed, so one level-seed fixes every world.
        long seed = getServer().getWorlds().getFirst().getSeed();
        World moon = new WorldCreator("world_moon").generator(new MoonChunkGenerator()).seed(seed).createWorld();
        // Always night.
        moon.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        // With the daylight cycle off, the time set here stays fixed.
        moon.setTime(18000);
        new WorldCreator("world_sky").generator(new SkyChunkGenerator()).seed(seed).createWorld();
        getServer().getPluginManager().registerEvents(new MissileSiloListener(), this);
        MoonUtils.registerGuideRecipe();
        getServer().getPluginManager().registerEvents(new TeleporterListener(), this);
        // Started once the Moon and Sky exist; onDisable stops it before anything else.
        MissileSiloUtils.startSiloLogicTask();
        // Covers the Moon and Sky as well, since both were created above.
        getServer().getWorlds().forEach(AbandonedMoonPortalSite::placeNearSpawnIfAbsent);
    }

    @EventHandler
    public void onWorldInit(WorldInitEvent event) {
        attachPopulators(event.getWorld());
    }

    /** Each dimension's populators, from its GenerationProfiles profile and config.yml. */
    private void attachPopulators(World world) {
        // Settings are read from the loaded configuration on each call, so a world gets what it
        // holds when that world is initialised.
        GenerationProfiles.Settings settings = GenerationProfiles.Settings.read(getConfig());
        // The first matching branch wins and a world matching none gets no populators; addAll
        // appends, so each world must come through here only once. Only the Moon's profile takes
        // the world's own generator, seed and height range.
        if (world.getGenerator() instanceof MoonChunkGenerator terrain) {
            world.getPopulators().addAll(GenerationProfiles.moon(settings, terrain, world.getSeed(),
                    world.getMinHeight(), world.getMaxHeight()));
        } else if (SkyUtils.IsSky(world)) {
            world.getPopulators().addAll(GenerationProfiles.sky(settings));
        } else if (MoonUtils.IsEarth(world)) {
            world.getPopulators().addAll(GenerationProfiles.earth(settings));
        } else if (world.getEnvironment() == World.Environment.NETHER) {
            world.getPopulators().addAll(GenerationProfiles.nether(settings));
        }
    }

    @Override
    public void onDisable() {
        // Stops in reverse order of startup: the silo task, then the four queues from last started
        // to first, then the boss AI.
        MissileSiloUtils.stopSiloLogicTask();
        MagicTreeSiteQueue.shutdown();
        GeneratedActivationQueue.shutdown();
        GeneratedChunkSliceQueue.shutdown();
        GeneratedBlockStateQueue.shutdown();
        BossAIManager.shutdown();
    }
}
