package com.alletia.launcher;

import com.alletia.rocket.RocketType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the visible pad ahead of a launch core: the concrete deck, a flame pit sized to the rocket, two
 * exhaust ducts leading out to the deck's sides, and a lattice service tower with arms reaching to the
 * rocket.
 *
 * <p>Everything is derived from the {@linkplain RocketType rocket}'s own dimensions, and building is
 * idempotent: re-placing over an existing pad only writes the blocks that differ.</p>
 *
 * <p>Coordinates are local to the core ({@code x} to the side, {@code y} up, {@code z} ahead) and are
 * projected onto the world by the core's facing.</p>
 */
public final class LaunchComplexBuilder {

	/** Half the edge of the deck square (25 blocks edge to edge). */
	public static final int PAD = 12;
	/** How far ahead of the core the pit centre sits. */
	public static final int PAD_DISTANCE = 15;
	/** Height cleared above the central strip of the site before the complex is laid. */
	private static final int CLEAR_HEIGHT = 72;

	private LaunchComplexBuilder() {}

	/** Half of the pit's inner edge: the rocket's span rounded up, plus one block of margin. */
	public static int pit(RocketType type) {
		// A span of 2.3 gives 4. Air then runs from -4 to 4 on each axis, with the rim ring at
		// plus or minus 5.
		return (int) Math.ceil(type.span()) + 1;
	}

	/** Tower height over the pad, blocks: the rocket's own height plus four. */
	public static int towerHeight(RocketType type) {
		return (int) Math.ceil(type.height) + 4;
	}

	/** The tower centre's {@code z} coordinate, just beyond the pit. */
	static int towerZ(RocketType type) {
		// This places the tower's near face (tz - 2) one block beyond the far pit rim. With pit 4,
		// tz is 23. Once pit exceeds 6, the tower's back face passes the deck edge at z 27.
		return PAD_DISTANCE + pit(type) + 4;
	}

	/** The pit centre in world space: where a rocket sitting on the pad is anchored. */
	public static Vec3 rocketBase(BlockPos core, Direction facing) {
		BlockPos pad = toWorld(core, facing, 0, 0, PAD_DISTANCE);
		// The +0.5 centres the base in its block. Y is the core's level, which is the top of the
		// deck laid at -1.
		return new Vec3(pad.getX() + 0.5, pad.getY(), pad.getZ() + 0.5);
	}

	/** The two duct mouths in world space, at the deck's left and right edges level with the pit. */
	public static List<BlockPos> outlets(BlockPos core, Direction facing) {
		// Plus or minus PAD is the deck border, where the ducts end.
		return List.of(
				toWorld(core, facing, -PAD, -1, PAD_DISTANCE),
				toWorld(core, facing, PAD, -1, PAD_DISTANCE));
	}

	/**
	 * One exit direction per outlet: the outward horizontal, away from the pit, in the same order as
	 * {@link #outlets}.
	 */
	public static List<Vec3> outletDirections(Direction facing) {
		Direction right = facing.getClockWise();
		Vec3 r = new Vec3(right.getStepX(), 0, right.getStepZ());
		// Left comes first, to match the -PAD entry that leads outlets.
		return List.of(r.scale(-1), r);
	}

