package com.talvalor.FastSurvival.Generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvalor.FastSurvival.TestServer;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.bukkit.World;
import org.bukkit.generator.BlockPopulator;

/** Places one populator's structures into a new world and checks where its slices land. */
public final class PopulatorCheck {
    private PopulatorCheck() {
    }

    /** The world's slices: the plug-in's own worlds queue theirs too. */
    public static List<ChunkSliceJournal.Status> slices(World world) {
        return GeneratedChunkSliceQueue.statuses().stream().filter(s -> s.target().worldId().equals(world.getUID())).toList();
    }

    public static long applied(World world) {
        return slices(world).stream().filter(s -> s.state() == ChunkSliceJournal.State.APPLIED).count();
    }

    /** Loads the chunks within radius of the owner and lets the queues apply what they placed. */
    public static void generate(TestServer test, World world, int chunkX, int chunkZ, int radius, int ticks) {
        for (int x = chunkX - radius; x <= chunkX + radius; x++) {
            for (int z = chunkZ - radius; z <= chunkZ + radius; z++) world.getChunkAt(x, z);
        }
        test.server.tick(ticks);
    }

    /**
     * Attaches the populator, with a catalog of its own source, to the world; generates chunks no
     * reservation reaches and checks that nothing is placed there; then generates around the first
     * candidate owner that usable accepts and checks that its slices apply. Returns that owner chunk.
     */
    public static int[] placesOnlyWhereItsPlanSays(TestServer test, World world, GenerationReservations.Source source,
            Function<GenerationReservations.Catalog, BlockPopulator> populator, BiPredicate<Integer, Integer> usable,
            int radius, int ticks) {
        long seed = world.getSeed();
        GenerationReservations.Catalog catalog = new GenerationReservations.Catalog(List.of(source), List.of());
        world.getPopulators().add(populator.apply(catalog));
        int far = 125;
        while (!catalog.intersecting(seed, new GenerationReservations.Rectangle(far * 16 - 48, 125 * 16 - 48,
                far * 16 + 63, 125 * 16 + 63)).isEmpty()) far++;
        generate(test, world, far, 125, 1, 5);
        assertEquals(0, slices(world).size(), "nothing near chunk " + far);
        int[] owner = null;
        for (int x = -60; x < 60 && applied(world) == 0; x++) {
            for (int z = -60; z < 60 && applied(world) == 0; z++) {
                if (Math.abs(x) > 4 && Math.abs(z) > 4 && source.factory().candidate(seed, x, z).isPresent() && usable.test(x, z)) {
                    generate(test, world, x, z, radius, ticks);
                    owner = new int[]{x, z};
                }
            }
        }
        assertTrue(applied(world) > 0);
        assertTrue(slices(world).stream().noneMatch(s -> s.state() == ChunkSliceJournal.State.QUARANTINED));
        return owner;
    }
}
