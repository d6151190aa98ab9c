/*
 * Declares the mod's fifteen entity types as static registry entries. Each is created by
 * Platform.register from the ENTITY_TYPE registry key, a registry name and a supplier. The
 * supplier builds the EntityType only when it is invoked, not when the field is assigned. Every
 * type is MISC and fireImmune, and ten of them also carry noSummon. The rocket method maps a
 * RocketType to one of the three heavy-rocket types, which all share HeavyRocketEntity.
 */
package com.alletia.registry;

import com.alletia.entity.CorruptHeraldEntity;
import com.alletia.entity.DebrisEntity;
import com.alletia.entity.FallingBombEntity;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.entity.RocketStageEntity;
import com.alletia.entity.ShellEntity;
import com.alletia.entity.StrikeSatelliteEntity;
import com.alletia.platform.Platform;
import com.alletia.rocket.RocketType;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.RocketArtilleryEntity;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Entity-type registrations. */
public final class ModEntities {

    // --- Entity types ---

    public static final RegEntry<EntityType<MissileEntity>> MISSILE = Platform.register(Registries.ENTITY_TYPE, "missile",
            () -> EntityType.Builder.of(MissileEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build(Props.entityKey()));

    /**
     * This type lacks noSummon, unlike the missile, so the summon command can create it.
     * sized(3.0f, 1.5f) gives a hitbox 3 blocks wide and 1.5 tall. A tracking range of 16 chunks
     * means clients within 256 blocks receive it.
     */
    public static final RegEntry<EntityType<StrikeSatelliteEntity>> STRIKE_SATELLITE = Platform.register(Registries.ENTITY_TYPE, "strike_satellite",
            () -> EntityType.Builder.of(StrikeSatelliteEntity::new, MobCategory.MISC)
                    .sized(3.0f, 1.5f).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().build(Props.entityKey()));

    /**
     * This type is also summonable. Its tracking range of 12 chunks (192 blocks) is the shortest
     * among types sent every tick.
     */
    public static final RegEntry<EntityType<CorruptHeraldEntity>> CORRUPT_HERALD = Platform.register(Registries.ENTITY_TYPE, "corrupt_herald",
            () -> EntityType.Builder.of(CorruptHeraldEntity::new, MobCategory.MISC)
                    .sized(3.0f, 3.2f).clientTrackingRange(12).updateInterval(1)
                    .fireImmune().build(Props.entityKey()));

    /**
     * updateInterval(2) sends position updates every second tick, half the rate of the other
     * types. The 0.98 hitbox is just under one block.
     */
    public static final RegEntry<EntityType<DebrisEntity>> DEBRIS = Platform.register(Registries.ENTITY_TYPE, "debris", () ->
            EntityType.Builder.of(DebrisEntity::new, MobCategory.MISC)
                    .sized(0.98f, 0.98f).clientTrackingRange(10).updateInterval(2).fireImmune().noSummon().build(Props.entityKey()));

    /**
     * This is the widest hitbox outside the rockets, at 7 blocks. A tracking range of 24 chunks
     * keeps it visible up to 384 blocks away.
     */
    public static final RegEntry<EntityType<BomberEntity>> BOMBER = Platform.register(Registries.ENTITY_TYPE, "bomber", () ->
            EntityType.Builder.of(BomberEntity::new, MobCategory.MISC)
                    .sized(7.0f, 2.6f).clientTrackingRange(24).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    public static final RegEntry<EntityType<FallingBombEntity>> FALLING_BOMB = Platform.register(Registries.ENTITY_TYPE, "falling_bomb", () ->
            EntityType.Builder.of(FallingBombEntity::new, MobCategory.MISC)
                    .sized(0.9f, 0.9f).clientTrackingRange(16).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    /**
     * The ground vehicles all track at 16 chunks and are noSummon. They differ only in class and
     * hitbox size.
     */
    public static final RegEntry<EntityType<TankEntity>> TANK = Platform.register(Registries.ENTITY_TYPE, "tank", () ->
            EntityType.Builder.of(TankEntity::new, MobCategory.MISC)
                    .sized(3.6f, 2.3f).clientTrackingRange(16).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    public static final RegEntry<EntityType<RocketArtilleryEntity>> ROCKET_ARTILLERY = Platform.register(Registries.ENTITY_TYPE, "rocket_artillery", () ->
            EntityType.Builder.of(RocketArtilleryEntity::new, MobCategory.MISC)
                    .sized(3.4f, 2.4f).clientTrackingRange(16).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    /**
     * This uses the same 3.4 by 2.4 hitbox as the rocket artillery.
     */
    public static final RegEntry<EntityType<ArtilleryEntity>> ARTILLERY = Platform.register(Registries.ENTITY_TYPE, "artillery", () ->
            EntityType.Builder.of(ArtilleryEntity::new, MobCategory.MISC)
                    .sized(3.4f, 2.4f).clientTrackingRange(16).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    public static final RegEntry<EntityType<TelTruckEntity>> TEL_TRUCK = Platform.register(Registries.ENTITY_TYPE, "tel_truck", () ->
            EntityType.Builder.of(TelTruckEntity::new, MobCategory.MISC)
                    .sized(3.2f, 3.0f).clientTrackingRange(16).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    /**
     * At 0.4 blocks this is the smallest hitbox here.
     */
    public static final RegEntry<EntityType<ShellEntity>> SHELL = Platform.register(Registries.ENTITY_TYPE, "shell", () ->
            EntityType.Builder.of(ShellEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).clientTrackingRange(16).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    // Heavy rockets, one entity type per rocket type.
    public static final RegEntry<EntityType<HeavyRocketEntity>> TITAN_ROCKET = Platform.register(Registries.ENTITY_TYPE, "titan_rocket", () ->
            EntityType.Builder.of(HeavyRocketEntity.factory(RocketType.TITAN), MobCategory.MISC)
                    .sized(3.0f, 30.0f).clientTrackingRange(32).updateInterval(1).fireImmune().build(Props.entityKey()));

    /**
     * One entity class backs all three rocket types. Each type passes its own RocketType to
     * HeavyRocketEntity.factory and has its own hitbox; COLOSSUS is 60 blocks tall, twice the
     * TITAN's 30. All three track at 32 chunks (512 blocks) and lack noSummon.
     */
    public static final RegEntry<EntityType<HeavyRocketEntity>> COLOSSUS_ROCKET = Platform.register(Registries.ENTITY_TYPE, "colossus_rocket", () ->
            EntityType.Builder.of(HeavyRocketEntity.factory(RocketType.COLOSSUS), MobCategory.MISC)
                    .sized(5.2f, 60.0f).clientTrackingRange(32).updateInterval(1).fireImmune().build(Props.entityKey()));

    /**
     * SPEAR is the smallest rocket, with a 1.5 by 15 block hitbox.
     */
    public static final RegEntry<EntityType<HeavyRocketEntity>> SPEAR_ROCKET = Platform.register(Registries.ENTITY_TYPE, "spear_rocket", () ->
            EntityType.Builder.of(HeavyRocketEntity.factory(RocketType.SPEAR), MobCategory.MISC)
                    .sized(1.5f, 15.0f).clientTrackingRange(32).updateInterval(1).fireImmune().build(Props.entityKey()));

    /**
     * Unlike the heavy rockets, stages are noSummon and track at 24 chunks.
     */
    public static final RegEntry<EntityType<RocketStageEntity>> ROCKET_STAGE = Platform.register(Registries.ENTITY_TYPE, "rocket_stage", () ->
            EntityType.Builder.of(RocketStageEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f).clientTrackingRange(24).updateInterval(1).fireImmune().noSummon().build(Props.entityKey()));

    /** Entity type of a rocket of {@code type}. */
    public static EntityType<HeavyRocketEntity> rocket(RocketType type) {
        // A switch expression over the enum must cover every constant to compile, so a new
        // RocketType needs a case here. A null type throws NullPointerException. Each case reads
        // its entry through get() at call time.
        return switch (type) {
            case TITAN -> TITAN_ROCKET.get();
            case COLOSSUS -> COLOSSUS_ROCKET.get();
            case SPEAR -> SPEAR_ROCKET.get();
        };
    }

    /**
     * The private constructor prevents instantiation, since the class only holds static entries.
     */
    private ModEntities() {}
}