	/**
	 * The pad as core-relative blocks: the deck at {@code y = -1}, the pit with its checkered rim, the two
	 * ducts, the tower with its torches, and the arms. Air entries are deliberate -- they carve the pit and
	 * ducts and must overwrite whatever stood there.
	 */
	public static Map<BlockPos, BlockState> plan(RocketType type) {
		// Insertion order is kept and later puts replace earlier ones, so each section below
		// overrides whatever came before it at the same position.
		Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
		int pit = pit(type);
		int d = PAD_DISTANCE;
		BlockState concrete = Blocks.CONCRETE.pick(DyeColor.GRAY).defaultBlockState();
		BlockState edge = Blocks.CONCRETE.pick(DyeColor.LIGHT_GRAY).defaultBlockState();
		BlockState wall = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
		BlockState air = Blocks.AIR.defaultBlockState();

		// Deck: gray concrete with a light gray border.
		for (int x = -PAD; x <= PAD; x++) for (int z = -PAD; z <= PAD; z++) {
			boolean border = Math.abs(x) == PAD || Math.abs(z) == PAD;
			plan.put(new BlockPos(x, -1, d + z), border ? edge : concrete);
		}

		// Pit: air shaft from -1 down to an obsidian floor at -5, blackstone walls, yellow/black rim.
		for (int x = -pit - 1; x <= pit + 1; x++) for (int z = -pit - 1; z <= pit + 1; z++) {
			// The rim ring gets blackstone from -4 to -2; its -1 block is replaced by the checker
			// below. The obsidian floor at -5 spans the rim as well.
			boolean rim = Math.abs(x) == pit + 1 || Math.abs(z) == pit + 1;
			for (int y = -5; y <= -1; y++) {
				BlockState state = y == -5 ? Blocks.OBSIDIAN.defaultBlockState() : rim ? wall : air;
				plan.put(new BlockPos(x, y, d + z), state);
			}
			if (rim) plan.put(new BlockPos(x, -1, d + z),
					(((x + z) & 1) == 0 ? Blocks.CONCRETE.pick(DyeColor.YELLOW) : Blocks.CONCRETE.pick(
							DyeColor.BLACK)).defaultBlockState());
		}

		// Ducts: a 3-wide, 3-tall walled tunnel each side, from the pit rim to the edge of the deck.
		for (int side = -1; side <= 1; side += 2) for (int a = pit + 1; a <= PAD; a++) {
			// The ducts start on the rim column, so they cut through the pit wall and the deck.
			// Each is an open trench: air from -3 to -1, floor at -4, walls at z plus or minus 2.
			// When pit + 1 exceeds PAD, no ducts are laid.
			int x = side * a;
			for (int z = -2; z <= 2; z++) for (int y = -4; y <= -1; y++) {
				boolean wallY = y == -4 || Math.abs(z) == 2;
				plan.put(new BlockPos(x, y, d + z), wallY ? wall : air);
			}
		}

		// Tower: 5x5 lattice with red corner posts and a red ring every fourth row, iron-bar bracing between.
		int tz = towerZ(type);
		int height = towerHeight(type);
		BlockState post = Blocks.CONCRETE.pick(DyeColor.RED).defaultBlockState();
		BlockState brace = Blocks.IRON_BARS.defaultBlockState();
		for (int y = 0; y < height; y++) {
			int row = y % 4;
			for (int face = 0; face < 4; face++) for (int i = -2; i <= 2; i++) {
				// i is the position along the face.
				boolean corner = Math.abs(i) == 2;
				// Row 0 braces i = -1 and 1, row 1 i = 0, and row 2 i = 1 and -1, forming an X
				// under each solid ring at row 3.
				boolean on = corner || row == 3 || (row < 3 && (i == -1 + row || i == 1 - row));
				if (on) {
					// Faces 0 and 1 are the z = -2 and z = +2 sides; faces 2 and 3 are x = -2 and
					// x = +2. Shared corners are simply written twice.
					int x = face == 0 ? i : face == 1 ? i : face == 2 ? -2 : 2;
					int z = face == 0 ? -2 : face == 1 ? 2 : i;
					plan.put(new BlockPos(x, y, tz + z), corner || row == 3 ? post : brace);
				}
			}
		}
		// Torches stand on the four corner posts, one block above the top row.
		for (int x = -2; x <= 2; x += 4) for (int z = -2; z <= 2; z += 4) plan.put(new BlockPos(x, height,
				tz + z), Blocks.REDSTONE_TORCH.defaultBlockState());
		// Arms are written last, so they override anything laid earlier at the same position.
		for (BlockPos arm : arms(type)) plan.put(arm, Blocks.IRON_BLOCK.defaultBlockState());
		return plan;
	}

