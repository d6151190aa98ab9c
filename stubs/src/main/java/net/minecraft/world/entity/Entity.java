// Stand-in of Minecraft: the base of every entity (position, motion, ticking, collision, riding, damage, data).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps an entity's position, rotation, motion, riding links, fire and air counters and saved
 * values. move() runs block collision through collide(), collideBoxes() and collideAxis(), using
 * boxes gathered by blockBoxes(). load() restores the saved entries and then hands the input to
 * readAdditionalSaveData(). Subclasses supply synched data, saving, damage and passenger rules
 * through the hooks that are empty or return fixed values here.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double EPSILON = 1.0E-7;
    /** The entity's saved entries, stored at the top level of a ValueOutput. */
    private static final MapCodec<CompoundTag> ENTRIES = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public int tickCount;
    public boolean noPhysics;
    public boolean blocksBuilding;
    /** Set when the position/motion must be sent to clients now. */
    public boolean needsSync;
    /** Set when the motion was changed by the server and must be sent to the entity's own client. */
    public boolean syncVelocity;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    protected boolean onGround;
    public double fallDistance;
    /** Ticks left during which further damage is only taken beyond the last hit. */
    public int invulnerableTime;

    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;

    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private boolean noGravity;
    private boolean glowingTag;
    private boolean invulnerable;
    private boolean wasTouchingWater;
    private boolean shiftKeyDown;
    private final Set<String> tags = new LinkedHashSet<>();
    private RemovalReason removalReason;

    private List<Entity> passengers = List.of();
    private Entity vehicle;
    private InterpolationHandler interpolation;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    // ---- synched data and saving (the subclasses fill these in) -------------------------------------------------

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    // ---- identity ------------------------------------------------------------------------------------------------

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    public net.minecraft.network.chat.Component getName() {
        // Always the type's description here, while Minecraft returns the custom name first when
        // one is set.
        return type.getDescription();
    }

    // ---- position and rotation -----------------------------------------------------------------------------------

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        this.bb = makeBoundingBox(position);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            this.position = new Vec3(x, y, z);
            this.blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    /** Mouse look: turns by the mouse movement (0.15 degrees a unit), the previous angles along with it. */
    public void turn(double yRot, double xRot) {
        float dx = (float) xRot * 0.15F;
        float dy = (float) yRot * 0.15F;
        setXRot(getXRot() + dx);
        setYRot(getYRot() + dy);
        this.xRotO = Math.max(-90.0F, Math.min(90.0F, xRotO + dx));
        this.yRotO += dy;
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /** Places the entity and sets its rotation, resetting the previous-tick values too. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.xOld = x;
        this.yOld = y;
        this.zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        this.bb = makeBoundingBox(position);
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, getYRot(), getXRot());
        this.needsSync = true;
    }

    /** Stores the position and rotation of the previous tick. */
    public void setOldPosAndRot() {
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.xOld = xo;
        this.yOld = yo;
        this.zOld = zo;
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = (xo + partialTick * (getX() - xo));
        double y = (yo + partialTick * (getY() - yo)) + getEyeHeight();
        double z = (zo + partialTick * (getZ() - zo));
        return new Vec3(x, y, z);
    }

    /** The position between the previous tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + partialTick * (getX() - xo), yo + partialTick * (getY() - yo), zo + partialTick * (getZ() - zo));
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public float getEyeHeight() {
        // Always 0.85 of the height here, while Minecraft takes the eye height stored in the
        // entity's dimensions, which some types set differently.
        return dimensions.height() * 0.85F;
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        // The partialTick argument is ignored here, while Minecraft blends the previous and
        // current rotations by it.
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -yRot * ((float) Math.PI / 180.0F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public float distanceTo(Entity other) {
        double dx = getX() - other.getX();
        double dy = getY() - other.getY();
        double dz = getZ() - other.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- size and bounding box -----------------------------------------------------------------------------------

    public float getBbHeight() {
        return dimensions.height();
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        double half = dimensions.width() / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + dimensions.height(), pos.z + half);
    }

    // ---- motion ----------------------------------------------------------------------------------------------------

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        this.needsSync = true;
    }

    /** Knocks the entity away from a point at (x, z) relative to it, with the given strength. */
    public void knockback(double strength, double x, double z) {
        if (strength <= 0.0) return;
        Vec3 horizontal = new Vec3(x, 0.0, z);
        if (horizontal.lengthSqr() < EPSILON) return;
        Vec3 away = horizontal.normalize().scale(strength);
        Vec3 old = getDeltaMovement();
        setDeltaMovement(old.x / 2.0 - away.x, onGround ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - away.z);
        this.needsSync = true;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    /**
     * Moves by the given amount, stopped by the collision boxes of the blocks in the way (each non-empty collision
     * shape counts as a full cube), stepping up by {@link #maxUpStep()} when blocked sideways on the ground. Sets
     * {@link #onGround}, the collision flags, zeroes the blocked motion and handles falling.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            this.horizontalCollision = false;
            this.verticalCollision = false;
            this.verticalCollisionBelow = false;
            this.onGround = false;
            return;
        }
        // The MoverType argument is ignored here, unlike Minecraft, which uses it to limit piston
        // moves.
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > EPSILON) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean xBlocked = Math.abs(movement.x - allowed.x) >= 1.0E-5;
        boolean zBlocked = Math.abs(movement.z - allowed.z) >= 1.0E-5;
        this.horizontalCollision = xBlocked || zBlocked;
        this.verticalCollision = movement.y != allowed.y;
        this.verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        this.onGround = verticalCollisionBelow;

        if (onGround) {
            if (fallDistance > 0.0) {
                double distance = fallDistance;
                resetFallDistance();
                causeFallDamage(distance, 1.0F, damageSources().fall());
            }
        } else if (allowed.y < 0.0) {
            this.fallDistance -= allowed.y;
        }

        if (horizontalCollision) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(xBlocked ? 0.0 : d.x, d.y, zBlocked ? 0.0 : d.z);
        }
        if (verticalCollision) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x, 0.0, d.z);
        }
    }

    /**
     * Only block boxes are gathered here, while Minecraft's collision also stops the entity at the
     * world border and against entities that have collision boxes, such as boats.
     */
    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        List<AABB> obstacles = blockBoxes(expand(box, movement));
        Vec3 allowed = collideBoxes(movement, box, obstacles);
        boolean xBlocked = movement.x != allowed.x;
        boolean zBlocked = movement.z != allowed.z;
        boolean landing = onGround || (movement.y != allowed.y && movement.y < 0.0);
        float step = maxUpStep();
        if (step > 0.0F && landing && (xBlocked || zBlocked)) {
            Vec3 up = new Vec3(movement.x, step, movement.z);
            List<AABB> stepObstacles = blockBoxes(expand(box, up));
            Vec3 stepped = collideBoxes(up, box, stepObstacles);
            // settle back down onto what is under the stepped box
            AABB raised = move(box, stepped.x, stepped.y, stepped.z);
            List<AABB> below = blockBoxes(expand(raised, new Vec3(0.0, -stepped.y + movement.y, 0.0)));
            double down = collideAxis(1, -stepped.y + Math.min(0.0, movement.y), raised, below);
            Vec3 candidate = new Vec3(stepped.x, stepped.y + down, stepped.z);
            if (horizontalLengthSqr(candidate) > horizontalLengthSqr(allowed) + EPSILON) {
                return candidate;
            }
        }
        return allowed;
    }

    private static double horizontalLengthSqr(Vec3 v) {
        return v.x * v.x + v.z * v.z;
    }

    private static Vec3 collideBoxes(Vec3 movement, AABB box, List<AABB> obstacles) {
        double x = movement.x;
        double y = movement.y;
        double z = movement.z;
        if (obstacles.isEmpty()) return movement;
        if (y != 0.0) {
            y = collideAxis(1, y, box, obstacles);
            box = move(box, 0.0, y, 0.0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = collideAxis(2, z, box, obstacles);
            box = move(box, 0.0, 0.0, z);
        }
        if (x != 0.0) {
            x = collideAxis(0, x, box, obstacles);
            box = move(box, x, 0.0, 0.0);
        }
        if (!zFirst && z != 0.0) {
            z = collideAxis(2, z, box, obstacles);
        }
        return new Vec3(x, y, z);
    }

    /** How far the box may move along one axis (0 x, 1 y, 2 z) before touching an obstacle. */
    private static double collideAxis(int axis, double amount, AABB box, List<AABB> obstacles) {
        for (AABB o : obstacles) {
            if (Math.abs(amount) < EPSILON) return 0.0;
            boolean overlapA;
            boolean overlapB;
            double boxMin;
            double boxMax;
            double oMin;
            double oMax;
            if (axis == 0) {
                overlapA = o.maxY - EPSILON > box.minY && o.minY + EPSILON < box.maxY;
                overlapB = o.maxZ - EPSILON > box.minZ && o.minZ + EPSILON < box.maxZ;
                boxMin = box.minX;
                boxMax = box.maxX;
                oMin = o.minX;
                oMax = o.maxX;
            } else if (axis == 1) {
                overlapA = o.maxX - EPSILON > box.minX && o.minX + EPSILON < box.maxX;
                overlapB = o.maxZ - EPSILON > box.minZ && o.minZ + EPSILON < box.maxZ;
                boxMin = box.minY;
                boxMax = box.maxY;
                oMin = o.minY;
                oMax = o.maxY;
            } else {
                overlapA = o.maxX - EPSILON > box.minX && o.minX + EPSILON < box.maxX;
                overlapB = o.maxY - EPSILON > box.minY && o.minY + EPSILON < box.maxY;
                boxMin = box.minZ;
                boxMax = box.maxZ;
                oMin = o.minZ;
                oMax = o.maxZ;
            }
            if (!overlapA || !overlapB) continue;
            if (amount > 0.0 && boxMax <= oMin + EPSILON) {
                double gap = oMin - boxMax;
                if (gap < amount) amount = Math.max(0.0, gap);
            } else if (amount < 0.0 && boxMin >= oMax - EPSILON) {
                double gap = oMax - boxMin;
                if (gap > amount) amount = Math.min(0.0, gap);
            }
        }
        return amount;
    }

    private static AABB move(AABB box, double x, double y, double z) {
        return new AABB(box.minX + x, box.minY + y, box.minZ + z, box.maxX + x, box.maxY + y, box.maxZ + z);
    }

    private static AABB expand(AABB box, Vec3 by) {
        return new AABB(
            Math.min(box.minX, box.minX + by.x), Math.min(box.minY, box.minY + by.y), Math.min(box.minZ, box.minZ + by.z),
            Math.max(box.maxX, box.maxX + by.x), Math.max(box.maxY, box.maxY + by.y), Math.max(box.maxZ, box.maxZ + by.z));
    }

    /** The collision boxes of the blocks touching the area (full cubes for any non-empty collision shape). */
    private List<AABB> blockBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        int x0 = (int) Math.floor(area.minX - EPSILON) - 1;
        int y0 = (int) Math.floor(area.minY - EPSILON) - 1;
        int z0 = (int) Math.floor(area.minZ - EPSILON) - 1;
        int x1 = (int) Math.floor(area.maxX + EPSILON) + 1;
        int y1 = (int) Math.floor(area.maxY + EPSILON) + 1;
        int z1 = (int) Math.floor(area.maxZ + EPSILON) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || state.getCollisionShape(level, pos).isEmpty()) continue;
                    AABB cube = new AABB(x, y, z, x + 1, y + 1, z + 1);
                    if (cube.minX < area.maxX && cube.maxX > area.minX && cube.minY < area.maxY && cube.maxY > area.minY
                        && cube.minZ < area.maxZ && cube.maxZ > area.minZ) {
                        boxes.add(cube);
                    }
                }
            }
        }
        return boxes;
    }

    // ---- ticking ---------------------------------------------------------------------------------------------------

    /**
     * One game tick (the level first stores the previous position and counts {@link #tickCount}): burns, and
     * updates the water state. Adds no gravity: each entity moves itself.
     */
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
        updateInWaterState();
        if (remainingFireTicks > 0) {
            if (fireImmune() || wasTouchingWater) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
                if (wasTouchingWater) remainingFireTicks = 0;
            } else {
                if (remainingFireTicks % 20 == 0 && level instanceof ServerLevel server) {
                    hurtServer(server, damageSources().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
        if (getY() < level.getMinY() - 64) {
            onBelowWorld();
        }
    }

    protected void onBelowWorld() {
        discard();
    }

    /** A passenger's tick: runs {@link #tick()} and is then placed on its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public void handleEntityEvent(byte id) {
    }

    public boolean isLocalInstanceAuthoritative() {
        Entity controller = getControllingPassenger();
        if (controller != null) return controller.isLocalInstanceAuthoritative();
        return !level.isClientSide();
    }

    public InterpolationHandler getInterpolation() {
        if (interpolation == null) interpolation = new InterpolationHandler(this);
        return interpolation;
    }

    /**
     * Does nothing here, while Minecraft stores these values as the base for encoding relative
     * movement packets.
     */
    public void syncPacketPositionCodec(double x, double y, double z) {
    }

    // ---- water, fire, freezing, air ---------------------------------------------------------------------------------

    protected void updateInWaterState() {
        // Only the one block just above the feet is checked here, while Minecraft measures water
        // over the whole bounding box and also applies the flow's push.
        BlockPos pos = BlockPos.containing(getX(), getY() + 0.1, getZ());
        this.wasTouchingWater = level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
        if (wasTouchingWater) {
            resetFallDistance();
            clearFire();
        }
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInWaterOrRain() {
        return wasTouchingWater || (level.isRaining() && level.canSeeSky(blockPosition()));
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, (int) Math.floor(seconds * 20.0F)));
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
    }

    public boolean hasGlowingTag() {
        return glowingTag;
    }

    // ---- damage ------------------------------------------------------------------------------------------------------

    /** Takes damage on the server; returns whether it was taken. Plain entities take none. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public void setInvulnerableTime(int ticks) {
        this.invulnerableTime = ticks;
    }

    /** Invulnerable (and not hit by a creative player or a source that ignores that), or a removed entity. */
    public boolean isInvulnerableToBase(DamageSource source) {
        // Fire immunity here matches only the message ids "inFire" and "onFire", while Minecraft
        // tests the fire damage-type tag, lets sources tagged to bypass invulnerability through,
        // and also covers fall-immune types.
        return isRemoved()
            || invulnerable && !source.isCreativePlayer()
            || fireImmune() && ("inFire".equals(source.getMsgId()) || "onFire".equals(source.getMsgId()));
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- removal -----------------------------------------------------------------------------------------------------

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    protected void setRemoved(RemovalReason reason) {
        // Removal here only records the reason and detaches riders, while Minecraft also notifies
        // the level's callback so the entity leaves its world.
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    // ---- riding --------------------------------------------------------------------------------------------------------

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    /**
     * The sendEventAndTriggers argument is ignored here, while in Minecraft it decides whether
     * mounting fires a game event.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this.vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (!force && (!vehicle.canAddPassenger(this) || isRemoved() || vehicle.isRemoved())) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            this.vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        List<Entity> list = new ArrayList<>(passengers);
        list.add(passenger);
        this.passengers = Collections.unmodifiableList(list);
    }

    protected void removePassenger(Entity passenger) {
        List<Entity> list = new ArrayList<>(passengers);
        list.remove(passenger);
        this.passengers = Collections.unmodifiableList(list);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public final void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        Vec3 seat = position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
        callback.accept(passenger, seat.x, seat.y, seat.z);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    // ---- picking and collision between entities -------------------------------------------------------------------------

    public boolean isPickable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** The block the entity looks at within {@code distance} (a ray from the eyes along the view). */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 view = getViewVector(partialTick);
        Vec3 to = from.add(view.x * distance, view.y * distance, view.z * distance);
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
            hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other);
    }

    public ItemStack getPickResult() {
        return null;
    }

    public boolean shouldRender(double x, double y, double z) {
        return shouldRenderAtSqrDistance(distanceToSqr(x, y, z));
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        AABB box = getBoundingBox();
        double size = (box.maxX - box.minX + box.maxY - box.minY + box.maxZ - box.minZ) / 3.0 * 64.0;
        if (Double.isNaN(size)) size = 64.0;
        return distance < size * size;
    }

    // ---- items ---------------------------------------------------------------------------------------------------------

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- saving ----------------------------------------------------------------------------------------------------------

    /** Reads the saved entity values (missing entries keep their current values). */
    public void load(ValueInput input) {
        CompoundTag tag = input.read(ENTRIES).orElseGet(CompoundTag::new);
        double[] pos = readDoubles(tag.getListOrEmpty("Pos"));
        // Non-finite coordinates are accepted here, while Minecraft throws when the loaded
        // position is not finite.
        if (pos != null) {
            snapTo(pos[0], pos[1], pos[2], getYRot(), getXRot());
        }
        double[] motion = readDoubles(tag.getListOrEmpty("Motion"));
        if (motion != null) {
            setDeltaMovement(Math.abs(motion[0]) > 10.0 ? 0.0 : motion[0], Math.abs(motion[1]) > 10.0 ? 0.0 : motion[1],
                Math.abs(motion[2]) > 10.0 ? 0.0 : motion[2]);
        }
        ListTag rotation = tag.getListOrEmpty("Rotation");
        if (rotation.size() == 2 && rotation.get(0) instanceof NumericTag y && rotation.get(1) instanceof NumericTag x) {
            setYRot(y.box().floatValue());
            setXRot(x.box().floatValue());
            this.yRotO = getYRot();
            this.xRotO = getXRot();
        }
        this.fallDistance = tag.getDoubleOr("fall_distance", fallDistance);
        this.remainingFireTicks = tag.getShortOr("Fire", (short) remainingFireTicks);
        this.airSupply = tag.getShortOr("Air", (short) airSupply);
        this.onGround = tag.getBooleanOr("OnGround", onGround);
        this.invulnerable = tag.getBooleanOr("Invulnerable", invulnerable);
        // Only the split long entries are read here, while current Minecraft saves the UUID as one
        // four-int array under "UUID".
        if (tag.contains("UUIDMost") && tag.contains("UUIDLeast")) {
            this.uuid = new UUID(tag.getLongOr("UUIDMost", 0L), tag.getLongOr("UUIDLeast", 0L));
        }
        this.noGravity = tag.getBooleanOr("NoGravity", noGravity);
        this.glowingTag = tag.getBooleanOr("Glowing", glowingTag);
        this.ticksFrozen = tag.getIntOr("TicksFrozen", ticksFrozen);
        ListTag list = tag.getListOrEmpty("Tags");
        if (!list.isEmpty()) {
            tags.clear();
            for (int i = 0; i < list.size(); i++) addTag(list.getStringOr(i, ""));
        }
        readAdditionalSaveData(input);
    }

    private static double[] readDoubles(ListTag list) {
        if (list.size() != 3) return null;
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            if (!(list.get(i) instanceof NumericTag n)) return null;
            out[i] = n.box().doubleValue();
        }
        return out;
    }

    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    /**
     * Only the two destroying, non-saving reasons exist here, while Minecraft also has reasons for
     * unloading with the chunk or the player and for changing dimension.
     */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
