/*
 * Models a two-seat artillery carriage that must be deployed before its gun can be laid and fired.
 * Gun traverse and elevation, deploy progress, the shell count, the breech warhead and the reload
 * countdown all live in synched entity data, so clients read the same values the server writes.
 * Each server tick counts reload down, steps deployment one unit toward the DEPLOYING flag, and
 * servos the gun toward a Ballistics solution, hand aim or the travel position. fire checks
 * deployment, reload and laying, then fireRound spends either the loaded warhead or one shell and
 * restarts the reload. The client tick eases its own render copies of that state and decays the
 * recoil that event 10 sets.
 */
package com.alletia.vehicle;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.entity.ShellEntity;
import com.alletia.item.WarheadBombItem;
import com.alletia.network.VehicleActionPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Heavy artillery. It has to be set first: deploy it before the servos answer, then lay it and fire.
 */
public class ArtilleryEntity extends GroundVehicleEntity {

    /**
     * Gun yaw relative to the hull in degrees, kept wrapped to -180..180 by serverTick; the world
     * bearing of the tube is getYRot() plus this value, as fireRound uses it.
     */
    private static final EntityDataAccessor<Float> TRAVERSE =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Degrees above horizontal. The servo parks it at 4 when not deployed, and hand laying clamps
     * its target to 0..70.
     */
    private static final EntityDataAccessor<Float> ELEVATION =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.FLOAT);
    /** Deployment, 0 stowed to 40 fully down. */
    private static final EntityDataAccessor<Integer> DEPLOY =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.INT);
    /**
     * Which way deploy moves: true counts DEPLOY up toward 40, false counts it down toward 0.
     * PRIMARY toggles it and deployNow forces it true.
     */
    private static final EntityDataAccessor<Boolean> DEPLOYING =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * When true and a warhead is loaded, fireRound spends the warhead instead of a shell.
     * readNuclear only restores it as true if a warhead id was saved with it.
     */
    private static final EntityDataAccessor<Boolean> NUCLEAR_MODE =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Warhead id in the breech; the empty string means the breech is empty, and nuke() then
     * returns null.
     */
    private static final EntityDataAccessor<String> NUKE =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SHELLS =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks left before fire is allowed again. It is set to reloadTicks() after each round, so 120
     * ticks, or 6 seconds at 20 ticks per second.
     */
    private static final EntityDataAccessor<Integer> RELOAD =
            SynchedEntityData.defineId(ArtilleryEntity.class, EntityDataSerializers.INT);

    public static final int MAX_SHELLS = 30;
    public static final int RELOAD_TICKS = 120;

    private static final Drivetrain.Spec SPEC = new Drivetrain.Spec(0.32, 0.14, 0.009, 0.03, 2.0, true);

    /** The gun has to be within this of the solution, in degrees, before a round goes out the tube. */
    private static final float LAID_TOLERANCE = 0.6F;

    /**
     * Client-side render copies: each Draw field eases toward the synched value, and each O field
     * holds the previous tick's Draw value, copied in clientTick before the update.
     */
    public float traverseDraw, traverseO;
    public float elevationDraw, elevationO;
    public float recoil, recoilO;
    public float deployDraw, deployO;

    public ArtilleryEntity(EntityType<? extends ArtilleryEntity> type, Level level) {
        super(type, level);
    }

    public int reloadTicks() {
        return RELOAD_TICKS;
    }

    public static ArtilleryEntity create(Level level, Vec3 at, float yaw) {
        ArtilleryEntity gun = new ArtilleryEntity(ModEntities.ARTILLERY.get(), level);
        gun.setPos(at.x, at.y, at.z);
        gun.setYRot(yaw);
        // Seeding aimYaw with the hull yaw makes the hand-laying target, aimYaw minus hull yaw,
        // start at a traverse of 0.
        gun.aimYaw = yaw;
        return gun;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TRAVERSE, 0F);
        builder.define(ELEVATION, 0F);
        builder.define(DEPLOY, 0);
        builder.define(DEPLOYING, false);
        builder.define(NUCLEAR_MODE, false);
        builder.define(NUKE, "");
        builder.define(SHELLS, 0);
        builder.define(RELOAD, 0);
    }

    @Override
    public float maxHealth() {
        return 220F;
    }

    @Override
    protected Item item() {
        return ModItems.ARTILLERY.get();
    }

    @Override
    protected int seats() {
        return 2;
    }

    @Override
    protected Vec3 seat(int index) {
        // Seats are mirrored across the centre line: index 0 at x 0.75, and any other index at
        // -0.75.
        return index == 0 ? new Vec3(0.75, 1.05, 2.3) : new Vec3(-0.75, 1.05, 2.3);
    }

    @Override
    protected Drivetrain.Spec spec() {
        return SPEC;
    }

    @Override
    protected double wheelRadius() {
        return 0.42;
    }

    @Override
    protected double halfLength() {
        return 3.4;
    }

    @Override
    protected double halfWidth() {
        return 1.55;
    }

    /** It does not move while deployed or still packing up. */
    @Override
    protected boolean immobilised() {
        // Any progress above 0 counts, so the carriage also stays put while it is still packing up
        // after stow is ordered.
        return deploy() > 0;
    }

    @Override
    protected float armour(DamageSource source) {
        return source.is(DamageTypeTags.IS_EXPLOSION) ? 0.5F : 0.6F;
    }

    // --- State ---

    public float traverse() {
        return entityData.get(TRAVERSE);
    }

    public float elevation() {
        return entityData.get(ELEVATION);
    }

    public int deploy() {
        return entityData.get(DEPLOY);
    }

    public boolean deployed() {
        // Only full deployment counts. Partial values from 1 to 39 are immobile but cannot servo
        // or fire.
        return deploy() >= 40;
    }

    public boolean nuclearMode() {
        return entityData.get(NUCLEAR_MODE);
    }

    @Nullable
    public Warhead nuke() {
        String id = entityData.get(NUKE);
        return id.isEmpty() ? null : Warheads.byId(id);
    }

    public int shells() {
        return entityData.get(SHELLS);
    }

    public int reload() {
        return entityData.get(RELOAD);
    }

    public Vec3 muzzle() {
        // Depends on the current traverse and elevation, so the muzzle point moves as the gun
        // servos.
        return localToWorld(VehicleGeometry.artilleryMuzzle(traverse(), elevation()));
    }

    /**
     * What the gunner ballistics say for the current target, or null if there is no target or it cannot be reached.
     */
    @Nullable
    public Ballistics.Solution solution() {
        BlockPos target = target();
        if (target == null) return null;
        // Aims at the block's horizontal centre and one block above its base, the top face.
        Vec3 aim = new Vec3(target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5);
        // Solves at 6 blocks per tick with elevation limited to 0..70 degrees. preferHigh false
        // tries the low arc first and falls back to the lofted arc only if the low one is outside
        // that band. On level ground maxRange(6) = 36 / 0.05 = 720 blocks.
        Ballistics.Solution first = Ballistics.solve(muzzle(), aim, 6.0, 0F, 70F, false);
        if (first == null) return null;
        // The muzzle sweeps when the gun traverses, so solve again from where the muzzle will actually be.
        float traverse = Mth.wrapDegrees(first.yaw() - getYRot());
        Vec3 muzzle = localToWorld(VehicleGeometry.artilleryMuzzle(traverse, first.elevation()));
        Ballistics.Solution second = Ballistics.solve(muzzle, aim, 6.0, 0F, 70F, false);
        // If the re-solve from the swept muzzle fails, the first answer still stands rather than
        // reporting the target as unreachable.
        return second == null ? first : second;
    }

    /** True when the gun is properly laid on a real solution. */
    public boolean laid() {
        Ballistics.Solution solution = solution();
        // Both errors must be under 0.6 degrees. Yaw error is taken in world terms and wrapped:
        // with a solution yaw of 90, a hull yaw of 80 and a traverse of 9.5, the error is 0.5, so
        // the gun counts as laid.
        return solution != null
                && Math.abs(Mth.wrapDegrees(solution.yaw() - getYRot() - traverse())) < LAID_TOLERANCE
                && Math.abs(solution.elevation() - elevation()) < LAID_TOLERANCE;
    }

    // --- Fire control ---

    @Override
    protected void serverTick() {
        super.serverTick();

        // Counts down one per tick and stops at 0.
        if (reload() > 0) entityData.set(RELOAD, reload() - 1);

        // Deployment animates, it does not snap.
        int deploy = deploy();
        // Takes 40 ticks each way. Reversing mid-way resumes from the current value instead of
        // restarting.
        if (entityData.get(DEPLOYING) && deploy < 40) {
            entityData.set(DEPLOY, deploy + 1);
        } else if (!entityData.get(DEPLOYING) && deploy > 0) {
            entityData.set(DEPLOY, deploy - 1);
        }

        // Servo the gun toward the solution, or back to its travel position while not deployed.
        float wantTraverse = 0F;
        float wantElevation = 4F;
        // When not deployed, the defaults 0 and 4 drive the gun back to its travel position.
        if (deployed()) {
            Ballistics.Solution solution = solution();
            if (solution != null) {
                wantTraverse = Mth.wrapDegrees(solution.yaw() - getYRot());
                wantElevation = solution.elevation();
            } else if (target() == null && getControllingPassenger() != null) {
                // No target, so the gunner lays it by hand by looking.
                wantTraverse = Mth.wrapDegrees(aimYaw - getYRot());
                wantElevation = Mth.clamp(-aimPitch, 0F, 70F);
            } else {
                wantTraverse = traverse();
                wantElevation = elevation();
            }
        }

        // Traverse moves at most 1.2 degrees per tick and elevation 0.96; during EMP these drop to
        // 0.2 and 0.16. At full rate a 90 degree swing takes 75 ticks.
        float rate = empTicks() > 0 ? 0.2F : 1.2F;
        // The wrapped difference takes the short way round: from 170 toward -170 the gap is +20,
        // so one step gives 171.2, which stays in range.
        float traverse = traverse() + Mth.clamp(Mth.wrapDegrees(wantTraverse - traverse()), -rate, rate);
        // Elevation is not wrapped, because its range never crosses ±180.
        float elevation = elevation() + Mth.clamp(wantElevation - elevation(), -rate * 0.8F, rate * 0.8F);
        entityData.set(TRAVERSE, Mth.wrapDegrees(traverse));
        entityData.set(ELEVATION, elevation);
    }

    @Override
    protected void clientTick() {
        super.clientTick();
        recoilO = recoil;
        // Recoil falls by 10% per client tick after event 10 sets it to 1, to about 0.35 after 10
        // ticks.
        recoil *= 0.9F;

        traverseO = traverseDraw;
        elevationO = elevationDraw;
        deployO = deployDraw;
        // Each render value closes 60% of its remaining gap per tick. Traverse uses the wrapped
        // gap so the drawn gun does not spin the long way past ±180.
        traverseDraw += Mth.wrapDegrees(traverse() - traverseDraw) * 0.6F;
        elevationDraw += (elevation() - elevationDraw) * 0.6F;
        deployDraw += (deploy() - deployDraw) * 0.6F;
    }

    @Override
    public void action(ServerPlayer driver, VehicleActionPayload.Action action) {
        switch (action) {
            case FIRE -> fire(driver);
            case PRIMARY -> {
                // You do not deploy a carriage on the move.
                if (Math.abs(drive.speed) > 0.03 && deploy() == 0) {
                    tell(driver, "message.alletia.stop_first", ChatFormatting.RED);
                    return;
                }
                // Toggles direction. The servo sound plays at pitch 0.8 for deploying and 1 for
                // stowing.
                boolean deploying = !entityData.get(DEPLOYING);
                entityData.set(DEPLOYING, deploying);
                playAt(ModSounds.LAUNCHER_SERVO.get(), 1.5F, deploying ? 0.8F : 1F);
            }
            case SECONDARY -> {
                // Nuclear mode can only be switched while a warhead is loaded; with a warhead
                // present the action switches the mode either way.
                if (nuke() == null) {
                    tell(driver, "message.alletia.tank_no_nuke", ChatFormatting.RED);
                    return;
                }
                entityData.set(NUCLEAR_MODE, !nuclearMode());
                playAt(ModSounds.TERMINAL_BEEP.get(), 1F, nuclearMode() ? 0.7F : 1.2F);
            }
            default -> {
            }
        }
    }

    /** Fires one round at the current solution. Null gunner when fired without a player. */
    public boolean fire(@Nullable Player gunner) {
        // Returns false on the client side. The reload gate refuses silently, with no message.
        if (!(level() instanceof ServerLevel server) || reload() > 0) return false;
        if (!deployed()) {
            if (gunner != null) tell(gunner, "message.alletia.deploy_first", ChatFormatting.RED);
            return false;
        }
        // With no target the gun fires wherever it points, including after hand laying. With a
        // target, the message tells an unreachable target apart from a gun that is not yet laid.
        if (target() != null && !laid()) {
            if (gunner != null) {
                tell(gunner, solution() == null
                        ? "message.alletia.target_unreachable"
                        : "message.alletia.gun_not_laid", ChatFormatting.RED);
            }
            return false;
        }
        return fireRound(server, gunner);
    }

    protected boolean fireRound(ServerLevel server, @Nullable Player gunner) {
        Vec3 muzzle = muzzle();
        // Uses the gun's actual bearing and elevation, not the solution, so any residual error
        // inside the tolerance goes into the shot.
        Vec3 velocity = scatter(Ballistics.velocity(getYRot() + traverse(), elevation(), 6.0));
        // A creative gunner skips the shell check and shell use. The nuclear path spends the
        // warhead either way.
        boolean creative = gunner != null && gunner.getAbilities().instabuild;

        ShellEntity shell;
        // Spending the warhead also clears nuclear mode, so the next round is conventional unless
        // another warhead is loaded.
        if (nuclearMode() && nuke() != null) {
            shell = ShellEntity.nuclear(server, muzzle, velocity, gunner, nuke());
            entityData.set(NUKE, "");
            entityData.set(NUCLEAR_MODE, false);
        } else {
            if (shells() <= 0 && !creative) {
                if (gunner != null) tell(gunner, "message.alletia.no_shells", ChatFormatting.RED);
                return false;
            }
            if (!creative) entityData.set(SHELLS, shells() - 1);
            shell = round(server, muzzle, velocity, gunner);
        }
        server.addFreshEntity(shell);
        // Reload starts only once a round has actually been spawned; the failed paths above return
        // before this line.
        entityData.set(RELOAD, reloadTicks());
        muzzleBlast(server, muzzle, velocity);
        return true;
    }

    /** The ordinary round this gun fires. */
    protected ShellEntity round(ServerLevel server, Vec3 muzzle, Vec3 velocity, @Nullable Player gunner) {
        return ShellEntity.conventional(server, muzzle, velocity, gunner, 6F);
    }

    /** No scatter for the tube artillery. */
    protected Vec3 scatter(Vec3 velocity) {
        return velocity;
    }

    protected void muzzleBlast(ServerLevel server, Vec3 muzzle, Vec3 velocity) {
        // Randomised pitch, from 0.85 to 0.95.
        playAt(ModSounds.ARTILLERY_FIRE.get(), 8F, 0.85F + random.nextFloat() * 0.1F);
        Vec3 dir = velocity.normalize();
        // The explosion burst sits one block ahead along the bore, the flames two blocks ahead,
        // and the smoke spreads around the muzzle itself.
        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, muzzle.x + dir.x, muzzle.y + dir.y, muzzle.z + dir.z,
                1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, muzzle.x, muzzle.y, muzzle.z, 30,
                1.0, 0.6, 1.0, 0.05);
        server.sendParticles(ParticleTypes.FLAME, muzzle.x + dir.x * 2, muzzle.y + dir.y * 2,
                muzzle.z + dir.z * 2, 20, 0.4, 0.4, 0.4, 0.15);
        // Clients receive event 10 in handleEntityEvent, which sets recoil to 1. Any other id
        // falls through to the superclass.
        level().broadcastEntityEvent(this, (byte) 10);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == 10) recoil = 1F;
        else super.handleEntityEvent(id);
    }

    // --- Loading and breech ---

    @Override
    @Nullable
    protected InteractionResult load(Player player, ItemStack held) {
        if (held.is(ModItems.HEAVY_SHELL.get())) {
            int room = MAX_SHELLS - shells();
            if (room <= 0) {
                tell(player, "message.alletia.rack_full", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            // Takes only what fits. With 25 shells racked and a stack of 16, room is 5, so 5 are
            // taken and 11 stay in hand.
            int taken = Math.min(room, held.getCount());
            entityData.set(SHELLS, shells() + taken);
            Compat.consume(held, taken, player);
            playAt(ModSounds.WARHEAD_ARM.get(), 0.8F, 1.2F);
            tell(player, "message.alletia.shells_loaded", ChatFormatting.GREEN, shells(), MAX_SHELLS);
            return InteractionResult.CONSUME;
        }
        if (held.getItem() instanceof WarheadBombItem bomb) {
            Warhead warhead = bomb.warhead(held);
            // Only TACTICAL and STRATEGIC warheads fit the breech; every other category is
            // refused.
            if (warhead.category() != Warhead.Category.TACTICAL && warhead.category() != Warhead.Category.STRATEGIC) {
                tell(player, "message.alletia.artillery_too_big", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            // The breech holds one warhead; a second is refused until the first is fired or
            // dropped.
            if (nuke() != null) {
                tell(player, "message.alletia.breech_occupied", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            // Loading a warhead switches to nuclear mode at once.
            entityData.set(NUKE, warhead.id());
            entityData.set(NUCLEAR_MODE, true);
            Compat.consume(held, 1, player);
            playAt(ModSounds.WARHEAD_ARM.get(), 1F, 0.8F);
            tell(player, "message.alletia.nuclear_round_loaded", ChatFormatting.GOLD,
                    Component.translatable("item.alletia." + warhead.id()));
            return InteractionResult.CONSUME;
        }
        // Items that neither branch handles yield null rather than an InteractionResult.
        return null;
    }

    @Override
    protected void dropCargo() {
        // Drops shells in stacks of at most 16: 30 shells come out as 16 and then 14.
        for (int shells = shells(); shells > 0; shells -= Math.min(16, shells)) {
            Compat.spawnAtLocation(this, new ItemStack(ModItems.HEAVY_SHELL.get(), Math.min(16, shells)));
        }
        Warhead nuke = nuke();
        // A loaded warhead comes back as a single item.
        if (nuke != null) Compat.spawnAtLocation(this, new ItemStack(ModArsenal.item(nuke)));
    }

    // --- Command hooks ---

    /** Deploy it at once, skipping the animation. */
    public void deployNow() {
        // DEPLOYING must be set as well, or the next serverTick would start counting DEPLOY back
        // down from 40.
        entityData.set(DEPLOYING, true);
        entityData.set(DEPLOY, 40);
    }

    /** Lay it on the current solution instantly. */
    public void layNow() {
        Ballistics.Solution solution = solution();
        if (solution != null) {
            // After the first set moves the muzzle, calling solution() again re-solves from the
            // new position. If there is no solution at all, the gun is left as it was.
            entityData.set(TRAVERSE, Mth.wrapDegrees(solution.yaw() - getYRot()));
            entityData.set(ELEVATION, solution.elevation());
            // Two passes to compensate for the muzzle sweep, same as in solution().
            Ballistics.Solution again = solution();
            if (again != null) {
                entityData.set(TRAVERSE, Mth.wrapDegrees(again.yaw() - getYRot()));
                entityData.set(ELEVATION, again.elevation());
            }
        }
    }

    public void addShells(int count) {
        // Caps at MAX_SHELLS, so 25 plus 10 gives 30 and the surplus is lost.
        entityData.set(SHELLS, Math.min(MAX_SHELLS, shells() + count));
    }

    @Override
    protected void readNuclear(CompoundTag tag) {
        super.readNuclear(tag);
        // RELOAD and the client render fields are neither written nor read here.
        entityData.set(TRAVERSE, Nbt.getFloat(tag, "Traverse"));
        entityData.set(ELEVATION, Nbt.getFloat(tag, "Elevation"));
        entityData.set(DEPLOY, Nbt.getInt(tag, "Deploy"));
        entityData.set(DEPLOYING, Nbt.getBoolean(tag, "Deploying"));
        entityData.set(NUKE, Nbt.getString(tag, "Nuke"));
        // Mode is restored only together with a non-empty warhead id, so a loaded save never has
        // nuclear mode on with an empty breech.
        entityData.set(NUCLEAR_MODE, Nbt.getBoolean(tag, "NuclearMode") && !Nbt.getString(tag, "Nuke").isEmpty());
        entityData.set(SHELLS, Nbt.getInt(tag, "Shells"));
    }

    @Override
    protected void writeNuclear(CompoundTag tag) {
        super.writeNuclear(tag);
        tag.putFloat("Traverse", traverse());
        tag.putFloat("Elevation", elevation());
        tag.putInt("Deploy", deploy());
        tag.putBoolean("Deploying", entityData.get(DEPLOYING));
        // Stores the raw id; the empty string stands for an empty breech.
        tag.putString("Nuke", entityData.get(NUKE));
        tag.putBoolean("NuclearMode", nuclearMode());
        tag.putInt("Shells", shells());
    }

    public static EntityDimensions dimensions() {
        return EntityDimensions.scalable(3.4F, 2.4F);
    }
}
