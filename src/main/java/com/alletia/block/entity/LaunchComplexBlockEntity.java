package com.alletia.block.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.NuclearConfig;
import com.alletia.block.LaunchComplexCoreBlock;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.launcher.LaunchComplexBuilder;
import com.alletia.network.ModNetwork;
import com.alletia.network.OpenConsolePayload;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModItems;
import com.alletia.rocket.RocketType;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Launch Complex's brain, on the controller tile. It holds which rocket and where it's
 * aimed, builds the tower + pad, and on {@link #launch} extends the tower arms and sends a
 * {@link HeavyRocketEntity} off toward the target. While the launch runs, the arms are removed
 * one by one and the outlets pour smoke.
 *
 * <p>{@link #openPanel} sends an {@link OpenConsolePayload} that opens the panel pre-set to
 * this complex; {@link #configure} sets the rocket type and target.
 */
public class LaunchComplexBlockEntity extends BlockEntity {
    /**
     * Worked timing for a tower of 10 arm segments: removals at ages 60, 63 … 87, and the reset is
     * possible once the age passes 90.
     */
    private static final int ARMS_DELAY = 60; // ticks after launch before the arms start to go

    private static final int ARM_STEP = 3; // ticks between each successive segment gone

    private RocketType rocket = RocketType.TITAN;
    @Nullable private BlockPos target;
    private boolean built;

    @Nullable private UUID rocketId;
    /**
     * -1 means no launch is in progress, and 0 or more counts ticks since launch. Neither this nor
     * rocketId is saved, so a reload mid-launch comes back idle.
     */
    private int launchAge = -1;

    public LaunchComplexBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAUNCH_COMPLEX.get(), pos, state);
    }

    /** The horizontal facing the tower layout is oriented by. */
    public Direction facing() {
        return getBlockState().getValue(LaunchComplexCoreBlock.FACING);
    }

    public RocketType rocket() {
        return rocket;
    }

    public boolean built() {
        return built;
    }

    @Nullable
    public BlockPos target() {
        return target;
    }

    /** Where the rocket stands on the pad. */
    public Vec3 rocketBase() {
        return LaunchComplexBuilder.rocketBase(worldPosition, facing());
    }

    /** Stamp the tower + pad for the selected rocket type; returns the number of blocks placed. */
    public int build() {
        if (!(level instanceof ServerLevel server)) return 0;
        int placed = LaunchComplexBuilder.build(server, worldPosition, facing(), rocket);
        // The flag is set even when build places 0 blocks.
        built = true;
        setChanged();
        return placed;
    }

    /** Open the remote panel on this complex (auto-building it first if needed). */
    public void openPanel(ServerPlayer player) {
        if (!built) {
            build();
            Compat.message(player, Component.translatable("message.alletia.complex_built"), true);
        }
        // With no target yet, the panel is pre-filled with the complex's own position.
        BlockPos aim = target != null ? target : worldPosition;
        // The last field carries the rocket ordinal. The Launch Console sends -1 there.
        ModNetwork.sendTo(player, new OpenConsolePayload(worldPosition, aim.getX(), aim.getY(),
                aim.getZ(), true, rocket.id + "_rocket", false,
                NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE), rocket.ordinal()));
    }

    /** Set the target and, if it changed, the rocket type. */
    public void configure(RocketType type, BlockPos target) {
        // An immutable copy, so a mutable BlockPos passed in can't move the target later.
        this.target = target.immutable();
        // a type change rebuilds the tower — only allowed before a launch is in progress
        if (type != rocket && launchAge < 0) {
            this.rocket = type;
            build();
        }
        setChanged();
    }

    /**
     * Launch at the target. If no idle rocket is standing on the pad, one is spawned (taking a
     * rocket item from a non-creative player). Fails with a chat message when the target is out
     * of range or the player has no rocket.
     */
    public boolean launch(@Nullable ServerPlayer player) {
        // A launch in progress blocks a second one. A missing target fails without any message.
        if (!(level instanceof ServerLevel server) || target == null || launchAge >= 0) return false;
        if (!built) build();

        Vec3 base = rocketBase();
        // The range is horizontal, measured from the rocket base, and Y is ignored: an offset of
        // 300 and 400 gives 500.
        double range = Math.hypot(target.getX() - base.x, target.getZ() - base.z);
        if (range > NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE)) {
            tell(player, Component.translatable("message.alletia.out_of_range",
                    NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE)));
            return false;
        }

        HeavyRocketEntity standing = standingRocket(server);
        if (standing == null) {
            // A creative player, or a null player, gets a rocket at no item cost.
            if (player != null && !player.getAbilities().instabuild && !takeRocket(player)) {
                tell(player, Component.translatable(
                        "message.alletia.need_rocket",
                        Component.translatable("item.alletia." + rocket.id + "_rocket")));
                return false;
            }
            standing = HeavyRocketEntity.create(server, base, rocket);
            server.addFreshEntity(standing);
        }
        LaunchComplexBuilder.extendArms(server, worldPosition, facing(), rocket);
        if (!standing.launch(target, player == null ? null : player.getUUID())) return false;
        // serverTick finds the rocket again by this UUID to drive the outlet smoke.
        this.rocketId = standing.getUUID();
        launchAge = 0;
        setChanged();
        return true;
    }

    /** The idle rocket of the selected type already standing on the pad, if any. */
    @Nullable
    private HeavyRocketEntity standingRocket(ServerLevel server) {
        // The box reaches ±1.5 blocks sideways and ±2 up or down from the base. Only a rocket of
        // the selected type that isn't already launching counts, so one in flight is never reused.
        Vec3 base = rocketBase();
        List<HeavyRocketEntity> found = server.getEntitiesOfClass(
                HeavyRocketEntity.class, new AABB(base, base).inflate(1.5, 2, 1.5),
                e -> e.type() == rocket && !e.launching());
        return found.isEmpty() ? null : found.get(0);
    }

    /** Spend one rocket item from the player's inventory. */
    private boolean takeRocket(ServerPlayer player) {
        // A switch expression over the enum has no default, so a new RocketType constant fails to
        // compile until it is mapped here.
        Item wanted = switch (rocket) {
            case TITAN -> ModItems.TITAN_ROCKET.get();
            case COLOSSUS -> ModItems.COLOSSUS_ROCKET.get();
            case SPEAR -> ModItems.SPEAR_ROCKET.get();
        };
        List<ItemStack> inv = Compat.mainItems(player.getInventory());
        for (ItemStack stack : inv) {
            if (stack.is(wanted)) {
                // The first matching stack loses one item.
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    private static void tell(@Nullable ServerPlayer player, Component message) {
        if (player != null) {
            Compat.message(player, message.copy().withStyle(ChatFormatting.RED), true);
        }
    }

    // ---- server tick ----

    public void serverTick() {
        if (!(level instanceof ServerLevel server) || launchAge < 0) return;
        launchAge++;
        List<BlockPos> arms = LaunchComplexBuilder.arms(rocket);

        // tower arms are removed one segment at a time, in list order, after the delay
        int step = (launchAge - ARMS_DELAY) / ARM_STEP;
        if (launchAge >= ARMS_DELAY
                && (launchAge - ARMS_DELAY) % ARM_STEP == 0 && step < arms.size()) {
            BlockPos local = arms.get(step);
            BlockPos world = LaunchComplexBuilder.toWorld(worldPosition, facing(),
                    local.getX(), local.getY(), local.getZ());
            server.setBlock(world, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // The piston sound plays only for the first segment.
            if (step == 0) server.playSound(null, world, SoundEvents.PISTON_CONTRACT,
                    SoundSource.BLOCKS, 2.0f, 0.6f);
        }

        // Inside the smoke block below, the name rocket refers to this entity, not the field. An
        // unloaded or removed rocket comes back as null.
        Entity e = rocketId == null ? null : server.getEntity(rocketId);
        // smoke from every outlet during phase 2 and the first 100 ticks of phase 3
        if (e instanceof HeavyRocketEntity rocket
                && (rocket.phase() == HeavyRocketEntity.IGNITION
                    || rocket.phase() == HeavyRocketEntity.CLIMB
                        && rocket.phaseAge() < 100)) {
            List<BlockPos> outlets = LaunchComplexBuilder.outlets(worldPosition, facing());
            List<Vec3> dirs = LaunchComplexBuilder.outletDirections(facing());
            // outlets and outletDirections are paired by index and must stay the same length.
            for (int i = 0; i < outlets.size(); i++) {
                BlockPos o = outlets.get(i);
                Vec3 dir = dirs.get(i);
                for (int k = 0; k < 4; k++) {
                    // With a count of 0, the offsets act as a motion direction scaled by 0.35.
                    // Each outlet sends 4 puffs per tick, with ±0.2 sideways jitter.
                    server.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                            o.getX() + 0.5 + dir.x, o.getY() + 0.5, o.getZ() + 0.5 + dir.z, 0,
                            dir.x + (server.getRandom().nextDouble() - 0.5) * 0.4, 0.25,
                            dir.z + (server.getRandom().nextDouble() - 0.5) * 0.4, 0.35);
                }
            }
        }

        // reset once the rocket is gone and all arms have been removed
        if (e == null && launchAge > ARMS_DELAY + ARM_STEP * arms.size()) {
            // Both conditions are needed: a rocket that vanishes early still leaves arm segments
            // to remove.
            launchAge = -1;
            rocketId = null;
            setChanged();
        }
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        if (target != null) Nbt.putBlockPos(tag, "Target", target);
        // The type is stored by ordinal, so reordering RocketType changes the rocket of existing
        // saves.
        tag.putInt("Rocket", rocket.ordinal());
        tag.putBoolean("Built", built);
        Nbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = Nbt.read(input);
        target = Nbt.getBlockPos(tag, "Target");
        rocket = RocketType.byOrdinal(Nbt.getInt(tag, "Rocket"));
        built = Nbt.getBoolean(tag, "Built");
    }

}
