/*
 * Wraps single Minecraft and Fabric calls in static methods so the rest of the mod spells each
 * operation one way. The class keeps no state. Most methods forward their arguments directly, and
 * some return a fixed game object. Others do a little work first: they check whether the entity's
 * level is a ServerLevel to take a server-only path, build a value such as a packed colour or an
 * item-stack cooldown key, or look entries up through the level's registry access. Registry
 * lookups need a level and use the throwing lookup forms rather than returning null.
 */
package com.alletia;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/** Thin wrappers over Minecraft calls, kept in one place so the rest of the mod uses a single spelling. */
public final class Compat
{
	private Compat() {}

	public static <T extends Entity> @Nullable T create(EntityType<T> type, Level level)
	{
		// The spawn reason is always EVENT for entities made here, and the result is nullable, so
		// callers must check it before adding it to the world.
		return type.create(level, EntitySpawnReason.EVENT);
	}

	// Items only drop on the server; on the client nothing is spawned.
	public static @Nullable ItemEntity spawnAtLocation(Entity entity, ItemStack stack)
	{
		return entity.level() instanceof ServerLevel server ? entity.spawnAtLocation(server, stack) : null;
	}

	// SUCCESS on the client side, SUCCESS_SERVER on the server side.
	public static InteractionResult success(boolean clientSide)
	{
		return clientSide ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
	}

	// Damage is only dealt on the server; on the client this returns false.
	public static boolean hurt(Entity entity, DamageSource source, float amount)
	{
		return entity.level() instanceof ServerLevel server && entity.hurtServer(server, source, amount);
	}

	/** Creates a block entity from its position and state; adapted to Fabric's builder factory in {@link #blockEntityType}. */
	@FunctionalInterface
	public interface BlockEntityFactory<T extends BlockEntity>
	{
		T create(BlockPos pos, BlockState state);
	}

	public static <T extends BlockEntity> BlockEntityType<T> blockEntityType(BlockEntityFactory<T> factory, Block... blocks)
	{
		// The method reference adapts this interface to the builder's own factory type, so callers
		// never touch the Fabric builder directly.
		return FabricBlockEntityTypeBuilder.create(factory::create, blocks).build();
	}

