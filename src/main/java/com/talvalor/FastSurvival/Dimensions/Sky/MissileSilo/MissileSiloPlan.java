package com.talvalor.FastSurvival.Dimensions.Sky.MissileSilo;

import com.talvalor.FastSurvival.Generation.ChunkBlueprint;
import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Plans a deterministic missile silo for an owner chunk: the silo that MissileSiloPopulator builds
 * by hand, recorded into a blueprint instead of a world, with its barrels from MissileSiloLootPlan.
 */
public final class MissileSiloPlan {
    public static final int VERSION = 1;
    private static final long SALT = 0x4D495353494C4531L;

    private MissileSiloPlan() {
    }

    /** The footprint is the box the build clears: 12 blocks either way in x, 16 in z. */
    public record Candidate(int ownerX, int ownerZ, int centerX, int centerZ,
                            boolean firstBarrel, boolean secondBarrel, long seed) {
        public GenerationReservations.Reservation reservation() {
            return new GenerationReservations.Reservation(
                    new GenerationReservations.Instance(GenerationReservations.Feature.MISSILE_SILO, VERSION,
                            ownerX, ownerZ, "silo"),
                    seed, List.of(new GenerationReservations.Rectangle(
                    centerX - MissileSiloPopulator.MAX_RELATIVE_X, centerZ - MissileSiloPopulator.MAX_RELATIVE_Z,
                    centerX + MissileSiloPopulator.MAX_RELATIVE_X, centerZ + MissileSiloPopulator.MAX_RELATIVE_Z)));
        }
    }

    /** core is the redstone block at the bottom of the launch tube, where the silo's data lives. */
    public record Plan(ChunkBlueprint blueprint, ChunkBlueprint.Position core) {
    }

    /** One owner in 250, as the legacy populator; centre 4..11 into the chunk; each barrel one in two. */
    public static Optional<Candidate> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
        long seed = GenerationRandom.featureSeed(worldSeed, SALT, ownerChunkX, ownerChunkZ);
        Random random = new Random(seed);
        if (random.nextInt(250) != 0) return Optional.empty();
        int span = MissileSiloPopulator.MAX_CENTER_LOCAL - MissileSiloPopulator.MIN_CENTER_LOCAL + 1;
        int centerX = ownerChunkX * 16 + MissileSiloPopulator.MIN_CENTER_LOCAL + random.nextInt(span);
        int centerZ = ownerChunkZ * 16 + MissileSiloPopulator.MIN_CENTER_LOCAL + random.nextInt(span);
        return Optional.of(new Candidate(ownerChunkX, ownerChunkZ, centerX, centerZ,
                random.nextInt(2) == 0, random.nextInt(2) == 0, seed));
    }

    public static GenerationReservations.Source reservationSource() {
        return new GenerationReservations.Source(GenerationReservations.Feature.MISSILE_SILO,
                new GenerationReservations.Rectangle(
                        MissileSiloPopulator.MIN_CENTER_LOCAL - MissileSiloPopulator.MAX_RELATIVE_X,
                        MissileSiloPopulator.MIN_CENTER_LOCAL - MissileSiloPopulator.MAX_RELATIVE_Z,
                        MissileSiloPopulator.MAX_CENTER_LOCAL + MissileSiloPopulator.MAX_RELATIVE_X,
                        MissileSiloPopulator.MAX_CENTER_LOCAL + MissileSiloPopulator.MAX_RELATIVE_Z),
                (seed, x, z) -> candidate(seed, x, z).map(Candidate::reservation));
    }

    /** The silo with its surface platform at baseY, the top terrain block of its centre. */
    public static Plan resolve(long worldSeed, Candidate candidate, int baseY) {
        Map<ChunkBlueprint.Position, BlockData> cells = new TreeMap<>();
        World world = recorder(World.class, (method, args) -> method.equals("getBlockAt")
                ? block(cells, new ChunkBlueprint.Position((int) args[0], (int) args[1], (int) args[2])) : null);
        // The build draws no barrel: the loot plan places them.
        new MissileSiloPopulator().build(new Location(world, candidate.centerX, baseY, candidate.centerZ), new Random() {
            @Override
            public int nextInt(int bound) {
                return 1;
            }
        });
        for (MissileSiloLootPlan.Barrel barrel : MissileSiloLootPlan.barrels(candidate, baseY)) {
            cells.put(barrel.position(), Material.BARREL.createBlockData());
        }
        UUID instanceId = UUID.nameUUIDFromBytes(("missile-silo:" + VERSION + ":" + worldSeed + ":"
                + candidate.ownerX + ":" + candidate.ownerZ).getBytes(StandardCharsets.UTF_8));
        return new Plan(new ChunkBlueprint(instanceId, "missile-silo", VERSION, cells.entrySet().stream()
                .map(entry -> new ChunkBlueprint.Placement(entry.getKey(), entry.getValue().getAsString())).toList()),
                new ChunkBlueprint.Position(candidate.centerX, baseY + 1, candidate.centerZ));
    }

    /**
     * A block of the recording world. A cell not yet written reads as ground, so the build's
     * clearing writes air over its whole box, whatever the terrain holds there.
     */
    private static Block block(Map<ChunkBlueprint.Position, BlockData> cells, ChunkBlueprint.Position position) {
        return recorder(Block.class, (method, args) -> switch (method) {
            case "getType" -> cells.containsKey(position) ? cells.get(position).getMaterial() : Material.STONE;
            case "setType" -> cells.put(position, ((Material) args[0]).createBlockData());
            case "getBlockData" -> cells.get(position).clone();
            case "setBlockData" -> cells.put(position, ((BlockData) args[0]).clone());
            default -> null;
        });
    }

    private interface Handler {
        Object call(String method, Object[] args);
    }

    private static <T> T recorder(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "MissileSiloPlan recorder";
            }
            Object result = handler.call(method.getName(), args);
            return method.getReturnType() == void.class ? null : result;
        }));
    }
}
