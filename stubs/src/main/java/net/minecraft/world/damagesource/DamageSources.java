// Stand-in of Minecraft: makes the damage sources of the vanilla damage types for a level.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    /**
     * When the registry or the id is missing, this stub falls back to the builtin holder, while
     * vanilla looks the type up with getOrThrow and throws.
     */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        Holder<DamageType> builtin = DamageTypes.builtin(key);
        return registries.<DamageType>lookup(Registries.DAMAGE_TYPE)
            .flatMap(registry -> registry.get(key.identifier()))
            .<Holder<DamageType>>map(holder -> holder)
            .orElse(builtin);
    }

    private DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    /**
     * A new source is built on each call, while vanilla builds this one once per DamageSources and
     * returns it every time.
     */
    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource lightningBolt() {
        return source(DamageTypes.LIGHTNING_BOLT);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource flyIntoWall() {
        return source(DamageTypes.FLY_INTO_WALL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource(type(DamageTypes.MOB_ATTACK), attacker);
    }

    /** An explosion set off by {@code direct} on behalf of {@code causing} (both may be null). */
    public DamageSource explosion(Entity direct, Entity causing) {
        ResourceKey<DamageType> key = causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION;
        return new DamageSource(type(key), direct, causing);
    }
}
