/*
 * Places a vehicle or rocket entity on top of the clicked block, with one class serving every kind
 * through a factory function and a clearance radius. Each static factory method supplies the
 * entity constructor, the clearance and the tooltip key. useOn computes a spawn point centred on
 * the block above the click and checks that a box around it is free of collisions. Only then does
 * it ask the factory for the entity, add it to the level, play a sound and use up one item.
 */
package com.alletia.item;

import com.alletia.Compat;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.rocket.RocketType;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.RocketArtilleryEntity;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One item per vehicle, differing only in what it summons and how much room it
 * wants. Rather than six near-identical classes this takes a factory.
 */
public class VehicleItem extends Item {

    /** What the factory is given. Yaw is the placing player's, or 0 without one. */
    public record PlacementContext(Level level, Vec3 position, float yaw, Player player) {}

    /**
     * Builds the entity from a PlacementContext; called once per successful placement, after the
     * room check.
     */
    private final Function<PlacementContext, Entity> factory;
    /**
     * Half-width in blocks of the box that must be empty, applied on both x and z; the box height
     * is fixed at 4 in useOn.
     */
    private final double clearance;
    /**
     * Translation key of the first tooltip line.
     */
    private final String tooltipKey;

    public VehicleItem(Function<PlacementContext, Entity> factory, double clearance, String tooltipKey, Properties properties) {
        super(properties);
        this.factory = factory;
        this.clearance = clearance;
        this.tooltipKey = tooltipKey;
    }

    // ------------------------------------------------------------------
    // Factories
    // ------------------------------------------------------------------

    public static VehicleItem bomber(Properties properties) {
        // The bomber has the widest fixed clearance, 6.0, so it needs a 12 by 12 block footprint.
        return new VehicleItem(context -> BomberEntity.create(context.level(), context.position().x, context.position().y, context.position().z, context.yaw()),
                6.0, "tooltip.alletia.bomber", properties);
    }

    public static VehicleItem telTruck(Properties properties) {
        // A clearance of 2.2 gives a 4.4 by 4.4 footprint, shared by the truck, tank and both
        // artillery kinds.
        return new VehicleItem(context -> TelTruckEntity.create(context.level(), context.position(), context.yaw()), 2.2, "tooltip.alletia.tel_truck", properties);
    }

    public static VehicleItem tank(Properties properties) {
        return new VehicleItem(context -> TankEntity.create(context.level(), context.position(), context.yaw()), 2.2, "tooltip.alletia.tank", properties);
    }

    public static VehicleItem rocket(RocketType type, Properties properties) {
        // Rockets ignore yaw and take their clearance from the type's span; the tooltip key is
        // built from the type id, so id x gives tooltip.alletia.x_rocket.
        return new VehicleItem(context -> HeavyRocketEntity.create(context.level(), context.position(), type),
                type.span(), "tooltip.alletia." + type.id + "_rocket", properties);
    }

    public static VehicleItem rocketArtillery(Properties properties) {
        return new VehicleItem(context -> RocketArtilleryEntity.create(context.level(), context.position(), context.yaw()),
                2.2, "tooltip.alletia.rocket_artillery", properties);
    }

    public static VehicleItem artillery(Properties properties) {
        return new VehicleItem(context -> ArtilleryEntity.create(context.level(), context.position(), context.yaw()),
                2.2, "tooltip.alletia.artillery", properties);
    }

    // ------------------------------------------------------------------
    // Placing
    // ------------------------------------------------------------------

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // The spawn point goes in the block above the clicked one, whichever face was clicked.
        BlockPos clicked = context.getClickedPos().above();
        // Centred on x and z and raised 0.05; for example, a click at (10, 63, -4) gives (10.5,
        // 64.05, -3.5).
        Vec3 at = new Vec3(clicked.getX() + 0.5, clicked.getY() + 0.05, clicked.getZ() + 0.5);
        float yaw = player == null ? 0.0F : player.getYRot();

        // With clearance 2.2 that point gives a box from (8.3, 64.05, -5.7) to (12.7, 68.05,
        // -1.3); the height is 4 for every vehicle.
        AABB room = new AABB(at.x - clearance, at.y, at.z - clearance,
                             at.x + clearance, at.y + 4.0, at.z + clearance);
        // Any collision in the box stops placement before the factory runs, so no entity is
        // created and the item is kept.
        if (!level.noCollision(room)) {
            if (player != null) {
                Compat.message(player,
                        Component.translatable("message.alletia.no_room").withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        // The player in the context may be null; yaw is then 0.
        Entity vehicle = factory.apply(new PlacementContext(level, at, yaw, player));
        level.addFreshEntity(vehicle);
        // Passing null as the player means no one is left out of hearing the placing sound.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_PLACE, SoundSource.NEUTRAL, 1.0F, 0.7F);
        // One item is used per placement, and only after the entity has been added.
        Compat.consume(context.getItemInHand(), 1, player);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(tooltip);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        // Two lines: the vehicle's own description and the shared placing hint.
        tooltip.add(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.alletia.vehicle_place").withStyle(ChatFormatting.DARK_GRAY));
    }
}
