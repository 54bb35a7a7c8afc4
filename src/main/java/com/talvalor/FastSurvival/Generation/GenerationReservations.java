/*
 * Decides which placed generation features may claim which block columns. A reservation covers one
 * or more inclusive x/z rectangles. Chunk-owned reservations are derived on demand from the world
 * seed by per-feature sources, while others come as a fixed list. Catalog.intersecting finds every
 * reservation that could touch a query area, and blocker uses it to pick the highest-ranking
 * overlapping reservation that outranks a candidate. compare orders reservations by rank, feature
 * key, unsigned priority and identity, so any two overlapping reservations are always ordered the
 * same way.
 */
package com.talvalor.FastSurvival.Generation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Centralized, version-owned placed-generation reservation contract. */
public final class GenerationReservations {
    public static final int CONTRACT_VERSION = 1;

    private GenerationReservations() {}

    /**
     * Higher rank wins an overlap. Equal ranks fall back to key order, where the later key wins:
     * among the 800s, moon-magic-tree outranks missile-silo, which outranks earth-magic-tree.
     */
    public enum Feature {
        MOON_INFRASTRUCTURE("moon-infrastructure", 1000),
        MEGA_THRUSTER("mega-thruster", 950),
        MOON_ESCAPE_COMPLEX("moon-escape-complex", 900),
        ELECTRIC_BOSS("electric-boss", 850),
        MOON_MAGIC_TREE("moon-magic-tree", 800),
        EARTH_MAGIC_TREE("earth-magic-tree", 800),
        MISSILE_SILO("missile-silo", 800),
        ROCKET("rocket", 750),
        GRAVEYARD("graveyard", 700),
        NETHER_CHEST_CORE("nether-chest-core", 700),
        MINI_MAZE("mini-maze", 700),
        ICY_ARCH("icy-arch", 700),
        NETHER_HUT("nether-hut", 650),
        HOT_AIR_BALLOON("hot-air-balloon", 600),
        SKY_TREE("sky-tree", 600),
        MOON_CRATER("moon-crater", 500),
        CLAY_SPIRAL("clay-spiral", 400),
        MOON_FLAG("moon-flag", 300),
        SHARED_VORONOI("shared-voronoi", 200),
        FALLEN_LOG("fallen-log", 100);

        private final String key;
        private final int rank;
        Feature(final String key, final int rank) {
            this.key = key;
            this.rank = rank;
        }
        public String key() { return key; }
        public int rank() { return rank; }
    }

    /** Inclusive integer x/z bounds in block coordinates. */
    public record Rectangle(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Equal min and max are allowed, so a rectangle can cover a single block column.
         */
        public Rectangle {
            if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("Inverted footprint");
        }
        /**
         * Bounds are inclusive, so (0,0,15,15) and (15,0,20,5) intersect because they share column
         * x=15.
         */
        public boolean intersects(final Rectangle other) {
            return minX <= other.maxX && maxX >= other.minX
                    && minZ <= other.maxZ && maxZ >= other.minZ;
        }
        public boolean contains(final Rectangle other) {
            return minX <= other.minX && minZ <= other.minZ
                    && maxX >= other.maxX && maxZ >= other.maxZ;
        }
    }

    /**
     * Record equality over all five components is how blocker tells a candidate from itself and
     * how Catalog detects duplicate fixed instances.
     */
    public record Instance(Feature feature, int planVersion, int ownerChunkX, int ownerChunkZ, String role) {
        public Instance {
            Objects.requireNonNull(feature); Objects.requireNonNull(role);
            if (planVersion < 1 || role.isBlank()) throw new IllegalArgumentException("Invalid instance identity");
        }
    }

    public record Reservation(Instance instance, long priority, List<Rectangle> footprint) {
        public Reservation { Objects.requireNonNull(instance); footprint = List.copyOf(footprint);
            if (footprint.isEmpty()) throw new IllegalArgumentException("Empty reservation"); }
        /**
         * Bounding box of all footprint rectangles, for example (0,0,3,3) and (10,5,12,8) give
         * (0,0,12,8). Footprints are never empty, so the MAX/MIN starting values never reach the
         * result.
         */
        public Rectangle envelope() {
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
                    maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (Rectangle r : footprint) {
                minX = Math.min(minX, r.minX); minZ = Math.min(minZ, r.minZ);
                maxX = Math.max(maxX, r.maxX); maxZ = Math.max(maxZ, r.maxZ);
            }
            return new Rectangle(minX, minZ, maxX, maxZ);
        }
        public boolean intersects(final Reservation other) {
            // The envelope test rejects distant pairs cheaply. The pairwise loop is the exact
            // answer, since two L-shaped footprints can have overlapping envelopes without
            // touching.
            if (!envelope().intersects(other.envelope())) return false;
            for (Rectangle a : footprint) for (Rectangle b : other.footprint) if (a.intersects(b)) return true;
            return false;
        }
    }

