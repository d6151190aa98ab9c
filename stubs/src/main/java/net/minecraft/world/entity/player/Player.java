// Stand-in of Minecraft: a player (inventory, abilities, cooldowns, messages).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Receives every message shown to any player, as it arrives (the console prints them). */
    public static BiConsumer<Player, Message> messageSink = (player, message) -> { };

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** Every chat/system message and action-bar message this player received, oldest first. */
    private final List<Message> receivedMessages = new ArrayList<>();

    public Player(Level level, UUID uuid, String name) {
        super(EntityTypes.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    /** Whether this is the player of this game's own client (the client's player says yes). */
    public boolean isLocalPlayer() {
        return false;
    }

    /** A player's own client moves it: only the client's local player is authoritative. */
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return isLocalPlayer();
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public String getPlainTextName() {
        return name;
    }

    /** The commands this player may use (none unless the server grants an operator level). */
    public PermissionSet permissions() {
        return PermissionSet.NO_PERMISSIONS;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    // ---- messages --------------------------------------------------------------------------------------------------

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    /** Shows a message in chat, or above the hot bar when {@code overlay}; recorded in {@link #receivedMessages()}. */
    public void displayClientMessage(Component message, boolean overlay) {
        Message m = new Message(message);
        receivedMessages.add(m);
        messageSink.accept(this, m);
    }

    public List<Message> receivedMessages() {
        return receivedMessages;
    }

    public record Message(Component text) {
    }

    // ---- equipment lives in the inventory ---------------------------------------------------------------------------

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getEquipped(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setEquipped(slot, stack);
    }

    /** Throws the stack in front of the player as an item entity (server side). */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel)) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!throwRandomly) {
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        level().addFreshEntity(item);
        return item;
    }

    // ---- ticking and damage -----------------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        inventory.tick();
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !"outOfWorld".equals(source.getMsgId())
            && !"genericKill".equals(source.getMsgId());
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        if (abilities.mayfly) return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
