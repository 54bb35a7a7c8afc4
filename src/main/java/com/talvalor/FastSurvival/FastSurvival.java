package com.talvalor.FastSurvival;

import com.talvalor.FastSurvival.Bows.BowRecipeGenerator;
import com.talvalor.FastSurvival.Bows.BowUtils;
import com.talvalor.FastSurvival.BuilderWand.BuilderWandDiscovery;
import com.talvalor.FastSurvival.BuilderWand.BuilderWandUtils;
import com.talvalor.FastSurvival.Dimensions.Moon.MagicTreeSiteQueue;
import com.talvalor.FastSurvival.Generation.GeneratedActivationQueue;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSliceQueue;
import com.talvalor.FastSurvival.MobIntelligence.BossAIManager;
import com.talvalor.FastSurvival.MobIntelligence.KingSkeletonBossUtils;
import com.talvalor.FastSurvival.Recall.RecallCommand;
import com.talvalor.FastSurvival.Recall.RecallUtils;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemData;
import com.talvalor.FastSurvival.SpecialItems.SpecialItemsUtils;
import com.talvalor.FastSurvival.Utils.FastSurvivalHelpCommand;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueueCommand;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: it starts every part at enable and stops them at disable.
 */
public class FastSurvival extends JavaPlugin {
    private static FastSurvival plugin;

    public static FastSurvival getPlugin() {
        return plugin;
    }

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
        saveDefaultConfig();
        SpecialItemData.openLiveStore(getDataFolder());
        SpecialItemsUtils.registerItems(this);
        BowRecipeGenerator.registerRecipes();
        getServer().getPluginManager().registerEvents(new BowUtils(), this);
        RecallUtils.registerRecipe();
        getServer().getPluginManager().registerEvents(new RecallUtils(), this);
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
    }

    @Override
    public void onDisable() {
        MagicTreeSiteQueue.shutdown();
        GeneratedActivationQueue.shutdown();
        GeneratedChunkSliceQueue.shutdown();
        GeneratedBlockStateQueue.shutdown();
        BossAIManager.shutdown();
    }
}
