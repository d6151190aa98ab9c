// Stand-in of Minecraft: the vanilla entity types the mod names.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.monster.Zombie;

public final class EntityTypes {
    /**
     * Because this stub's builder drops the category, tracking range, update interval and summon
     * flag, only the size set in these chains reaches each type here.
     */
    public static final EntityType<Marker> MARKER =
        register("marker", EntityType.Builder.of(Marker::new, MobCategory.MISC).sized(0.0F, 0.0F).clientTrackingRange(0));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT =
        register("lightning_bolt", EntityType.Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F)
            .clientTrackingRange(16).updateInterval(Integer.MAX_VALUE).noSummon());
    public static final EntityType<ItemEntity> ITEM =
        register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F)
            .clientTrackingRange(6).updateInterval(20));
    public static final EntityType<Player> PLAYER =
        register("player", EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F)
            .clientTrackingRange(32).updateInterval(2).noSummon());
    public static final EntityType<Zombie> ZOMBIE =
        register("zombie", EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).clientTrackingRange(8));
    public static final EntityType<Skeleton> SKELETON =
        register("skeleton", EntityType.Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F).clientTrackingRange(8));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY =
        register("text_display", EntityType.Builder.of(Display.TextDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F)
            .clientTrackingRange(10).updateInterval(1));

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        EntityType<T> type = builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        Registry.registerForHolder(BuiltInRegistries.ENTITY_TYPE, id, type);
        return type;
    }
}
