/*
 * Builds a deterministic power network for the moon world from the world seed and a terrain
 * sampler, then turns it into per-chunk block maps. The plane is split into 192-block cells; cells
 * holding a thruster's intake point are roots, and every other cell links to a neighbour one step
 * closer to its nearest root, forming a spanning forest. Each cell gets one node sited by scoring
 * terrain samples, and each non-root cell gets a route to its parent's node chosen among
 * axis-aligned candidate paths. A chunk request gathers every cell whose node footprint or route
 * corridor can reach the chunk, writes route blocks first and node structures over them, and keeps
 * only blocks inside the chunk. Nodes, routes and chunk plans sit in bounded LRU caches.
 */
package com.talvalor.FastSurvival.Dimensions.Moon;

import com.talvalor.FastSurvival.Dimensions.Moon.MegaThruster.MegaThrusterLocations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Function;

import org.bukkit.Material;

/**
 * Deterministic placement and emission of the moon energy grid.
 * The cell graph is global; chunks only render their local sample of it.
 */
public final class InfrastructureGrid {
    public static final int VERSION = 2;
    /**
     * Cell side in blocks (twelve chunks); it also sets the corridor margin.
     */
    public static final int CELL_SIZE = 192;

    /**
     * Mixed with the world seed and cell coordinates to give each cell its own seed.
     */
    private static final long SALT = 5570758461703211266L;
    /**
     * Half-width of a node footprint: site scoring samples at plus or minus this, and the deck is
     * raised over the full 9x9 square.
     */
    private static final int SITE_RADIUS = 4;
    private static final int ROUTE_MARGIN = CELL_SIZE;
    /**
     * Number of consecutive path points that share one bottom height.
     */
    private static final int GRADE_RUN = 4;
    private static final Material CASING = Material.POLISHED_BLACKSTONE;
    private static final Material CONDUCTOR = Material.WAXED_CUT_COPPER;

    @FunctionalInterface
    public interface Terrain {
        /**
         * Only firstAirY and acidReserved of the result are read; nodes and routes stay
         * reproducible only if the same coordinates give the same column.
         */
        MoonChunkGenerator.TerrainColumn sample(int x, int z);
    }

    /** Grid cell coordinate. */
    public record Cell(int x, int z) { Cell offset(int dx, int dz) { return new Cell(x + dx, z + dz); } }
    /** Integer world X/Z. Y is assigned by the structure or terrain sample, never stored here. */
    public record Point(int x, int z) {}
    /**
     * Orders by x, then z, then y, so a TreeMap keeps each column's blocks together from bottom to
     * top.
     */
    public record Block(int x, int y, int z) implements Comparable<Block> {
        @Override public int compareTo(Block other) {
            int c = Integer.compare(x, other.x); if (c == 0) c = Integer.compare(z, other.z);
            return c == 0 ? Integer.compare(y, other.y) : c;
        }
    }
    public enum Kind { GENERATOR, RELAY, SUBSTATION, INTAKE }
    /**
     * thrusterIndex is the thruster's list index for intakes and -1 for every other kind; deckY is
     * the height of the platform's top layer.
     */
    public record Node(Cell cell, Point position, int deckY, Kind kind, int thrusterIndex) {}
    /**
     * bottomY runs parallel to path, one height per path point, so both lists have the same size.
     */
    public record Route(Cell owner, Node source, Node target, List<Point> path, List<Integer> bottomY, boolean trunk) {
        public Route { path = List.copyOf(path); bottomY = List.copyOf(bottomY); }
    }
    /**
     * Copies into a sorted map and wraps it read-only, so later changes to the caller's map do not
     * reach the plan.
     */
    public record ChunkPlan(Map<Block, Material> blocks) { public ChunkPlan { blocks = Collections.unmodifiableMap(new TreeMap<>(blocks)); } }

    private final long seed;
    private final Terrain terrain;
    private final List<MegaThrusterLocations.Site> thrusters;
    /**
     * Parallel to thrusters: the cell holding the point 64 blocks west of each thruster, where
     * that thruster's intake is placed.
     */
    private final List<Cell> roots;
    /**
     * Inclusive boxes around each thruster, reaching 121 blocks east and 61 west; node sites and
     * route points must stay out of them.
     */
    private final List<Bounds> landmarkBounds;

