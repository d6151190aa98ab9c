/*
 * Runs one entity class as three flying bosses chosen by the synced kind: the herald, the drone
 * and the mothership. Each server tick, non-herald kinds expire after a fixed time. The mothership
 * then bombards random ground near itself, while the other two hover toward the nearest survival
 * player and fire on a random cooldown. Damage only counts when it has a causing entity; it lowers
 * the synced health and the boss bar, and at zero it drops loot and removes the entity. Spec, kind
 * and health go to save data, and the bar's name, colour and progress are rebuilt on load.
 */
package com.alletia.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.system.CorruptBlast;
import com.alletia.system.CorruptChaos;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class CorruptHeraldEntity extends Entity {
    public static final float MAX_HEALTH = 800f;
    public static final int HERALD = 0;
    public static final int DRONE = 1;
    public static final int MOTHERSHIP = 2;
    // Drones and motherships leave on their own after this many ticks.
    private static final int INVASION_TICKS = 20 * 60 * 8;
    /**
     * Kind, spec and health are synced so the client holds the same values as the server.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(CorruptHeraldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SPEC = SynchedEntityData.defineId(CorruptHeraldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.defineId(CorruptHeraldEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The name and colour are replaced in spawn and on load to match the kind.
     */
    private final ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(), Component.translatable("entity.alletia.corrupt_herald"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Starts at 80 ticks, so the first shot comes some seconds after a target is first seen; it
     * only counts down while a target exists.
     */
    private int attackCooldown = 80;
    /**
     * Set to 6 by each hit that counts and lowered by one each tick until it reaches 0.
     */
    public int hurtFlash;
    /**
     * Only spawn sets this and it is not saved, so after a reload it is null and an idle drone
     * holds its position.
     */
    private Vec3 home;

    public CorruptHeraldEntity(EntityType<? extends CorruptHeraldEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Sets the synced values and the bar before addFreshEntity, so the entity enters the level
     * already configured.
     */
    public static CorruptHeraldEntity spawn(ServerLevel level, Vec3 at, int spec, int kind) {
        CorruptHeraldEntity herald = new CorruptHeraldEntity(ModEntities.CORRUPT_HERALD.get(), level);
        herald.entityData.set(SPEC, spec);
        herald.entityData.set(KIND, kind);
        herald.entityData.set(HEALTH, maxHealth(kind));
        herald.bar.setName(Component.translatable(name(kind)));
        herald.bar.setColor(kind == MOTHERSHIP ? BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.PURPLE);
        herald.home = at;
        herald.setPos(at.x, at.y, at.z);
        level.addFreshEntity(herald);
        return herald;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SPEC, 0);
        builder.define(HEALTH, MAX_HEALTH);
        builder.define(KIND, 0);
    }

    public int spec() {
        return entityData.get(SPEC);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    /**
     * Drone 60, mothership 1200, and any other kind, including herald, 800.
     */
    public static float maxHealth(int kind) {
        return kind == DRONE ? 60f : kind == MOTHERSHIP ? 1200f : MAX_HEALTH;
    }

    static String name(int kind) {
        return kind == DRONE ? "entity.alletia.alien_drone" : kind == MOTHERSHIP ? "entity.alletia.alien_mothership" : "entity.alletia.corrupt_herald";
    }

    public float health() {
        return entityData.get(HEALTH);
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtFlash > 0) {
            hurtFlash--;
        }
        // The client only emits drifting particles in a 4 by 3 by 4 box every other tick; all
        // movement and combat run on the server.
        if (!(level() instanceof ServerLevel server)) {
            if (tickCount % 2 == 0) {
                level().addParticle(ParticleTypes.REVERSE_PORTAL, getX() + (random.nextDouble() - 0.5) * 4, getY() + random.nextDouble() * 3, getZ() + (random.nextDouble() - 0.5) * 4, 0, 0.05, 0);
            }
            return;
        }
        if (kind() != HERALD) {
            if (tickCount > INVASION_TICKS) {
                bar.removeAllPlayers();
                discard();
                return;
            }
        }
        // Players who went to another level leave the bar, which a mothership shows too.
        if (tickCount % 20 == 0) {
            // Iterates a copy because removePlayer changes the bar's player collection during the
            // loop.
            for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
                if (player.level() != server) {
                    bar.removePlayer(player);
                }
            }
        }
        if (kind() == MOTHERSHIP) {
            mothership(server);
            return;
        }
        // Drones look 64 blocks out and heralds 96; a creative or spectator player counts as
        // having no target.
        Player target = server.getNearestPlayer(this, kind() == DRONE ? 64 : 96);
        if (target != null && (target.isCreative() || target.isSpectator())) {
            target = null;
        }
        // Hover above the target; without one, drones circle their spawn point.
        Vec3 goal = target == null ? (home != null && kind() == DRONE ? home.add(Math.cos(tickCount * 0.02 + getId()) * 60, 0, Math.sin(tickCount * 0.02 + getId()) * 60) : position()) : target.position().add(0, kind() == DRONE ? 8 : 6, 0);
        Vec3 step = goal.subtract(position());
        double len = step.length();
        // Moves a fixed 0.5 (drone) or 0.22 blocks per tick toward the goal and stops within 4
        // blocks; for example, 10 blocks away, a herald needs about 28 ticks to get within range.
        Vec3 motion = len > 4 ? step.scale((kind() == DRONE ? 0.5 : 0.22) / len) : Vec3.ZERO;
        motion = motion.add(0, Math.sin(tickCount * 0.08) * 0.03, 0);
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        // Comparing against getId() % 50 spreads the strikes of several drones over different
        // ticks, and each drone still strikes once every 50 ticks.
        if (kind() == DRONE && tickCount % 50 == getId() % 50) {
            // The Gaussian offset has a standard deviation of 12 blocks around the drone.
            BlockPos hit = CorruptChaos.ground(server, getX() + random.nextGaussian() * 12, getZ() + random.nextGaussian() * 12);
            if (hit != null) {
                CorruptChaos.flare(server, spec(), Vec3.atCenterOf(hit), (int) Math.max(4, getY() - hit.getY()), 0);
                CorruptChaos.blast(server, hit, 4);
            }
        }
        // Motherships returned earlier, so only the herald shows its bar here, to players within
        // 96 blocks.
        if (tickCount % 20 == 0 && kind() != DRONE) {
            for (ServerPlayer player : server.players()) {
                boolean near = player.distanceTo(this) < 96;
                if (near && !bar.getPlayers().contains(player)) {
                    bar.addPlayer(player);
                } else if (!near && bar.getPlayers().contains(player)) {
                    bar.removePlayer(player);
                }
            }
        }
        // The pre-decrement runs only when there is a target, so the cooldown pauses while no
        // player is in range.
        if (target != null && --attackCooldown <= 0) {
            if (kind() == DRONE) {
                Compat.hurt(target, server.damageSources().magic(), 4f);
                for (int i = 0; i <= 12; i++) {
                    Vec3 p = position().lerp(target.position().add(0, 1, 0), i / 12.0);
                    server.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
                }
                // Drones hit for 4 every 40 to 69 ticks; heralds wait 50 to 89 ticks between
                // attacks.
                attackCooldown = 40 + random.nextInt(30);
            } else {
                attack(server, target);
                attackCooldown = 50 + random.nextInt(40);
            }
        }
    }

    /**
     * The mothership never moves sideways and only bobs; its bar reaches 200 blocks.
     */
    private void mothership(ServerLevel server) {
        setPos(getX(), getY() + Math.sin(tickCount * 0.03) * 0.02, getZ());
        if (tickCount % 20 == 0) {
            for (ServerPlayer player : server.players()) {
                boolean near = player.distanceTo(this) < 200;
                if (near && !bar.getPlayers().contains(player)) {
                    bar.addPlayer(player);
                } else if (!near && bar.getPlayers().contains(player)) {
                    bar.removePlayer(player);
                }
            }
        }
        if (tickCount % 30 == 0) {
            // Chooses a random angle and a distance from 20 to 180 blocks, so each strike lands in
            // a ring around the ship every 30 ticks, with blast size 9 to 14.
            double a = random.nextDouble() * Math.PI * 2;
            double d = 20 + random.nextDouble() * 160;
            BlockPos hit = CorruptChaos.ground(server, getX() + Math.cos(a) * d, getZ() + Math.sin(a) * d);
            if (hit != null) {
                CorruptChaos.flare(server, spec(), Vec3.atCenterOf(hit), (int) Math.max(8, getY() - hit.getY()), 0);
                CorruptChaos.blast(server, hit, 9 + random.nextInt(6));
            }
        }
    }

    private void attack(ServerLevel server, Player target) {
        // Draws the beam first, then picks one of three moves with equal chance.
        int move = random.nextInt(3);
        Vec3 from = position().add(0, 1.5, 0);
        Vec3 to = target.position().add(0, 1, 0);
        for (int i = 0; i <= 24; i++) {
            Vec3 p = from.lerp(to, i / 24.0);
            server.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        switch (move) {
            case 0 -> Compat.hurt(target, server.damageSources().magic(), 7f);
            case 1 -> {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0));
                // Amplifier 1 is level II wither, lasting 100 ticks.
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 1));
            }
            default -> {
                // The vector from target to herald scaled to 1.4 pulls the player toward the
                // herald, and syncVelocity pushes the new motion to that player's client.
                Vec3 pull = from.subtract(to).normalize().scale(1.4);
                target.setDeltaMovement(target.getDeltaMovement().add(pull));
                target.syncVelocity = true;
                Compat.hurt(target, server.damageSources().magic(), 4f);
            }
        }
    }

    private boolean damage(DamageSource source, float amount) {
        if (level().isClientSide()) {
            return false;
        }
        // Damage without a causing entity, such as fall or fire, is ignored and returns false.
        if (!isRemoved() && source.getEntity() != null) {
            // Clamped at zero; for example a drone at 60 hit for 15 drops to 45, and the bar shows
            // 0.75.
            float health = Math.max(0, health() - amount);
            entityData.set(HEALTH, health);
            hurtFlash = 6;
            bar.setProgress(health / maxHealth(kind()));
            if (health <= 0 && level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 1, getZ(), 3, 1.5, 1.5, 1.5, 0);
                if (kind() != DRONE) {
                    Compat.spawnAtLocation(this, new ItemStack(Items.NETHER_STAR));
                }
                // Drones drop 2 crystals, and the larger bosses drop 16 plus a nether star.
                Compat.spawnAtLocation(this, new ItemStack((ItemLike) ModItems.CORRUPT_CRYSTAL.get(), kind() == DRONE ? 2 : 16));
                for (ServerPlayer player : level.players()) {
                    if (player.distanceTo(this) < 96 && kind() != DRONE) {
                        // Only heralds and motherships grant this, to every player in the level
                        // within 96 blocks.
                        CorruptBlast.award(player, kind() == MOTHERSHIP ? "corrupted/mothership" : "corrupted/herald");
                    }
                }
                bar.removeAllPlayers();
                discard();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return damage(source, amount);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Clears the bar on every way of removal, not only death, so no player keeps a stale bar.
        bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Visible out to 256 blocks, because the distance passed in is squared.
        return distance < 256 * 256;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        readNuclear(Nbt.read(input));
    }

    protected void readNuclear(CompoundTag tag) {
        entityData.set(SPEC, Nbt.getInt(tag, "Spec"));
        float health = Nbt.getFloat(tag, "Health");
        // Kind is stored before health is chosen, since maxHealth(kind()) must see the loaded
        // kind; a stored health of 0 or less becomes full health.
        entityData.set(KIND, Nbt.getInt(tag, "Kind"));
        entityData.set(HEALTH, health <= 0 ? maxHealth(kind()) : health);
        bar.setName(Component.translatable(name(kind())));
        bar.setColor(kind() == MOTHERSHIP ? BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.PURPLE);
        bar.setProgress(health() / maxHealth(kind()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        Nbt.write(output, tag);
    }

    protected void writeNuclear(CompoundTag tag) {
        tag.putInt("Spec", spec());
        tag.putFloat("Health", health());
        tag.putInt("Kind", kind());
    }
}
