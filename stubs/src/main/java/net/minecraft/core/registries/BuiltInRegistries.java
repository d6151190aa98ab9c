// Stand-in of Minecraft: the registry instances, and REGISTRY that holds them by key.
// The data-driven registries (damage types, placed features) also live in REGISTRY here, empty
// until their content is registered, so a RegistryAccess over REGISTRY serves every registry.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> ROOT =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final Registry<? extends Registry<?>> REGISTRY = ROOT;

    /** Missing ids give minecraft:air, as in the game. */
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
    /** Missing ids give minecraft:air, as in the game. */
    public static final Registry<Item> ITEM = add(Registries.ITEM, Identifier.withDefaultNamespace("air"));
    /**
     * Not defaulted here, so a missing id gives null, whereas the game's fluid registry falls back
     * to minecraft:empty.
     */
    public static final Registry<Fluid> FLUID = add(Registries.FLUID, null);
    /**
     * Not defaulted here either, unlike the game's entity type registry, which falls back to
     * minecraft:pig.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE, null);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<TicketType> TICKET_TYPE = add(Registries.TICKET_TYPE, null);

    static {
        BuiltInRegistries.<DamageType>add(Registries.DAMAGE_TYPE, null);
        BuiltInRegistries.<PlacedFeature>add(Registries.PLACED_FEATURE, null);
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, Identifier defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId);
        ROOT.register(ResourceKey.create(ROOT.key(), key.identifier()), registry);
        return registry;
    }

    private BuiltInRegistries() {
    }
}