    /** Deterministically derive a feature's own reservation from seed and owner only. */
    @FunctionalInterface
    public interface CandidateFactory {
        /**
         * Empty means the owner chunk has no instance; intersecting checks that a present result
         * names the same feature and owner.
         */
        Optional<Reservation> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ);
    }

    /** Feature-owned source whose candidate is guaranteed to stay inside a declared local envelope. */
    public record Source(Feature feature, Rectangle maximumLocalEnvelope, CandidateFactory factory) {
        public Source {
            Objects.requireNonNull(feature); Objects.requireNonNull(maximumLocalEnvelope);
            Objects.requireNonNull(factory);
        }
    }

    /** Static reservation catalog of chunk-owned sources and fixed reservations. */
    public static final class Catalog {
        /**
         * Limits how many owner chunks one source may scan in a query, per axis and in total.
         */
        private static final long MAXIMUM_QUERY_OWNERS = 1_000_000L;
        private final List<Source> sources;
        private final List<Reservation> fixedReservations;

        public Catalog(final List<Source> sources, final List<Reservation> fixedReservations) {
            this.sources = List.copyOf(sources);
            this.fixedReservations = List.copyOf(fixedReservations);
            Set<Feature> features = new HashSet<>();
            // A feature may have at most one source.
            for (Source source : this.sources) if (!features.add(source.feature))
                throw new IllegalArgumentException("Duplicate feature source");
            Set<Instance> identities = new HashSet<>();
            for (Reservation reservation : this.fixedReservations) {
                if (!identities.add(reservation.instance))
                    throw new IllegalArgumentException("Duplicate fixed instance");
                // A sourced feature cannot also have fixed reservations, so each feature's
                // reservations come from one side only.
                if (features.contains(reservation.instance.feature))
                    throw new IllegalArgumentException("Feature must have either fixed or chunk-owned reservations");
            }
        }

        public Optional<Reservation> blocker(final long worldSeed, final Reservation candidate) {
            return blocker(worldSeed, candidate, true);
        }

        /**
         * Keeps reservations that are not the candidate itself, optionally not its feature, not a
         * composing pair, strictly outrank it, and whose footprints truly overlap; the highest by
         * compare is returned. A 750 rocket overlapping an 850 electric boss is blocked, but one
         * overlapping a 500 moon crater is not.
         */
        private Optional<Reservation> blocker(final long worldSeed,
                                              final Reservation candidate,
                                              final boolean includeSameFeature) {
            return intersecting(worldSeed, candidate.envelope()).stream()
                    .filter(other -> !other.instance.equals(candidate.instance))
                    .filter(other -> includeSameFeature
                            || other.instance.feature != candidate.instance.feature)
                    .filter(other -> !composes(other.instance.feature, candidate.instance.feature))
                    .filter(other -> compare(other, candidate) > 0 && other.intersects(candidate))
                    .max(GenerationReservations::compare);
        }

        public boolean accepts(final long worldSeed, final Reservation candidate) {
            return blocker(worldSeed, candidate).isEmpty();
        }

        /** True when no outranking reservation of a different feature blocks the candidate. */
        public boolean acceptsOtherFeatures(final long worldSeed, final Reservation candidate) {
            return blocker(worldSeed, candidate, false).isEmpty();
        }

        /**
         * Fixed reservations are matched by envelope; each source then derives candidates only for
         * owner chunks whose declared envelope could reach the query.
         */
        public List<Reservation> intersecting(final long worldSeed, final Rectangle query) {
            List<Reservation> result = new ArrayList<>();
            for (Reservation reservation : fixedReservations) {
                if (reservation.envelope().intersects(query)) result.add(reservation);
            }
            for (Source source : sources) {
                Rectangle local = source.maximumLocalEnvelope;
                // Owner c's candidates span x from 16c + local.minX to 16c + local.maxX. They
                // reach the query only if 16c + local.maxX >= query.minX and 16c + local.minX <=
                // query.maxX. Query x 0..15 with local -8..23 gives firstX = ceil(-23/16) = -1 and
                // lastX = floor(23/16) = 1. Long arithmetic keeps these subtractions from
                // overflowing near int limits.
                long firstX = ceilingChunk((long) query.minX - local.maxX);
                long lastX = Math.floorDiv((long) query.maxX - local.minX, 16);
                long firstZ = ceilingChunk((long) query.minZ - local.maxZ);
                long lastZ = Math.floorDiv((long) query.maxZ - local.minZ, 16);
                long countX = lastX - firstX + 1, countZ = lastZ - firstZ + 1;
                // The per-axis checks come first, so countX * countZ is at most 10^12 and the
                // product cannot overflow.
                if (countX > MAXIMUM_QUERY_OWNERS || countZ > MAXIMUM_QUERY_OWNERS
                        || countX * countZ > MAXIMUM_QUERY_OWNERS) {
                    throw new IllegalArgumentException("Reservation query exceeds bounded owner budget");
                }
                for (long ownerX = firstX; ownerX <= lastX; ownerX++) {
                    for (long ownerZ = firstZ; ownerZ <= lastZ; ownerZ++) {
                        // Owners outside the int range are not valid chunk coordinates and are
                        // skipped rather than cast.
                        if (ownerX < Integer.MIN_VALUE || ownerX > Integer.MAX_VALUE
                                || ownerZ < Integer.MIN_VALUE || ownerZ > Integer.MAX_VALUE) continue;
                        Optional<Reservation> derived = source.factory.candidate(
                                worldSeed, (int) ownerX, (int) ownerZ);
                        if (derived.isEmpty()) continue;
                        Reservation reservation = derived.get();
                        if (reservation.instance.feature != source.feature
                                || reservation.instance.ownerChunkX != ownerX
                                || reservation.instance.ownerChunkZ != ownerZ) {
                            throw new IllegalStateException("Factory returned a different owner or feature");
                        }
                        Rectangle actual = reservation.envelope();
                        // Enforces the source's declared envelope; the owner range above is only
                        // correct if every candidate stays inside it.
                        if (actual.minX < ownerX * 16L + local.minX || actual.maxX > ownerX * 16L + local.maxX
                                || actual.minZ < ownerZ * 16L + local.minZ || actual.maxZ > ownerZ * 16L + local.maxZ) {
                            throw new IllegalStateException("Candidate exceeds declared reservation envelope");
                        }
                        // Candidates from edge owners may still miss the query, so only truly
                        // intersecting envelopes are kept.
                        if (actual.intersects(query)) result.add(reservation);
                    }
                }
            }
            // Sorting by identity makes the result order independent of source and fixed-list
            // order.
            result.sort(Comparator.comparing(Reservation::instance, GenerationReservations::compareIdentity));
            return List.copyOf(result);
        }
    }

    /**
     * Ceiling of coordinate / 16 that also holds for negatives: -23 gives -1, 17 gives 2.
     */
    private static long ceilingChunk(final long coordinate) { return -Math.floorDiv(-coordinate, 16); }

    /**
     * Symmetric exemption: mega thrusters and moon infrastructure never block each other.
     */
    public static boolean composes(final Feature first, final Feature second) {
        return (first == Feature.MEGA_THRUSTER && second == Feature.MOON_INFRASTRUCTURE)
                || (second == Feature.MEGA_THRUSTER && first == Feature.MOON_INFRASTRUCTURE);
    }

    /** Positive means first outranks second. */
    public static int compare(final Reservation first, final Reservation second) {
        int rank = Integer.compare(first.instance.feature.rank, second.instance.feature.rank);
        if (rank != 0) return rank;
        int feature = first.instance.feature.key.compareTo(second.instance.feature.key);
        if (feature != 0) return feature;
        // Unsigned comparison means a priority of -1 counts as the largest value and beats 5.
        int priority = Long.compareUnsigned(first.priority, second.priority);
        if (priority != 0) return priority;
        // Identity comes last, so distinct instances never compare equal.
        return compareIdentity(first.instance, second.instance);
    }

    private static int compareIdentity(final Instance a, final Instance b) {
        // Orders by feature key, owner chunk x, owner chunk z, role, then plan version.
        int feature = a.feature.key.compareTo(b.feature.key); if (feature != 0) return feature;
        int x = Integer.compare(a.ownerChunkX, b.ownerChunkX); if (x != 0) return x;
        int z = Integer.compare(a.ownerChunkZ, b.ownerChunkZ); if (z != 0) return z;
        int role = a.role.compareTo(b.role); if (role != 0) return role;
        return Integer.compare(a.planVersion, b.planVersion);
    }
}
