// Stand-in of Minecraft: the vanilla damage types, registered with their tags in the damage type registry.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> BUILTIN = new HashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", 0.1F);
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt", 0.1F);
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown", 0.0F);
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", 0.0F);
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall", "flyIntoWall", 0.0F);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0F);
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", 0.0F);
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob", 0.1F);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player", 0.1F);
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", 0.1F,
        DamageTypeTags.IS_EXPLOSION);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player",
        0.1F, DamageTypeTags.IS_EXPLOSION);

    private DamageTypes() {
    }

    @SafeVarargs
    private static ResourceKey<DamageType> register(String name, String msgId, float exhaustion,
            TagKey<DamageType>... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        DamageType type = new DamageType(msgId, exhaustion);
        @SuppressWarnings("unchecked")
        Registry<DamageType> registry = (Registry<DamageType>) BuiltInRegistries.REGISTRY.getValue(
            Registries.DAMAGE_TYPE.identifier());
        Holder<DamageType> holder = Registry.registerForHolder(registry, key, type);
        for (TagKey<DamageType> tag : tags) {
            registry.bindTag(tag, type);
        }
        BUILTIN.put(key, holder);
        return key;
    }

    /** The registered holder of a vanilla damage type. */
    static Holder<DamageType> builtin(ResourceKey<DamageType> key) {
        return BUILTIN.get(key);
    }
}
