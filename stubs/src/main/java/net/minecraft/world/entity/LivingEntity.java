// Stand-in of Minecraft: a living entity (health, damage, death, effects, equipment, falling).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    public float yHeadRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
    }

    // ---- health ------------------------------------------------------------------------------------------------------

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    /**
     * Fixed at 20 here; Minecraft reads the entity's max-health attribute, so changing that
     * attribute has no effect in this stub.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    // ---- damage ------------------------------------------------------------------------------------------------------

    /**
     * Takes damage: ignored while invulnerable (or within the hurt cooldown unless it is bigger than the last hit),
     * reduced through {@link #getDamageAfterMagicAbsorb}, then health drops and {@link #die} runs at zero.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return false;
        if (isDeadOrDying()) return false;
        if (amount < 0.0F) amount = 0.0F;
        boolean cooldown = invulnerableTime > 10;
        if (cooldown) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = 10;
            actuallyHurt(level, source, amount);
        }
        Entity attacker = source.getEntity();
        if (attacker != null && !cooldown) {
            double dx = attacker.getX() - getX();
            double dz = attacker.getZ() - getZ();
            knockback(0.4, dx, dz);
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        if (amount != 0.0F) setHealth(getHealth() - amount);
    }

    /**
     * Armour is ignored here; Minecraft lowers the damage by the entity's armour and toughness.
     */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        return damage;
    }

    /** Damage left after magic protection; the last step before health drops. */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float damage) {
        // Only clamps at zero here; Minecraft also applies the resistance effect and protection
        // enchantments at this step.
        return Math.max(0.0F, damage);
    }

    /** Fall damage: one point per block beyond three, scaled by the multiplier. */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = (int) Math.ceil((fallDistance - 3.0) * multiplier);
        if (damage > 0 && level() instanceof ServerLevel server) {
            hurtServer(server, source, damage);
            return true;
        }
        return false;
    }

    /** Called once when health reaches zero. */
    public void die(DamageSource source) {
        // Only marks the entity dead here; Minecraft's die also drops loot, sends the death
        // message and credits the killer.
        if (isRemoved() || dead) return;
        this.dead = true;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    // ---- ticking -------------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) tickDeath();
        tickEffects();
        tickAir();
        aiStep();
    }

    private void tickAir() {
        boolean drowning = isInWater() && level().getFluidState(net.minecraft.core.BlockPos.containing(getX(), getEyeY(), getZ()))
            .is(net.minecraft.tags.FluidTags.WATER);
        if (drowning) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                if (level() instanceof ServerLevel server) hurtServer(server, damageSources().drown(), 2.0F);
            }
        } else if (getAirSupply() < getMaxAirSupply()) {
            setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + 4));
        }
    }

    /** Movement under gravity with air and ground drag (living things here have no AI of their own). */
    protected void aiStep() {
        if (isPassenger()) return;
        travel();
    }

    protected void travel() {
        Vec3 motion = getDeltaMovement();
        if (Math.abs(motion.x) < 0.003) motion = new Vec3(0.0, motion.y, motion.z);
        if (Math.abs(motion.y) < 0.003) motion = new Vec3(motion.x, 0.0, motion.z);
        if (Math.abs(motion.z) < 0.003) motion = new Vec3(motion.x, motion.y, 0.0);
        setDeltaMovement(motion);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 d = getDeltaMovement();
        double y = d.y;
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (levitation != null) {
            y += (0.05 * (levitation.getAmplifier() + 1) - y) * 0.2;
        } else if (!isNoGravity()) {
            y -= 0.08;
        }
        // Ground drag uses a fixed 0.6 friction here; Minecraft takes the friction of the block
        // underneath, so ice is no slipperier in this stub.
        double friction = onGround() ? 0.6 * 0.91 : 0.91;
        if (isInWater()) friction = 0.8;
        setDeltaMovement(d.x * friction, y * 0.98, d.z * friction);
        if (levitation != null) resetFallDistance();
    }

    // ---- effects -------------------------------------------------------------------------------------------------------

    protected void tickEffects() {
        if (!(level() instanceof ServerLevel server)) return;
        for (Holder<MobEffect> effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            if (!instance.tick(server, this)) {
                if (activeEffects.get(effect) == instance) activeEffects.remove(effect);
            }
        }
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /** Adds the effect, or upgrades the one already running (stronger or longer wins). */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // No check that the entity can receive the effect, which Minecraft makes before adding it.
        MobEffectInstance existing = activeEffects.get(instance.getEffect());
        if (existing == null) {
            activeEffects.put(instance.getEffect(), new MobEffectInstance(instance));
            return true;
        }
        return existing.update(instance);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    // ---- equipment -----------------------------------------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    // ---- rotation ------------------------------------------------------------------------------------------------------

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    // ---- saving --------------------------------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health is saved here; Minecraft also writes active effects and other living state,
        // so effects are lost on reload in this stub.
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}
