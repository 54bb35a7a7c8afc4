package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.Dimensions.Sky.SkyUtils;
import com.talvalor.FastSurvival.FastSurvival;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Static helpers for silo data, plus a single shared repeating logic task.
 */
public class MissileSiloUtils {
    /**
     * -1 means no task is scheduled. The start method checks it so a second start cannot schedule
     * a duplicate task.
     */
    private static int taskId = -1;

    /**
     * Inicia a task que executa todas as lógicas do silo periodicamente
     */
    public static void startSiloLogicTask() {
        if (taskId != -1) return;

        // Runs on the main thread after a 100-tick delay, then every 20 ticks.
        taskId = Bukkit.getServer().getScheduler()
                .scheduleSyncRepeatingTask(FastSurvival.getPlugin(), MissileSiloLogic::doAllLogic, 100L, 20L);
    }

    /**
     * Para a task de lógica dos silos
     */
    public static void stopSiloLogicTask() {
        if (taskId != -1) {
            Bukkit.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    /**
     * Cria um novo silo de mísseis na localização especificada
     */
    public static MissileSilo createSilo(Location location) {
        // Data is initialized before the structure is built.
        MissileSiloData data = new MissileSiloData(location);
        data.initialize();
        MissileSilo silo = new MissileSilo(data);
        silo.build();
        return silo;
    }

    /**
     * Obtém o silo na localização especificada, se houver
     */
    public static MissileSilo getSiloAt(Location location) {
        // Returns null unless the data there is both active and built.
        MissileSiloData data = new MissileSiloData(location);
        if (data.isActive() && data.isBuilt()) {
            return new MissileSilo(data);
        }
        return null;
    }

    /**
     * Obtém todos os silos ativos em um raio da localização
     */
    public static List<MissileSilo> getNearbySilos(Location center, double radius) {
        List<MissileSilo> nearby = new ArrayList<>();
        World world = center.getWorld();
        if (world == null) return nearby;

        for (MissileSiloData data : MissileSiloData.getAllActiveSilos(world)) {
            // The distance is 3D, and a silo exactly at the radius is included.
            if (data.getLocation().distance(center) <= radius) {
                nearby.add(new MissileSilo(data));
            }
        }
        return nearby;
    }

    /**
     * Verifica se uma localização está na dimensão do céu
     */
    public static boolean isInSkyDimension(Location location) {
        return location.getWorld() != null &&
                SkyUtils.IsSky(location.getWorld());
    }

    /**
     * Conta o número de silos ativos em todas as dimensões
     */
    public static int getActiveSiloCount() {
        return MissileSiloData.getAllActiveSilos().size();
    }

    /**
     * Conta o número de silos ativos em um mundo específico
     */
    public static int getActiveSiloCount(World world) {
        return MissileSiloData.getAllActiveSilos(world).size();
    }
}
