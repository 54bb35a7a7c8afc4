/*
 * Places a chest-core structure into a region during population and reports whether it was placed.
 * populate picks the owner chunk's candidate, checks its reservation, finds the cavern floor and
 * resolves the blueprint. It then checks every target block before writing any, so a rejected site
 * leaves the region untouched. When the loot manifest is non-empty, a ContainerIntent for the
 * trapped chest goes to the StateIntentSink after the blocks are set.
 */
package com.talvalor.FastSurvival.NetherStructures;

import com.talvalor.FastSurvival.Generation.GenerationReservations;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateOperationId;
import com.talvalor.FastSurvival.Utils.GeneratedBlockStateTarget;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Places a resolved chest-core plan into the region once the site is accepted and clear. The chest loot is queued
 * as a container intent instead of being written as blocks.
 */
public final class ChestCoreMaterializer {
	/**
	 * Role string fed into the container operation id alongside the feature key and target.
	 */
	public static final String CHEST_ROLE = "core-chest";

	private ChestCoreMaterializer() {
	}

	public static boolean populate(long worldSeed, UUID worldId, String worldName, int worldMinHeight,
			int worldMaxHeight, int chunkX, int chunkZ, boolean forced,
			GenerationReservations.Catalog reservations, RegionAccess region, StateIntentSink sink,
			ChestCoreLootPlan.Catalogue catalogue) {
		Objects.requireNonNull(reservations, "reservations");
		// A forced call skips the trigger roll but not the chunk parity rule. In an even-parity
		// chunk it therefore still gets no candidate and returns false.
		Optional<ChestCorePlan.Candidate> result = forced ? Optional.ofNullable(forceCandidate(worldSeed, chunkX, chunkZ))
				: ChestCorePlan.candidate(worldSeed, chunkX, chunkZ);
		if (result.isEmpty()) return false;
		ChestCorePlan.Candidate candidate = result.get();
		// Overlap with other reserved features is settled before any block is read.
		if (!reservations.accepts(worldSeed, ChestCorePlan.reservation(candidate))) return false;
		OptionalInt floorResult = NetherSiteScanner.findFloor(region, candidate.centerX(), candidate.centerZ(),
				worldMinHeight, worldMaxHeight);
		if (floorResult.isEmpty()) return false;
		int cavernFloorY = floorResult.getAsInt();
		// Uses the same rounding as the blueprint centre, so clearance is checked at the centre
		// block that resolve uses.
		int centerY = candidate.liftedCenterY(cavernFloorY);
		ChestCorePlan.Blueprint blueprint = ChestCorePlan.resolve(candidate, cavernFloorY, catalogue);
		// If every non-netherrack block of the plan is already in place, this structure was placed
		// before. Clearance is then skipped so that running population again succeeds. Netherrack
		// is excluded because the surrounding terrain already contains it.
		boolean replay = blueprint.placements().stream()
				.filter(placement -> !placement.materialName().equals("NETHERRACK"))
				.allMatch(placement -> region.isInRegion(placement.coordinate().x(), placement.coordinate().y(),
						placement.coordinate().z()) && region.getBlock(placement.coordinate().x(),
								placement.coordinate().y(), placement.coordinate().z()).matches(
										placement.materialName()));
		// Clearance is checked only when the structure is not already present, and a failing check
		// rejects the site before anything is written.
		if (!replay && !NetherSiteScanner.hasClearance(region, candidate.centerX(), centerY, candidate.centerZ(),
				worldMaxHeight, candidate.xWidth(), candidate.zWidth(), candidate.xWidth() + 1, 8)) return false;
		// This first pass only validates. Each block must lie in [worldMinHeight, worldMaxHeight)
		// and inside the region, and must already hold the planned material, be air, or be
		// netherrack at or below the cavern floor. Any failure returns false before a single
		// write.
		for (ChestCorePlan.Placement placement : blueprint.placements()) {
			ChestCorePlan.BlockCoordinate coordinate = placement.coordinate();
			if (coordinate.y() < worldMinHeight || coordinate.y() >= worldMaxHeight || !region.isInRegion(
					coordinate.x(), coordinate.y(), coordinate.z())) return false;
			ExistingBlock existing = region.getBlock(coordinate.x(), coordinate.y(), coordinate.z());
			// Netherrack at or below the floor counts as footing that may be replaced, for example
			// by a planned MAGMA_BLOCK at floor level.
			boolean anchoredFloor = coordinate.y() <= cavernFloorY && existing.matches("NETHERRACK");
			if (!existing.matches(placement.materialName()) && !existing.isAir() && !anchoredFloor) return false;
		}
		// Checked before writing, so a trapped chest is never placed while its loot cannot be
		// queued.
		if (blueprint.hasContainerIntent() && !sink.isAcceptingIntents()) return false;
		for (ChestCorePlan.Placement placement : blueprint.placements()) {
			ChestCorePlan.BlockCoordinate coordinate = placement.coordinate();
			// Blocks that already hold the planned material are left alone, so a replay writes
			// nothing.
			if (!region.getBlock(coordinate.x(), coordinate.y(), coordinate.z()).matches(placement.materialName()))
				region.setBlock(coordinate.x(), coordinate.y(), coordinate.z(), placement.materialName());
		}
		if (blueprint.hasContainerIntent()) {
			ChestCorePlan.BlockCoordinate chest = blueprint.chestTarget();
			GeneratedBlockStateTarget target = new GeneratedBlockStateTarget(worldId, worldName, chest.x(),
					chest.y(), chest.z(), "TRAPPED_CHEST");
			// Built from the world, the feature key, the value 1, the owner chunk, the chest
			// target and CHEST_ROLE, none of them drawn at random, so a replay passes the same
			// inputs.
			UUID operationId = GeneratedBlockStateOperationId.forFeature(worldId, ChestCorePlan.FEATURE_KEY, 1,
					candidate.ownerChunkX(), candidate.ownerChunkZ(), target, CHEST_ROLE);
			sink.queueContainer(new ContainerIntent(operationId, target, blueprint.loot()));
		}
		// Can also return true when the structure was already fully present.
		return true;
	}