    public InfrastructureGrid(long worldSeed, Terrain terrain) {
        this.seed = worldSeed;
        this.terrain = Objects.requireNonNull(terrain);
        this.thrusters = MegaThrusterLocations.calculateSites(worldSeed);
        this.roots = thrusters.stream().map(site -> cellAt(site.blockX() - 64, site.blockZ())).toList();
        this.landmarkBounds = thrusters.stream().map(site -> new Bounds(site.blockX() - 61, site.blockZ() - 62,
                site.blockX() + 121, site.blockZ() + 71)).toList();
    }

    /**
     * floorDiv keeps negative coordinates in the right cell: x = -1 gives cell -1, not 0.
     */
    public static Cell cellAt(int x, int z) { return new Cell(Math.floorDiv(x, CELL_SIZE), Math.floorDiv(z, CELL_SIZE)); }
    public List<Cell> roots() { return roots; }

    /**
     * Manhattan distance in cell units to the nearest root, summed in long to avoid int overflow;
     * orElseThrow fails when there are no thrusters.
     */
    public long distanceToRoot(Cell cell) {
        return roots.stream().mapToLong(root -> Math.abs((long) cell.x - root.x) + Math.abs((long) cell.z - root.z)).min().orElseThrow();
    }

    /** Deterministic spanning-tree parent; ties are chosen by a stable cell hash. */
    public Optional<Cell> parent(Cell cell) {
        // A root is at distance 0 and has no parent.
        long distance = distanceToRoot(cell);
        if (distance == 0) return Optional.empty();
        // A step toward the nearest root always lowers the distance by exactly one, so there is at
        // least one choice, and no neighbour can be lower.
        List<Cell> choices = neighbors(cell).stream().filter(next -> distanceToRoot(next) == distance - 1).toList();
        // remainderUnsigned keeps the index non-negative for any seed; with two choices an even
        // seed picks the first listed.
        return Optional.of(choices.get((int) Long.remainderUnsigned(cellSeed(cell), choices.size())));
    }

    private List<Cell> neighbors(Cell cell) {
        return List.of(cell.offset(-1, 0), cell.offset(0, -1), cell.offset(0, 1), cell.offset(1, 0));
    }
    /**
     * Recomputes the parent of all four neighbours on each call, so its cost grows with the number
     * of roots and nothing is cached.
     */
    private int children(Cell cell) { return (int) neighbors(cell).stream().filter(next -> parent(next).filter(cell::equals).isPresent()).count(); }
    private long cellSeed(Cell cell) { return GenerationRandom.featureSeed(seed, SALT, cell.x, cell.z); }

    public Node node(Cell cell) { return nodes.get(cell, this::resolveNode); }

    private Node resolveNode(Cell cell) {
        // Root cells skip site scoring and never become generators, relays or substations.
        int rootIndex = roots.indexOf(cell);
        if (rootIndex >= 0) {
            MegaThrusterLocations.Site site = thrusters.get(rootIndex);
            // Root cells get an intake placed west of their thruster.
            return new Node(cell, new Point(site.blockX() - 64, site.blockZ()),
                    terrain.sample(site.blockX(), site.blockZ()).firstAirY() + 4, Kind.INTAKE, rootIndex);
        }

        // Seeding from the cell makes the same candidates come out on every run.
        Random random = new Random(cellSeed(cell));
        List<Point> candidates = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Random offsets fall in 24..167 inside the cell; for cell x = 1 that is world x
            // 216..359.
            candidates.add(new Point(cell.x * CELL_SIZE + 24 + random.nextInt(CELL_SIZE - 48),
                    cell.z * CELL_SIZE + 24 + random.nextInt(CELL_SIZE - 48)));
        }
        // Adds four fixed points 12 blocks in from each cell corner, giving nine candidates.
        for (int dx : new int[]{12, CELL_SIZE - 13}) for (int dz : new int[]{12, CELL_SIZE - 13}) {
            candidates.add(new Point(cell.x * CELL_SIZE + dx, cell.z * CELL_SIZE + dz));
        }

