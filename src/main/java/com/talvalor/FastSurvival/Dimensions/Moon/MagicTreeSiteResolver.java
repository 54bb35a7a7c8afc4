/*
 * Turns a READY journal status into a validated magic tree build: the per-chunk block slices to
 * write and a king-skeleton activation tied to them. It re-derives the tree candidate from the
 * site's feature, seed and anchor chunk, requires it to reproduce the recorded site exactly, then
 * checks the substrate in the captured view, and for non-Earth variants also against exact Moon
 * terrain samples. Validation failures are thrown as IllegalArgumentException, which the queue
 * treats as a permanent rejection; other exceptions are treated as retryable failures.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Generation.GeneratedActivation;
import com.talvalor.FastSurvival.Generation.GeneratedChunkSlice;
import com.talvalor.FastSurvival.Generation.PopulationSiteJournal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public final class MagicTreeSiteResolver {
    @FunctionalInterface
    public interface MoonTerrain {
        /**
         * Returns the terrain column for a seed at block x and z within minY to maxY; the queue
         * supplies one from a cached per-world generator.
         */
        MoonChunkGenerator.TerrainColumn sample(
            long seed, int x, int z, int minY, int maxY
        );
    }

    public record Resolved(
            MagicTreePlan.Result plan,
            List<GeneratedChunkSlice> slices,
            GeneratedActivation activation
    ) {}

    private MagicTreeSiteResolver() {}

    public static Resolved resolve(
            PopulationSiteJournal.Status status,
            MoonTerrain moonTerrain,
            Predicate<String> isSolid
    ) {
        // Called on a site that is not READY, this throws, so a site whose state changed after it
        // was queued ends as a rejection.
        if (status.state() != PopulationSiteJournal.State.READY) {
            throw new IllegalArgumentException("Only a complete retained site may resolve");
        }
        var site = status.site();
        // The variant is the one whose feature key equals the recorded feature; if none matches,
        // orElseThrow raises NoSuchElementException rather than a rejection.
        var variant = Arrays.stream(MagicTreePlan.Variant.values())
                .filter(value -> value.feature().key().equals(site.feature()))
                .findFirst().orElseThrow();
        // floorDiv maps block to chunk with rounding toward negative infinity: anchorX -1 gives
        // chunk -1, where plain division would give 0.
        var candidate = MagicTreePlan.candidate(
                variant,
                site.worldSeed(),
                Math.floorDiv(site.anchorX(), 16),
                Math.floorDiv(site.anchorZ(), 16)
        ).orElseThrow(() -> new IllegalArgumentException("Recorded tree no longer has its candidate"));
        // Rebuilding the site from the fresh candidate and comparing with equals catches a
        // recording that the current seed and plan no longer produce.
        if (!MagicTreePlan.site(
                candidate, site.worldId(), site.worldSeed(),
                site.minY(), site.maxY()
        ).equals(site)) {
            throw new IllegalArgumentException("Recorded tree plan identity mismatch");
        }
        var view = status.view();
        // base comes from the captured view, not the live world; a value at or below minY means
        // the column has nothing to stand on.
        int base = view.highestOccupiedY(site.anchorX(), site.anchorZ());
        if (base <= site.minY()) {
            throw new IllegalArgumentException("Tree anchor has no supported substrate");
        }
        // material strips block state, so the substrate at base - 1 is compared by namespaced id
        // alone.
        var substrate = material(view.blockData(site.anchorX(), base - 1, site.anchorZ()));
        if (variant == MagicTreePlan.Variant.EARTH) {
            if (substrate.equals("minecraft:birch_leaves")
                    || substrate.equals("minecraft:oak_leaves")) {
                throw new IllegalArgumentException("Legacy Earth tree leaf substrate rejected");
            }
        } else {
            var anchor = moonTerrain.sample(
                    site.worldSeed(), site.anchorX(), site.anchorZ(),
                    site.minY(), site.maxY()
            );
            // The captured height must equal firstAirY - 1 from an exact terrain sample, tying the
            // snapshot to the Moon generator's own terrain.
            if (anchor.firstAirY() - 1 != base) {
                throw new IllegalArgumentException("Moon anchor differs from exact terrain query");
            }
            base = anchor.firstAirY() - 1;

            // Every column in the footprint is sampled, and one reserved for infrastructure or
            // acid rejects the whole tree.
            for (var column : site.columns()) {
                var columnTerrain = moonTerrain.sample(
                        site.worldSeed(), column.x(), column.z(),
                        site.minY(), site.maxY()
                );
                if (columnTerrain.infrastructureReserved()
                        || columnTerrain.acidReserved()) {
                    throw new IllegalArgumentException("Tree footprint intersects Moon infrastructure/acid reservation");
                }
            }
            if (!substrate.equals("minecraft:white_concrete_powder")) {
                throw new IllegalArgumentException("Legacy Moon tree substrate rejected");
            }
            // All nine blocks at base - 1 around the anchor must pass isSolid; the queue's
            // predicate resolves the name with Material.matchMaterial and checks isSolid, so
            // unknown names count as not solid.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (!isSolid.test(material(view.blockData(
                            site.anchorX() + x, base - 1, site.anchorZ() + z
                    )))) {
                        throw new IllegalArgumentException("Legacy Moon tree requires solid 3x3 support");
                    }
                }
            }
        }
        // The plan reads existing blocks from the captured view, so its result depends only on the
        // snapshot and the seed.
        var result = MagicTreePlan.resolve(
            site.worldSeed(),
            candidate,
            base,
            site.minY(),
            site.maxY(),
            view::blockData
        );
        // Each block the tree would overwrite must be permitted by the variant's replacement
        // policy; anything else in the volume rejects the site and names the position.
        for (var placement : result.blueprint().placements()) {
            var position = placement.position();
            if (!MagicTreeReplacementPolicy.permits(
                    variant,
                    view.blockData(position.x(), position.y(), position.z())
            )) {
                throw new IllegalArgumentException("Foreign captured block in magic tree volume at " + position);
            }
        }
        var slices = new ArrayList<GeneratedChunkSlice>();
        // Placements are grouped by the chunk keys that blueprint.slices returns for
        // MAX_SLICE_BLOCKS, and each change pairs the captured block data as the before state with
        // the planned data as the after state.
        for (var target : result.blueprint().slices(MagicTreePlan.MAX_SLICE_BLOCKS).entrySet()) {
            var changes = new ArrayList<GeneratedChunkSlice.Change>();
            for (var placement : target.getValue()) {
                var position = placement.position();
                changes.add(new GeneratedChunkSlice.Change(
                    position,
                    view.blockData(position.x(), position.y(), position.z()),
                    placement.blockData()
                ));
            }
            var chunk = target.getKey();
            // The slice operation id comes from world, instance and chunk coordinates.
            slices.add(new GeneratedChunkSlice(
                    GeneratedChunkSlice.operationId(
                            site.worldId(), site.instanceId(),
                            chunk.x(), chunk.z()
                    ), site.worldId(), site.instanceId(), site.feature(),
                    site.version(), chunk.x(), chunk.z(), changes
            ));
        }
        // One geometry proof per slice links the activation to that slice's operation id and
        // chunk.
        var proofs = slices.stream()
                .map(slice -> new GeneratedActivation.GeometryProof(
                        slice.operationId(), slice.chunkX(), slice.chunkZ()
                )).toList();
        // The single guard expects chiseled stone bricks at the plan's boss guard position.
        var activation = GeneratedActivation.create(
            site.worldId(),
            site.instanceId(),
            "king-skeleton",
            GeneratedActivation.Kind.KING_SKELETON,
            result.bossTarget(),
            proofs,
            List.of(new GeneratedActivation.Guard(
                result.bossGuard(), "minecraft:chiseled_stone_bricks"
            ))
        );
        // List.copyOf hands callers an unmodifiable slice list.
        return new Resolved(result, List.copyOf(slices), activation);
    }

    /**
     * Drops the bracketed state suffix: minecraft:oak_leaves[persistent=true] becomes
     * minecraft:oak_leaves, and a string without a bracket is returned whole.
     */
    private static String material(String data) {
        int attributes = data.indexOf('[');
        return attributes < 0 ? data : data.substring(0, attributes);
    }
}
