/*
 * Runs a structure populator against a proxy region so that its block changes are staged rather
 * than applied, then hands them on as chunk slices. capture looks up the reservation planned for
 * this chunk, derives a stable instance ID, and stops early if a slice for that instance is
 * already queued. Reads are confined to the plan's envelope around the chunk and to the source
 * region, while writes collect in a PopulationWriteSet, which also receives the block-state
 * intents raised during population. When the populator finishes, the staged writes become slices
 * that are submitted together, and going over the write budget drops everything.
 */
package com.talvalor.FastSurvival.Generation;

import com.talvalor.FastSurvival.Utils.GeneratedBlockStateQueue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;

public final class DurablePopulation {
    private DurablePopulation() {
    }

    public static void capture(WorldInfo world, int chunkX, int chunkZ, LimitedRegion source,
                               GenerationReservations.Source planSource, Consumer<LimitedRegion> populator) {
        // The candidate depends only on the seed and chunk coordinates, so repeated calls for one
        // chunk see the same reservation; with none, this chunk does nothing.
        Optional<GenerationReservations.Reservation> candidate = planSource.factory()
                .candidate(world.getSeed(), chunkX, chunkZ);
        if (candidate.isEmpty()) {
            return;
        }
        GenerationReservations.Instance instance = candidate.get().instance();
        // The same seed, feature key, plan version, chunk and role always give the same name-based
        // UUID, so running population again for this chunk maps to the same slice operation IDs.
        UUID instanceId = UUID.nameUUIDFromBytes(("bounded-site-v1:" + world.getSeed() + ":"
                + instance.feature().key() + ":" + instance.planVersion() + ":" + chunkX + ":" + chunkZ
                + ":" + instance.role()).getBytes(StandardCharsets.UTF_8));
        GenerationReservations.Rectangle footprint = planSource.maximumLocalEnvelope();
        // Exact arithmetic throws ArithmeticException on overflow instead of wrapping into a wrong
        // block range.
        int baseX = Math.multiplyExact(chunkX, 16);
        int baseZ = Math.multiplyExact(chunkZ, 16);
        int minX = Math.addExact(baseX, footprint.minX());
        int maxX = Math.addExact(baseX, footprint.maxX());
        int minZ = Math.addExact(baseZ, footprint.minZ());
        int maxZ = Math.addExact(baseZ, footprint.maxZ());
        // Walks every chunk column the envelope touches, and floorDiv rounds negative coordinates
        // down: chunkX -1 with envelope minX -8 and maxX 23 gives blocks -24 to 7, which spans
        // chunk columns -2 through 0.
        for (int x = Math.floorDiv(minX, 16); x <= Math.floorDiv(maxX, 16); x++) {
            for (int z = Math.floorDiv(minZ, 16); z <= Math.floorDiv(maxZ, 16); z++) {
                // If any of these slices is already queued, this instance was captured before, so
                // nothing is staged twice.
                if (GeneratedChunkSliceQueue.containsOperation(GeneratedChunkSlice.operationId(
                        world.getUID(), instanceId, x, z))) {
                    return;
                }
            }
        }
        // This callback is how the write set reads real blocks; it rejects any position outside
        // the envelope, outside world height (the max height is exclusive), or outside the source
        // region.
        PopulationWriteSet writes = new PopulationWriteSet(position -> {
            if (position.x() < minX || position.x() > maxX || position.z() < minZ
                    || position.z() > maxZ || position.y() < world.getMinHeight()
                    || position.y() >= world.getMaxHeight()
                    || !source.isInRegion(position.x(), position.y(), position.z())) {
                throw new IllegalArgumentException("Population read outside declared bounded region");
            }
            return source.getBlockData(position.x(), position.y(), position.z()).getAsString();
        });
        // Parsed block data is cached by state string, and default states by material, so repeated
        // reads or setType calls for the same state are not reparsed.
        Map<String, BlockData> readBlocks = new HashMap<>();
        Map<Material, String> defaultStates = new EnumMap<>(Material.class);
        // Block reads and writes go through the write set; only a few read-only calls reach the real region.
        LimitedRegion region = (LimitedRegion) Proxy.newProxyInstance(LimitedRegion.class.getClassLoader(),
                new Class<?>[]{LimitedRegion.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Object methods are answered locally, and equality is by proxy identity.
                    if (name.equals("toString")) {
                        return "DurablePopulationRegion";
                    }
                    if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    }
                    // Only the overloads taking three Integer coordinates are staged; other forms,
                    // such as ones taking a location, fall through and are rejected as
                    // unsupported.
                    if (Set.of("getType", "getBlockData", "setType", "setBlockData")
                            .contains(name) && args.length >= 3
                            && args[0] instanceof Integer && args[1] instanceof Integer
                            && args[2] instanceof Integer) {
                        ChunkBlueprint.Position target = new ChunkBlueprint.Position(
                                (Integer) args[0], (Integer) args[1], (Integer) args[2]);
                        return switch (name) {
                            case "getType" -> readBlocks.computeIfAbsent(writes.read(target), Bukkit::createBlockData)
                                    .getMaterial();
                            // A clone is returned so that a populator mutating the data cannot
                            // alter the shared cached instance.
                            case "getBlockData" -> readBlocks.computeIfAbsent(writes.read(target), Bukkit::createBlockData)
                                    .clone();
                            case "setType" -> {
                                // setType stages the material's default block state as a string,
                                // taking the material from args[3].
                                writes.write(target, defaultStates.computeIfAbsent((Material) args[3],
                                        material -> material.createBlockData().getAsString()));
                                yield null;
                            }
                            case "setBlockData" -> {
                                writes.write(target, ((BlockData) args[3]).getAsString());
                                yield null;
                            }
                            default -> throw new AssertionError();
                        };
                    }
                    // Heights come from the source region, which does not see staged writes, so a
                    // height query after a write would answer from terrain the populator has
                    // already changed.
                    if (name.equals("getHighestBlockYAt") && writes.written()) {
                        throw new IllegalStateException("Height queries must precede staged writes");
                    }
                    if (Set.of("isInRegion", "getHighestBlockYAt", "getBiome", "getBuffer")
                            .contains(name)) {
                        try {
                            // Read-only queries go to the real region, and the reflective wrapper
                            // exception is unwrapped so the populator sees the original exception.
                            return method.invoke(source, args);
                        } catch (InvocationTargetException exception) {
                            throw exception.getCause();
                        }
                    }
                    throw new UnsupportedOperationException("Unsupported durable population operation: "
                            + method);
                });
        try {
            // Block-state intents raised while the populator runs are captured through
            // writes::tile, and the capture is closed before slices are built, even if the
            // populator throws.
            try (GeneratedBlockStateQueue.PopulationCapture capture = GeneratedBlockStateQueue
                    .capturePopulationIntents(writes::tile)) {
                populator.accept(region);
            }
            // Slices are built only after population completes, tagged with the world, instance,
            // feature key and plan version.
            List<GeneratedChunkSlice> slices = writes.slices(world.getUID(), instanceId,
                    instance.feature().key(), instance.planVersion());
            if (!slices.isEmpty()) {
                GeneratedChunkSliceQueue.submitAll(slices);
            }
        } catch (PopulationWriteSet.BudgetExceeded exception) {
            // Over budget: nothing is submitted.
        }
    }
}