        Point best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        int bestDeck = 0;
        for (Point candidate : candidates) {
            // Landmark boxes are grown by 6 here so a node platform cannot touch them.
            if (landmarkBounds.stream().anyMatch(bounds -> new Bounds(bounds.minX - 6, bounds.minZ - 6,
                    bounds.maxX + 6, bounds.maxZ + 6).contains(candidate))) continue;

            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, hazardous = 0;
            // Scores a 3x3 grid spaced SITE_RADIUS apart rather than every column of the
            // footprint.
            for (int dx : new int[]{-SITE_RADIUS, 0, SITE_RADIUS}) for (int dz : new int[]{-SITE_RADIUS, 0, SITE_RADIUS}) {
                MoonChunkGenerator.TerrainColumn sample = terrain.sample(candidate.x + dx, candidate.z + dz);
                min = Math.min(min, sample.firstAirY());
                max = Math.max(max, sample.firstAirY());
                if (sample.acidReserved()) hazardous++;
            }
            // Example: surface heights from 66 to 70 with one acid sample cost 4 * 8 + 150 = 182,
            // and the deck starts at 70 - 1 + 2 = 71.
            double cost = (max - min) * 8.0 + hazardous * 150.0;
            if (cost < bestCost) {
                best = candidate;
                bestCost = cost;
                bestDeck = max - 1 + (hazardous > 0 ? 2 : 0);
            }
        }
        // Reached only when every candidate lies inside a grown landmark box.
        if (best == null) throw new IllegalStateException("No bounded installation site for " + cell);

        // Raise the deck so it clears every column of the footprint.
        for (int dx = -SITE_RADIUS; dx <= SITE_RADIUS; dx++)
            for (int dz = -SITE_RADIUS; dz <= SITE_RADIUS; dz++)
                bestDeck = Math.max(bestDeck, terrain.sample(best.x + dx, best.z + dz).firstAirY() - 1);