	/**
	 * Turns the NoSuchElementException that forcedCandidate throws for an even-parity chunk into
	 * null, which populate reads as no candidate.
	 */
	private static ChestCorePlan.Candidate forceCandidate(long seed, int x, int z) {
		try {
			return ChestCorePlan.forcedCandidate(seed, x, z);
		} catch (NoSuchElementException ignored) {
			return null;
		}
	}

	/**
	 * Adds raw block access on top of the scanner's interface. The default methods answer the
	 * scanner's isAir and matches queries through getBlock.
	 */
	public interface RegionAccess extends NetherSiteScanner.RegionAccess {
		ExistingBlock getBlock(int x, int y, int z);

		void setBlock(int x, int y, int z, String materialName);

		@Override
		default boolean isAir(int x, int y, int z) {
			return getBlock(x, y, z).isAir();
		}

		@Override
		default boolean matches(int x, int y, int z, String materialName) {
			return getBlock(x, y, z).matches(materialName);
		}
	}

	public record ExistingBlock(String materialName, boolean isAir) {
		public ExistingBlock {
			Objects.requireNonNull(materialName, "materialName");
		}
		public static ExistingBlock air() { return new ExistingBlock("AIR", true); }
		public static ExistingBlock material(String name) { return new ExistingBlock(name, false); }
		/**
		 * Exact, case-sensitive name comparison; blocks made by air() carry the name AIR.
		 */
		public boolean matches(String name) { return materialName.equals(name); }
	}

	public interface StateIntentSink {
		boolean isAcceptingIntents();
		void queueContainer(ContainerIntent intent);
	}

	public record ContainerIntent(UUID operationId, GeneratedBlockStateTarget target,
			ChestCoreLootPlan.Manifest manifest) {
	}
}