	// Damage types are looked up in the level's registry.
	public static Holder<DamageType> damageType(Level level, ResourceKey<DamageType> key)
	{
		// Two lookups in a row: first the damage-type registry from the level's registry access,
		// then the entry by key. Either step throws when its target is absent instead of returning
		// null.
		return level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key);
	}

	public static boolean isGamemaster(Player player)
	{
		// The Player and CommandSourceStack overloads test the same gamemaster permission, so item
		// logic and commands share one threshold.
		return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	public static boolean isGamemaster(CommandSourceStack source)
	{
		return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	// overlay: action bar; otherwise chat.
	public static void message(Player player, Component message, boolean overlay)
	{
		if (overlay)
			player.sendOverlayMessage(message);
		else
			player.sendSystemMessage(message);
	}

	/**
	 * Gives the chunk holding the block. For example, block x=17, z=-1 lies in chunk x=1, z=-1,
	 * because chunks are 16 blocks wide.
	 */
	public static ChunkPos chunkPos(BlockPos pos)
	{
		return ChunkPos.containing(pos);
	}

	public static ItemParticleOption itemParticle(Item item)
	{
		return new ItemParticleOption(ParticleTypes.ITEM, item);
	}

	public static void sendVehicleMove(ServerPlayer player, Entity vehicle)
	{
		// Sends the vehicle's current position to this one player over that player's own
		// connection.
		player.connection.send(ClientboundMoveVehiclePacket.fromEntity(vehicle));
	}

	public static java.util.stream.Stream<Holder<Item>> ingredientItems(Ingredient ingredient)
	{
		// The stream yields holders rather than items, so callers unwrap each one with value() to
		// reach the Item.
		return ingredient.items();
	}

	public static void moveTo(Entity entity, double x, double y, double z, float yRot, float xRot)
	{
		// snapTo sets position and rotation directly. The three-double overload below builds a
		// Vec3 and passes through the Vec3 overload.
		entity.snapTo(x, y, z, yRot, xRot);
	}

	public static void moveTo(Entity entity, double x, double y, double z)
	{
		moveTo(entity, new Vec3(x, y, z));
	}

	public static void moveTo(Entity entity, Vec3 position)
	{
		entity.snapTo(position);
	}

	public static boolean isLocallyControlled(Entity entity)
	{
		return entity.isLocalInstanceAuthoritative();
	}

	// The inventory's stacks without the equipment slots.
	public static NonNullList<ItemStack> mainItems(Inventory inventory)
	{
		return inventory.getNonEquipmentItems();
	}

	/**
	 * Effect holders are exposed as methods so each effect reference is spelled in one place.
	 */
	public static Holder<MobEffect> nausea()
	{
		return MobEffects.NAUSEA;
	}

	public static Holder<MobEffect> miningFatigue()
	{
		return MobEffects.MINING_FATIGUE;
	}

	public static Holder<MobEffect> slowness()
	{
		return MobEffects.SLOWNESS;
	}

	public static Vec3 normal(Direction direction)
	{
		// Turns the direction's integer unit vector into a Vec3; for example, UP gives (0, 1, 0).
		return Vec3.atLowerCornerOf(direction.getUnitVec3i());
	}

	public static int minY(LevelHeightAccessor level)
	{
		// Lowest Y, inclusive. It pairs with the exclusive bound from maxBuildHeight, so a loop
		// over [minY, maxBuildHeight) visits every buildable layer.
		return level.getMinY();
	}

	// Exclusive upper bound: one above the highest buildable Y.
	public static int maxBuildHeight(LevelHeightAccessor level)
	{
		return level.getMaxY() + 1;
	}

	// Packs the 0..1 colour channels into an RGB int.
	public static DustParticleOptions dust(float r, float g, float b, float scale)
	{
		int rgb = ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
		// For r=1, g=0.5, b=0 the channels truncate to 255, 127 and 0, which gives 0xFF7F00. Each
		// channel must stay within 0..1 to fit its own byte.
		return new DustParticleOptions(rgb, scale);
	}

	public static boolean forceRide(Entity passenger, Entity vehicle)
	{
		// Passes true for both startRiding flags. The boolean result reports whether the passenger
		// actually mounted.
		return passenger.startRiding(vehicle, true, true);
	}

	// Opaque white flash.
	public static ParticleOptions flash()
	{
		return ColorParticleOption.create(ParticleTypes.FLASH, -1);
	}

	public static Block chain()
	{
		return Blocks.IRON_CHAIN;
	}

	public static net.minecraft.util.random.WeightedList<net.minecraft.core.particles.ExplosionParticleInfo> explosionBlockParticles()
	{
		// A new list is built on every call, holding one POOF entry and one SMOKE entry with their
		// own size values.
		return net.minecraft.util.random.WeightedList.<net.minecraft.core.particles.ExplosionParticleInfo>builder()
			.add(new net.minecraft.core.particles.ExplosionParticleInfo(ParticleTypes.POOF, 0.5F, 1.0F))
			.add(new net.minecraft.core.particles.ExplosionParticleInfo(ParticleTypes.SMOKE, 1.0F, 1.0F))
			.build();
	}

	public static void consume(ItemStack stack, int amount, @Nullable Player player)
	{
		// Shrinks the stack by amount. Passing a player lets consume apply its player-specific
		// rule, and null always shrinks.
		stack.consume(amount, player);
	}

	public static void ignite(Entity entity, float seconds)
	{
		entity.igniteForSeconds(seconds);
	}

	public static void damageTool(ItemStack stack, int amount, net.minecraft.world.entity.LivingEntity user, net.minecraft.world.entity.EquipmentSlot slot)
	{
		// Durability loss is charged to the stack in the given slot of user, and the stack breaks
		// when its durability runs out.
		stack.hurtAndBreak(amount, user, slot);
	}

	public static float msPerTick(net.minecraft.server.MinecraftServer server)
	{
		// A smoothed milliseconds-per-tick figure, averaged over recent ticks rather than taken
		// from the last tick alone.
		return server.getCurrentSmoothedTickTime();
	}

	// Encodes the text component to NBT with the level's registry context.
	public static net.minecraft.nbt.Tag componentTag(net.minecraft.network.chat.Component text, Level level)
	{
		return ComponentSerialization.CODEC
			.encodeStart(level.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), text)
			.getOrThrow();
	}

	// Loads the entity from NBT; problems while reading are discarded.
	public static void loadEntity(Entity entity, net.minecraft.nbt.CompoundTag tag, Level level)
	{
		entity.load(net.minecraft.world.level.storage.TagValueInput.create(
			net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), tag));
	}

	public static ClipContext clip(Level level, Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid)
	{
		// An empty collision context means block shapes are not adjusted for any particular entity
		// during the ray cast.
		return new ClipContext(from, to, block, fluid, CollisionContext.empty());
	}

	public static Block shortGrass()
	{
		return Blocks.SHORT_GRASS;
	}

	public static boolean solidRender(net.minecraft.world.level.block.state.BlockState state,
		net.minecraft.world.level.BlockGetter level, BlockPos pos)
	{
		return state.isSolidRender();
	}

	public static void markUnsaved(ChunkAccess chunk)
	{
		// Flags the chunk so it is written on the next save even if no block changed through the
		// usual paths.
		chunk.markUnsaved();
	}

	public static int minSection(LevelHeightAccessor level)
	{
		// Counts in 16-block sections rather than blocks; for example, a minimum Y of -64 gives
		// section -4.
		return level.getMinSectionY();
	}

	// Cooldowns are keyed by a stack of the item.
	public static void cooldown(Player player, Item item, int ticks)
	{
		player.getCooldowns().addCooldown(new ItemStack(item), ticks);
	}

	public static boolean onCooldown(Player player, Item item)
	{
		// Builds a fresh one-item stack, the same key shape that cooldown adds, so both methods
		// address the same entry.
		return player.getCooldowns().isOnCooldown(new ItemStack(item));
	}

	public static Identifier soundId(SoundEvent sound)
	{
		return sound.location();
	}

	public static <T> Registry<T> registry(Level level, ResourceKey<? extends Registry<? extends T>> key)
	{
		// Like damageType, this throws when the level's registry access lacks the requested
		// registry.
		return level.registryAccess().lookupOrThrow(key);
	}

	// Throws if the registry or the entry is missing.
	public static <T> T registryValue(Level level, ResourceKey<? extends Registry<T>> registry, ResourceKey<T> key)
	{
		return level.registryAccess().lookupOrThrow(registry).getOrThrow(key).value();
	}
}
