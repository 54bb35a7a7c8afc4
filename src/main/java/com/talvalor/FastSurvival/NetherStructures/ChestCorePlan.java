/*
 * Derives the nether chest-core structure from the world seed and an owner chunk. candidate rolls
 * the size, trigger and centre from a per-chunk seed, and reservation turns that into the
 * footprint used for overlap checks. resolve later rebuilds the same Random, skips the candidate's
 * draws and continues the stream. From there it lays out rotated rectangular planes, spikes, gold,
 * TNT, the chest and finally the loot. Geometry and loot all come from one stream in a fixed
 * order, so the order of draws here and in ChestCoreLootPlan.draw must be kept.
 */
package com.talvalor.FastSurvival.NetherStructures;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GenerationRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

/** Deterministic geometry and chest-loot plan for the nether chest-core structure. */
public final class ChestCorePlan {
	public static final int PLAN_VERSION = 1;
	public static final String FEATURE_KEY = "nether-chest-core";
	public static final String INSTANCE_ROLE = "core";
	public static final long FEATURE_SALT = 5640006777695064625L;
	private static final long PRIORITY_SALT = 4850185781355104591L;

	private ChestCorePlan() {
	}

	public static Optional<Candidate> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
		return candidate(worldSeed, ownerChunkX, ownerChunkZ, false);
	}

	public static Candidate forcedCandidate(long worldSeed, int ownerChunkX, int ownerChunkZ) {
		return candidate(worldSeed, ownerChunkX, ownerChunkZ, true).orElseThrow();
	}

	private static Optional<Candidate> candidate(long worldSeed, int ownerChunkX, int ownerChunkZ, boolean forced) {
		// + binds tighter than &, so this tests the parity of the chunk sum. Chunk (2, 3) sums to
		// 5 and continues, while (1, 1) sums to 2 and stops. Negative sums work too, since -1 & 1
		// is 1.
		if ((ownerChunkX + ownerChunkZ & 1) == 0) return Optional.empty();
		long instanceSeed = GenerationRandom.featureSeed(worldSeed, FEATURE_SALT, ownerChunkX, ownerChunkZ);
		Random random = new Random(instanceSeed);
		// Widths are drawn before the trigger, so forced and normal candidates for a chunk get the
		// same size and centre.
		int xWidth = GenerationRandom.betweenInclusive(random, 11, 16);
		int zWidth = GenerationRandom.betweenInclusive(random, 18, 24);
		int triggerDraw = random.nextInt(12);
		// Only two of the twelve trigger values, 0 and 1, pass. Forced calls still consume the
		// draw, which keeps the stream aligned.
		if (!forced && triggerDraw > 1) return Optional.empty();
		// The centre is a random block inside the owner chunk; chunk 3 gives x from 48 to 63.
		int centerX = (ownerChunkX << 4) + random.nextInt(16);
		int centerZ = (ownerChunkZ << 4) + random.nextInt(16);
		// priority is derived from the instance seed rather than from random, so computing it
		// shifts nothing in the stream.
		return Optional.of(new Candidate(ownerChunkX, ownerChunkZ, instanceSeed,
				GenerationRandom.mix64(instanceSeed ^ 0x434F52455052494FL), triggerDraw, xWidth, zWidth, centerX,
				centerZ));
	}

	public static GenerationReservations.Reservation reservation(Candidate candidate) {
		// The footprint reaches a full width on each side of the centre. With centerX 50 and
		// xWidth 12 it spans x 38 to 62.
		return new GenerationReservations.Reservation(new GenerationReservations.Instance(
				GenerationReservations.Feature.NETHER_CHEST_CORE, 1, candidate.ownerChunkX(),
				candidate.ownerChunkZ(), INSTANCE_ROLE), candidate.priority(), List.of(new GenerationReservations.Rectangle(
						candidate.centerX() - candidate.xWidth(), candidate.centerZ() - candidate.zWidth(),
						candidate.centerX() + candidate.xWidth(), candidate.centerZ() + candidate.zWidth())));
	}

	public static Blueprint resolve(Candidate candidate, int cavernFloorY, ChestCoreLootPlan.Catalogue catalogue) {
		Objects.requireNonNull(candidate, "candidate");
		// Starts at the point in the stream that candidate reached, so the layout depends on the
		// candidate's seed.
		Random random = replayAfterCandidate(candidate);
		// Example: floor 40 with xWidth 13 gives y 47.0, while xWidth 12 gives 46.5, which is
		// block 46; both match liftedCenterY.
		DVec center = new DVec(candidate.centerX() + 0.5,
				cavernFloorY + 0.5 + candidate.xWidth() / 2.0, candidate.centerZ() + 0.5);
		int planeCount = GenerationRandom.betweenInclusive(random, 3, 5);
		// The 1 in 100 roll is always made and overrides the first draw when it passes.
		if (GenerationRandom.chanceInclusive(random, 1, 100)) planeCount = 7;

		List<DVec> locations = new ArrayList<>();
		List<DVec> goldLocations = new ArrayList<>();
		DVec up = new DVec(0, 1, 0);
		DVec front = new DVec(0, 0, 1);
		for (int i = 0; i < planeCount; i++) {
			locations.addAll(rectangle(center, up, front, candidate.xWidth(), candidate.zWidth()));
			// Each plane tilts up by PI / planeCount around the z axis, so the planes fan through
			// half a turn. Four planes sit at 0, 45, 90 and 135 degrees.
			up = rotateAroundZ(up, Math.PI / planeCount);
		}
		int rootCount = GenerationRandom.betweenInclusive(random, 3, 6);
		if (GenerationRandom.chanceInclusive(random, 1, 100)) rootCount = 8;
		// Spike origins are outline points at or above the centre height and closer than 10 blocks
		// to it.
		List<DVec> rootCandidates = locations.stream().filter(vector -> vector.y() >= center.y())
				.filter(vector -> vector.subtract(center).length() < 10).collect(
						Collectors.toCollection(ArrayList::new));
		Collections.shuffle(rootCandidates, random);
		// Stops early when there are fewer candidates than rootCount.
		for (int i = 0; i < rootCount && rootCandidates.size() > i; i++) {
			DVec origin = rootCandidates.get(i);
			DVec spike = origin.subtract(center);
			// direction points from the origin through the centre, so the blocks run from the
			// centre away from the origin. There are floor(length) of them counting the centre
			// itself; a spike 7.6 long gives 7.
			DVec direction = spike.normalize().multiply(-1);
			DVec current = center;
			for (int step = 0; step < (int) spike.length(); step++) {
				locations.add(current);
				current = current.add(direction);
			}
			// The origin itself becomes gold later, overriding whatever mixPlacement put there.
			goldLocations.add(origin);
		}

		BlockCoordinate centerBlock = center.block();
		// Adds a 3 by 3 pad at the centre height.
		for (int x = centerBlock.x() - 1; x <= centerBlock.x() + 1; x++) {
			for (int z = centerBlock.z() - 1; z <= centerBlock.z() + 1; z++) {
				locations.add(new DVec(x, centerBlock.y(), z));
			}
		}
		Map<BlockCoordinate, Placement> resolved = new LinkedHashMap<>();
		// A later placement at a coordinate replaces the earlier one, while the LinkedHashMap
		// keeps that coordinate's first insertion position. The output order therefore follows
		// first appearance.
		for (DVec location : locations) mixPlacement(resolved, random, location);
		for (DVec location : goldLocations) {
			BlockCoordinate coordinate = location.block();
			resolved.put(coordinate, new Placement(coordinate, "GOLD_BLOCK"));
		}
		if (GenerationRandom.chanceInclusive(random, 38, 100))
			resolved.put(centerBlock, new Placement(centerBlock, "TNT"));
		BlockCoordinate chest = new BlockCoordinate(centerBlock.x(), centerBlock.y() + 1, centerBlock.z());
		// The chest sits one block above the centre and is the last block put, so nothing
		// overwrites it.
		resolved.put(chest, new Placement(chest, "TRAPPED_CHEST"));
		// Loot is drawn last in the stream, so changes to the loot table move no block.
		ChestCoreLootPlan.Manifest loot = ChestCoreLootPlan.draw(random, catalogue);
		return new Blueprint(candidate, cavernFloorY, centerBlock, planeCount, rootCount,
				List.copyOf(resolved.values()), chest, loot);
	}

	/**
	 * Must repeat candidate's draws in the same order and ranges. Changing one without the other
	 * shifts the whole layout.
	 */
	private static Random replayAfterCandidate(Candidate candidate) {
		Random random = new Random(candidate.instanceSeed());
		GenerationRandom.betweenInclusive(random, 11, 16);
		GenerationRandom.betweenInclusive(random, 18, 24);
		random.nextInt(12);
		random.nextInt(16);
		random.nextInt(16);
		return random;
	}

	private static void mixPlacement(Map<BlockCoordinate, Placement> resolved, Random random, DVec vector) {
		// Drops 1 in 400 points and shifts 1 in 150 down a block. The later magma roll overrides a
		// quartz result, so quartz appears only when the quartz roll passes and the magma roll
		// fails.
		if (GenerationRandom.chanceInclusive(random, 1, 400)) return;
		if (GenerationRandom.chanceInclusive(random, 1, 150)) vector = vector.add(new DVec(0, -1, 0));
		String material = "NETHERRACK";
		if (GenerationRandom.chanceInclusive(random, 10, 100)) material = "NETHER_QUARTZ_ORE";
		if (GenerationRandom.chanceInclusive(random, 20, 100)) material = "MAGMA_BLOCK";
		BlockCoordinate coordinate = vector.block();
		resolved.put(coordinate, new Placement(coordinate, material));
	}

	private static List<DVec> rectangle(DVec center, DVec up, DVec front, int xWidth, int zWidth) {
		DVec normalizedUp = up.normalize();
		DVec normalizedFront = front.normalize();
		// For the initial up (0,1,0) and front (0,0,1) this is (1,0,0), so the first edge runs
		// along +x. Each later cross with up turns it a quarter, next to +z.
		DVec direction = normalizedFront.cross(normalizedUp).multiply(-1).normalize();
		// -zWidth / 2 truncates toward zero, so zWidth 19 gives -9. The start is the corner half a
		// width back along front and half a width back along the first edge.
		DVec current = center.add(normalizedFront.multiply(-zWidth / 2)).add(direction.multiply(-xWidth / 2));
		LinkedHashSet<DVec> result = new LinkedHashSet<>();
		for (int edge = 0; edge < 4; edge++) {
			int width = edge % 2 == 0 ? xWidth : zWidth;
			for (int step = 0; step < width; step++) {
				// Steps before adding, so the start corner is recorded only when the fourth edge
				// returns to it; the set drops repeats.
				current = current.add(direction);
				result.add(current);
			}
			direction = direction.cross(normalizedUp);
		}
		return List.copyOf(result);
	}

	private static DVec rotateAroundZ(DVec vector, double theta) {
		return new DVec(vector.x() * Math.cos(theta) - vector.y() * Math.sin(theta),
				vector.x() * Math.sin(theta) + vector.y() * Math.cos(theta), vector.z());
	}

	public record Candidate(int ownerChunkX, int ownerChunkZ, long instanceSeed, long priority, int triggerDraw,
			int xWidth, int zWidth, int centerX, int centerZ) {
		/** Block Y of the structure centre, half the x width above the cavern floor, rounded down. */
		public int liftedCenterY(int cavernFloorY) {
			return (int) Math.floor(cavernFloorY + 0.5 + xWidth / 2.0);
		}
	}

	public record BlockCoordinate(int x, int y, int z) {
	}

	private record DVec(double x, double y, double z) {
		DVec add(DVec other) { return new DVec(x + other.x, y + other.y, z + other.z); }
		DVec subtract(DVec other) { return new DVec(x - other.x, y - other.y, z - other.z); }
		DVec multiply(double value) { return new DVec(x * value, y * value, z * value); }
		DVec cross(DVec other) {
			return new DVec(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
		}
		double length() { return Math.sqrt(x * x + y * y + z * z); }
		DVec normalize() { return multiply(1 / length()); }
		BlockCoordinate block() {
			// Floors each axis so negative coordinates round down, where an int cast would round
			// toward zero.
			return new BlockCoordinate((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
		}
	}

	public record Placement(BlockCoordinate coordinate, String materialName) {
	}

	public record Blueprint(Candidate candidate, int cavernFloorY, BlockCoordinate center, int planeCount,
			int rootCount, List<Placement> placements, BlockCoordinate chestTarget,
			ChestCoreLootPlan.Manifest loot) {
		public Blueprint {
			placements = List.copyOf(placements);
		}

		public boolean hasContainerIntent() {
			// With an empty manifest, the chest is placed without a queued container intent.
			return !loot.slots().isEmpty();
		}
	}
}
