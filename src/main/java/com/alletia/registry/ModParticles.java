/*
 * Registers six particle types in the particle-type registry through Platform.register, each built
 * lazily by its supplier. The empty braces make an anonymous subclass, which is how the code
 * reaches SimpleParticleType's protected constructor. The boolean is the override-limiter flag.
 */
package com.alletia.registry;

import com.alletia.platform.Platform;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

/**
 * The six particle types.
 */
public final class ModParticles {

	/**
	 * Passes true, so this particle ignores the client's particle limit.
	 */
	public static final RegEntry<SimpleParticleType> MUSHROOM_SMOKE =
			Platform.register(Registries.PARTICLE_TYPE, "mushroom_smoke",
					() -> new SimpleParticleType(true) {
					});
	/**
	 * Fallout ash is the only type passing false, so it follows the client's particle limit.
	 */
	public static final RegEntry<SimpleParticleType> FALLOUT_ASH =
			Platform.register(Registries.PARTICLE_TYPE, "fallout_ash",
					() -> new SimpleParticleType(false) {
					});
	public static final RegEntry<SimpleParticleType> SHOCK_RING =
			Platform.register(Registries.PARTICLE_TYPE, "shock_ring",
					() -> new SimpleParticleType(true) {
					});

	public static final RegEntry<SimpleParticleType> ROCKET_FLAME =
			Platform.register(Registries.PARTICLE_TYPE, "rocket_flame",
					() -> new SimpleParticleType(true) {
					});
	public static final RegEntry<SimpleParticleType> EXHAUST_SMOKE =
			Platform.register(Registries.PARTICLE_TYPE, "exhaust_smoke",
					() -> new SimpleParticleType(true) {
					});

	public static final RegEntry<SimpleParticleType> SEA_FOAM =
			Platform.register(Registries.PARTICLE_TYPE, "sea_foam",
					() -> new SimpleParticleType(true) {
					});

	private ModParticles() {
	}
}