	/**
	 * The service arms between the tower and the rocket: one, two or three depending on the rocket, each
	 * a straight line from just outside the rocket's radius at its height to the tower.
	 */
	public static List<BlockPos> arms(RocketType type) {
		List<BlockPos> arms = new ArrayList<>();
		int tz = towerZ(type);
		// COLOSSUS gets 3 arms, TITAN 2, and every other type 1.
		int count = type == RocketType.COLOSSUS ? 3 : type == RocketType.TITAN ? 2 : 1;
		for (int n = 0; n < count; n++) {
			// For height 40 and 3 arms, the rows are 14, 21 and 27. They spread from 35% of the
			// height toward 85%.
			int y = Math.round(type.height * (0.35F + 0.5F * n / Math.max(1, count)));
			float r = radiusAt(type, y);
			// Each arm starts just outside the rocket and ends at tz - 3, one block short of the
			// tower's near face. If the rocket is too wide, the arm is empty.
			int reach = PAD_DISTANCE + (int) Math.ceil(r);
			for (int z = reach; z <= tz - 3; z++) arms.add(new BlockPos(0, y, z));
		}
		return arms;
	}

	/** The rocket's outer radius at a local height, blocks, counting boosters where they reach. */
	private static float radiusAt(RocketType type, float y) {
		// Stages are scanned from the bottom, taking the first whose top is at or above y.
		// Boosters count only on stage 0 up to their height. Anything above the last stage uses
		// the top stage's radius.
		for (int s = 0; s < type.stages; s++) if (y <= type.stageTop(s)) {
			return s == 0 && type.boosters > 0 && y <= type.boosterHeight() ? type.span() : type.stageRadius(s);
		}
		return type.stageRadius(type.stages - 1);
	}

	/**
	 * Clears the site volume and lays the pad; returns how many blocks changed (0 when already built).
	 * The central strip is cleared high enough for the rocket, the sides only a little above the deck.
	 */
	public static int build(ServerLevel level, BlockPos core, Direction facing, RocketType type) {
		BlockState air = Blocks.AIR.defaultBlockState();
		Map<BlockPos, BlockState> layout = plan(type);
		for (int x = -PAD; x <= PAD; x++) for (int z = -PAD; z <= PAD; z++) {
			// The strip with |x| up to 6 is cleared to height 72, the sides only to 8. Clearing
			// starts at deck level; the plan carves everything below it.
			int top = Math.abs(x) <= PAD / 2 ? CLEAR_HEIGHT : PAD - 4;
			for (int y = 0; y <= top; y++) {
				BlockPos pos = toWorld(core, facing, x, y, PAD_DISTANCE + z);
				BlockState current = level.getBlockState(pos);
				if (!current.isAir() && current != layout.get(new BlockPos(x, y, PAD_DISTANCE + z)))
					level.setBlock(pos, air, Block.UPDATE_CLIENTS);
			}
		}
		int placed = 0;
		for (Map.Entry<BlockPos, BlockState> entry : layout.entrySet()) {
			BlockPos local = entry.getKey();
			BlockPos pos = toWorld(core, facing, local.getX(), local.getY(), local.getZ());
			// Block states are shared instances, so != compares the state itself.
			if (level.getBlockState(pos) != entry.getValue()) {
				level.setBlock(pos, entry.getValue(), Block.UPDATE_ALL);
				placed++;
			}
		}
		return placed;
	}

	/** Places the service arms again. */
	public static void extendArms(ServerLevel level, BlockPos core, Direction facing, RocketType type) {
		// This only writes iron blocks; it clears nothing and sends no neighbour updates.
		for (BlockPos arm : arms(type)) level.setBlock(toWorld(core, facing, arm.getX(), arm.getY(), arm.getZ()),
				Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
	}

	/** Projects core-relative {@code (x side, y up, z ahead)} onto the world by the facing. */
	public static BlockPos toWorld(BlockPos core, Direction facing, int x, int y, int z) {
		Direction right = facing.getClockWise();
		// Facing north with east to the right, local (x 2, z 15) becomes an offset of (2, -15).
		return core.offset(facing.getStepX() * z + right.getStepX() * x, y, facing.getStepZ() * z + right.getStepZ() * x);
	}
}