        int childCount = children(cell);
        // No children makes a leaf generator, one child a relay, two or more a substation.
        Kind kind = childCount == 0 ? Kind.GENERATOR : childCount >= 2 ? Kind.SUBSTATION : Kind.RELAY;
        return new Node(cell, best, bestDeck, kind, -1);
    }

    public Route route(Cell cell) {
        // parent is evaluated again inside resolveRoute; this check keeps roots out of the cache.
        if (parent(cell).isEmpty()) throw new IllegalArgumentException("Root has an intake, no outgoing route");
        return routes.get(cell, this::resolveRoute);
    }

    private Route resolveRoute(Cell cell) {
        Node source = node(cell), target = node(parent(cell).orElseThrow());
        Point a = source.position, b = target.position;
        Bounds corridor = corridor(a, b);
        List<List<Point>> candidates = new ArrayList<>();
        // The first two candidates are the two L-shaped paths; the loop adds U-shapes passing 24
        // blocks beyond both ends on z.
        candidates.add(polyline(a, new Point(b.x, a.z), b));
        candidates.add(polyline(a, new Point(a.x, b.z), b));
        for (int z : new int[]{Math.min(a.z, b.z) - 24, Math.max(a.z, b.z) + 24})
            candidates.add(polyline(a, new Point(a.x, z), new Point(b.x, z), b));

        // Corridor-local detours around every landmark.
        for (Bounds obstacle : landmarkBounds) {
            for (int z : new int[]{obstacle.minZ - 4, obstacle.maxZ + 4})
                if (z >= corridor.minZ && z <= corridor.maxZ) candidates.add(polyline(a, new Point(a.x, z), new Point(b.x, z), b));
            for (int x : new int[]{obstacle.minX - 4, obstacle.maxX + 4})
                if (x >= corridor.minX && x <= corridor.maxX) candidates.add(polyline(a, new Point(x, a.z), new Point(x, b.z), b));
        }

        List<Point> bestPath = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (List<Point> path : candidates) {
            // Rejection uses the ungrown boxes, so routes may pass as close as the 4-block detour
            // lines.
            if (path.stream().anyMatch(point -> landmarkBounds.stream().anyMatch(bounds -> bounds.contains(point)))) continue;
            // Cost is path length plus, every 8th point, 6 per block of height change from the
            // previous sample (starting at the source deck) and 35 for acid.
            double cost = path.size();
            int previousY = source.deckY;
            for (int i = 0; i < path.size(); i += 8) {
                Point point = path.get(i);
                MoonChunkGenerator.TerrainColumn sample = terrain.sample(point.x, point.z);
                cost += Math.abs(sample.firstAirY() - previousY) * 6.0 + (sample.acidReserved() ? 35.0 : 0.0);
                previousY = sample.firstAirY();
            }
            if (cost < bestCost) { bestCost = cost; bestPath = path; }
        }
        if (bestPath == null) throw new IllegalStateException("No bounded route for " + cell);

        // Routes from branching cells, and from cells within two steps of a root, are built three
        // wide.
        boolean trunk = children(cell) >= 2 || distanceToRoot(cell) <= 2;
        int span = trunk ? 1 : 0;
        // One level per GRADE_RUN points, rounded up: 10 points give 3 levels.
        int[] levels = new int[(bestPath.size() + GRADE_RUN - 1) / GRADE_RUN];
        for (int i = 0; i < bestPath.size(); i++) {
            Point point = bestPath.get(i);
            for (int dx = -span; dx <= span; dx++)
                for (int dz = -span; dz <= span; dz++) {
                    MoonChunkGenerator.TerrainColumn sample = terrain.sample(point.x + dx, point.z + dz);
                    // Each level is the highest ground across its run and the span around it,
                    // lifted 2 over acid; levels start at 0.
                    levels[i / GRADE_RUN] = Math.max(levels[i / GRADE_RUN], sample.firstAirY() + (sample.acidReserved() ? 2 : 0));
                }
        }
        // The ends must sit above the decks of the nodes they join.
        levels[0] = Math.max(levels[0], source.deckY + 1);
        levels[levels.length - 1] = Math.max(levels[levels.length - 1], target.deckY + 1);
        // Limit each step between neighbouring grade runs to one block in either direction.
        for (int i = 1; i < levels.length; i++) levels[i] = Math.max(levels[i], levels[i - 1] - 1);
        for (int i = levels.length - 2; i >= 0; i--) levels[i] = Math.max(levels[i], levels[i + 1] - 1);
        List<Integer> heights = new ArrayList<>();
        for (int i = 0; i < bestPath.size(); i++) heights.add(levels[i / GRADE_RUN]);
        return new Route(cell, source, target, bestPath, heights, trunk);
    }

    /**
     * Every candidate path stays within this box, since the U-shape and detour offsets are smaller
     * than ROUTE_MARGIN.
     */
    private static Bounds corridor(Point a, Point b) {
        return new Bounds(Math.min(a.x, b.x) - ROUTE_MARGIN, Math.min(a.z, b.z) - ROUTE_MARGIN,
                Math.max(a.x, b.x) + ROUTE_MARGIN, Math.max(a.z, b.z) + ROUTE_MARGIN);
    }

    /**
     * Expands waypoints into one point per block; a waypoint equal to the previous point adds
     * nothing.
     */
    private static List<Point> polyline(Point... points) {
        List<Point> result = new ArrayList<>();
        result.add(points[0]);
        for (int i = 1; i < points.length; i++) {
            Point from = result.getLast(), to = points[i];
            // Each segment must keep x or z fixed, so steps are always one block along one axis.
            if (from.x != to.x && from.z != to.z) throw new IllegalArgumentException("Non-cardinal segment");
            while (!from.equals(to)) {
                from = new Point(from.x + Integer.signum(to.x - from.x), from.z + Integer.signum(to.z - from.z));
                result.add(from);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Chunk coordinates reuse Cell as the cache key.
     */
    public ChunkPlan chunk(int chunkX, int chunkZ) { return chunks.get(new Cell(chunkX, chunkZ), key -> resolveChunk(key.x, key.z)); }

    private ChunkPlan resolveChunk(int chunkX, int chunkZ) {
        // multiplyExact throws on overflow instead of wrapping to a distant chunk.
        int minX = Math.multiplyExact(chunkX, 16), minZ = Math.multiplyExact(chunkZ, 16);
        Map<Block, Material> blocks = new TreeMap<>();
        List<Node> localNodes = new ArrayList<>();
        // A route's corridor reaches ROUTE_MARGIN plus 2 beyond both its node and its parent's
        // node, which can sit one cell further away, so the scan covers every cell whose node or
        // route can reach the chunk; for chunk 0 this is cells -3..2 on each axis.
        int firstCellX = Math.floorDiv(minX - 2 * CELL_SIZE - ROUTE_MARGIN - 2, CELL_SIZE) + 1;
        int lastCellX = Math.floorDiv(minX + 15 + CELL_SIZE + ROUTE_MARGIN + 2, CELL_SIZE);
        int firstCellZ = Math.floorDiv(minZ - 2 * CELL_SIZE - ROUTE_MARGIN - 2, CELL_SIZE) + 1;
        int lastCellZ = Math.floorDiv(minZ + 15 + CELL_SIZE + ROUTE_MARGIN + 2, CELL_SIZE);

        for (int x = firstCellX; x <= lastCellX; x++) for (int z = firstCellZ; z <= lastCellZ; z++) {
            Cell cell = new Cell(x, z);
            Node node = node(cell);
            // Node footprints reach 16 blocks east for the intake conduit and SITE_RADIUS plus one
            // elsewhere.
            if (new Bounds(node.position.x - SITE_RADIUS - 1, node.position.z - SITE_RADIUS - 1,
                    node.position.x + 16, node.position.z + SITE_RADIUS + 1).intersects(minX, minZ, 16)) localNodes.add(node);
            Optional<Cell> parent = parent(cell);
            // Routes are built only when their padded corridor touches the chunk, which keeps far
            // routes out of the cache.
            if (parent.isPresent() && corridor(node.position, node(parent.get()).position).padded(2).intersects(minX, minZ, 16)) {
                emitRoute(route(cell), blocks, minX, minZ);
            }
        }
        // Nodes are written after all routes because putNode overwrites, while route blocks only
        // merge.
        for (Node node : localNodes) emitNode(node, blocks, minX, minZ);
        return new ChunkPlan(blocks);
    }

    private void emitRoute(Route route, Map<Block, Material> blocks, int chunkX, int chunkZ) {
        int span = route.trunk ? 1 : 0;
        for (int index = 0; index < route.path.size(); index++) {
            Point point = route.path.get(index);
            int bottom = route.bottomY.get(index);
            // Points just outside the chunk still count for trunks, whose three-wide layer reaches
            // into it.
            if (point.x < chunkX - span || point.x > chunkX + 15 + span || point.z < chunkZ - span || point.z > chunkZ + 15 + span) continue;
            // A trunk is a three-block-high cross section with a 3x3 middle layer and conductor at
            // its centre; a branch is two stacked casing blocks.
            if (route.trunk) {
                put(blocks, chunkX, chunkZ, point.x, bottom, point.z, CASING);
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    put(blocks, chunkX, chunkZ, point.x + dx, bottom + 1, point.z + dz, dx == 0 && dz == 0 ? CONDUCTOR : CASING);
                put(blocks, chunkX, chunkZ, point.x, bottom + 2, point.z, CASING);
            } else {
                put(blocks, chunkX, chunkZ, point.x, bottom, point.z, CASING);
                put(blocks, chunkX, chunkZ, point.x, bottom + 1, point.z, CASING);
            }
            // A turn is a point whose previous and next points differ on both axes.
            boolean turn = index > 0 && index + 1 < route.path.size()
                    && route.path.get(index - 1).x != route.path.get(index + 1).x
                    && route.path.get(index - 1).z != route.path.get(index + 1).z;
            // Supports stand at every 12th point, each turn and the final point; none is placed
            // when the ground is at or above the route bottom.
            if (index % 12 == 0 || turn || index == route.path.size() - 1) {
                int ground = terrain.sample(point.x, point.z).firstAirY();
                for (int y = ground - 1; y < bottom; y++) {
                    put(blocks, chunkX, chunkZ, point.x, y, point.z, y == ground - 1 ? Material.STONE_BRICKS : Material.GRAY_CONCRETE);
                }
            }
        }
    }

    private void emitNode(Node node, Map<Block, Material> blocks, int chunkX, int chunkZ) {
        Point p = node.position;
        // The intake ignores kind-based radius and returns before any platform is built.
        if (node.kind == Kind.INTAKE) {
            // Raised conduit run eastward from the intake, carried by four concrete pillars.
            for (int dx = 0; dx <= 15; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = 0; dy < 3; dy++)
                putNode(blocks, chunkX, chunkZ, p.x + dx, node.deckY + 1 + dy, p.z + dz, dy == 1 && dz == 0 ? CONDUCTOR : CASING);
            for (int dx : new int[]{0, 12}) for (int dz : new int[]{-1, 1}) {
                int ground = terrain.sample(p.x + dx, p.z + dz).firstAirY();
                for (int y = ground - 1; y <= node.deckY; y++) putNode(blocks, chunkX, chunkZ, p.x + dx, y, p.z + dz, Material.GRAY_CONCRETE);
            }
            return;
        }

        // Relays use a 5x5 platform, generators and substations 9x9.
        int radius = node.kind == Kind.RELAY ? 2 : 4;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            int x = p.x + dx, z = p.z + dz;
            MoonChunkGenerator.TerrainColumn sample = terrain.sample(x, z);
            boolean pier = Math.abs(dx) == radius && Math.abs(dz) == radius;
            // Over acid only the deck layer is placed, except at the four corners, which always
            // reach the ground as piers.
            int bottomY = sample.acidReserved() && !pier ? node.deckY : sample.firstAirY() - 1;
            for (int y = bottomY; y <= node.deckY; y++)
                putNode(blocks, chunkX, chunkZ, x, y, z, y == node.deckY ? Material.SMOOTH_STONE : Material.STONE_BRICKS);

            // The two axis lines of the platform carry a three-high casing run with conductor in
            // the middle.
            if (dx == 0 || dz == 0) for (int dy = 1; dy <= 3; dy++)
                putNode(blocks, chunkX, chunkZ, x, node.deckY + dy, z, dy == 2 ? CONDUCTOR : CASING);
        }

        // The pylon overwrites the centre of those axis runs because putNode replaces what is
        // there.
        if (node.kind == Kind.RELAY) {
            // Compact relay pylon with a conductor band and a lantern.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = 1; dy <= 4; dy++) {
                Material material = dy == 4 ? CASING : Material.GRAY_CONCRETE;
                if (dy == 2 && (dx == 0 || dz == 0)) material = CONDUCTOR;
                // Lantern sits on the north face, one block above the conductor band.
                if (dy == 3 && dz == -1 && dx == 0) material = Material.SEA_LANTERN;
                putNode(blocks, chunkX, chunkZ, p.x + dx, node.deckY + dy, p.z + dz, material);
            }
            return;
        }

        emitServiceHouse(node, blocks, chunkX, chunkZ);
    }

    /** Generator/substation service house. */
    private void emitServiceHouse(Node node, Map<Block, Material> blocks, int chunkX, int chunkZ) {
        Point p = node.position;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            // Roof height falls from 7 at the centre line to 5 at the side walls: |dx| 0, 1 or 2,
            // 3 give 7, 6, 5.
            int roofY = 7 - (Math.abs(dx) + 1) / 2;
            for (int dy = 1; dy <= 7; dy++) {
                boolean wall = Math.abs(dx) == 3 || Math.abs(dz) == 3;
                // AIR entries are kept in the plan so the house interior and the space above the
                // roof slope are cleared.
                Material material = dy == roofY ? CASING
                        : wall && dy < roofY ? Material.LIGHT_GRAY_CONCRETE : Material.AIR;
                boolean doorway = dz == -3 && dx == -2 && dy <= 2;
                boolean window = Math.abs(dx) == 3 && Math.abs(dz) == 1 && (dy == 2 || dy == 3);
                if (doorway) material = Material.AIR;
                else if (window) material = Material.GLASS;
                // Where a wall crosses an axis, the lowest three blocks become a casing post with
                // conductor, overriding door and window choices.
                if (wall && (dx == 0 || dz == 0) && dy <= 3) material = dy == 2 ? CONDUCTOR : CASING;
                putNode(blocks, chunkX, chunkZ, p.x + dx, node.deckY + dy, p.z + dz, material);
            }
            if (dx == 0 || dz == 0) {
                // Conductor runs one block under the deck along both axes; at the walls it rises
                // through deckY and deckY + 1, overwriting the post base.
                putNode(blocks, chunkX, chunkZ, p.x + dx, node.deckY - 1, p.z + dz, CONDUCTOR);
                if (Math.abs(dx) == 3 || Math.abs(dz) == 3) for (int dy = 0; dy <= 1; dy++)
                    putNode(blocks, chunkX, chunkZ, p.x + dx, node.deckY + dy, p.z + dz, CONDUCTOR);
            }
        }

        // Two lamp posts stand inside the house at dx -1 and 1, two blocks south of centre.
        for (int dx : new int[]{-1, 1}) for (int dy = 1; dy <= 3; dy++) putNode(blocks, chunkX, chunkZ,
                p.x + dx, node.deckY + dy, p.z + 2, dy == 1 ? CASING : dy == 2 ? CONDUCTOR : Material.SEA_LANTERN);

        // Connection post; one block taller on substations.
        for (int dy = 1; dy <= (node.kind == Kind.SUBSTATION ? 3 : 2); dy++)
            putNode(blocks, chunkX, chunkZ, p.x + 2, node.deckY + dy, p.z, dy == 2 ? CONDUCTOR : CASING);
    }

    /**
     * Limits are half-open: the chunk covers minX through minX + 15.
     */
    private static boolean inChunk(int x, int z, int chunkX, int chunkZ) {
        return x >= chunkX && x < chunkX + 16 && z >= chunkZ && z < chunkZ + 16;
    }

    private static void put(Map<Block, Material> blocks, int chunkX, int chunkZ, int x, int y, int z, Material material) {
        if (!inChunk(x, z, chunkX, chunkZ)) return;
        // Conductor always wins; otherwise the higher priority wins and ties keep the existing
        // block, so casing covers concrete where routes cross.
        blocks.merge(new Block(x, y, z), material, (old, replacement) -> old == CONDUCTOR || replacement == CONDUCTOR
                ? CONDUCTOR : materialPriority(old) >= materialPriority(replacement) ? old : replacement);
    }

    private static int materialPriority(Material material) {
        if (material == CASING) return 3;
        if (material == Material.GRAY_CONCRETE) return 2;
        return 1;
    }

    private static void putNode(Map<Block, Material> blocks, int chunkX, int chunkZ, int x, int y, int z, Material material) {
        // Unlike put, this replaces whatever is there.
        if (inChunk(x, z, chunkX, chunkZ)) blocks.put(new Block(x, y, z), material);
    }

    private record Bounds(int minX, int minZ, int maxX, int maxZ) {
        boolean contains(Point point) { return point.x >= minX && point.x <= maxX && point.z >= minZ && point.z <= maxZ; }
        Bounds padded(int amount) { return new Bounds(minX - amount, minZ - amount, maxX + amount, maxZ + amount); }
        /**
         * Overlap test between this inclusive box and the square from x, z to x + size - 1, z +
         * size - 1.
         */
        boolean intersects(int x, int z, int size) { return x <= maxX && x + size - 1 >= minX && z <= maxZ && z + size - 1 >= minZ; }
    }

    /**
     * Instance fields initialised before the constructor body runs; nodes hold twice as many
     * entries because each chunk scan touches many cells.
     */
    private final Cache<Cell, Node> nodes = new Cache<>(256);
    private final Cache<Cell, Route> routes = new Cache<>(128);
    private final Cache<Cell, ChunkPlan> chunks = new Cache<>(128);

    private static final class Cache<K, V> {
        private final int capacity;
        /**
         * Access order makes iteration start at the least recently used entry, which the eviction
         * loop removes.
         */
        private final LinkedHashMap<K, V> values = new LinkedHashMap<>(16, 0.75f, true);
        Cache(int capacity) { this.capacity = capacity; }

        V get(K key, Function<K, V> factory) {
            // Reads also take the lock because an access-ordered get reorders the map.
            synchronized (values) { V cached = values.get(key); if (cached != null) return cached; }
            // The factory runs outside the lock, so factories can call other caches; concurrent
            // misses on one key may both compute, and the last put wins.
            V computed = factory.apply(key);
            synchronized (values) {
                values.put(key, computed);
                while (values.size() > capacity) values.remove(values.keySet().iterator().next());
                return computed;
            }
        }
    }
}
