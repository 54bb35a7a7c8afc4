/*
 * Runs the per-silo routine for every active, built silo in each sky world. A failure in one silo
 * is logged and does not stop the others.
 */
package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.Dimensions.Sky.SkyUtils;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class MissileSiloLogic {
    
    public static void doAllLogic() {
        // Only worlds that SkyUtils reports as sky are processed; other worlds are skipped
        // entirely.
        for (World world : Bukkit.getWorlds()) {
            if (SkyUtils.IsSky(world)) {
                doWorldLogic(world);
            }
        }
    }
    
    public static void doWorldLogic(World world) {
        List<MissileSiloData> silos = MissileSiloData.getAllActiveSilos(world);
        
        for (MissileSiloData siloData : silos) {
            try {
                MissileSilo silo = new MissileSilo(siloData);
                silo.doSiloLogic();
            } catch (Exception e) {
                // Log error but continue processing other silos
                Bukkit.getLogger().warning("Error processing missile silo at " + 
                    siloData.getLocation().toString() + ": " + e.getMessage());
            }
        }
    }
}
