// Stand-in of Minecraft: the client side of the connection (what the game's packet handling does to the client level).
package net.fabricmc.loader.impl.game;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the client's level and player in step with the server, as the game's connection does:
 * entities the server has are added on the client (with their synched data), moved, given their
 * new synched values and removed when the server drops them; changed blocks and block-entity
 * update packets reach the client level; the player's inventory slots follow the server's; the
 * packets the server sends a player are applied.
 */
public final class ClientMirror {

    private final ServerLevel serverLevel;
    private ServerPlayer serverPlayer;
    private final ClientPacketListener listener = new ClientPacketListener();
    private final Map<Integer, Tracked> tracked = new LinkedHashMap<>();
    private final ArrayDeque<Packet<?>> blockEntityPackets = new ArrayDeque<>();
    private ClientLevel level;
    private ClientWorld world;
    private LocalPlayer player;

    /** One server entity and its client copy, with what the client was last told. */
    private static final class Tracked {
        final Entity server;
        final Entity client;
        Vec3 pos;
        float yRot;
        float xRot;
        float yHeadRot;

        Tracked(Entity server, Entity client) {
            this.server = server;
            this.client = client;
            remember();
        }

        void remember() {
            pos = server.position();
            yRot = server.getYRot();
            xRot = server.getXRot();
            yHeadRot = server.getYHeadRot();
        }
    }

    ClientMirror(ServerLevel serverLevel, ServerPlayer serverPlayer) {
        this.serverLevel = serverLevel;
        this.serverPlayer = serverPlayer;
    }

    /** Makes the client ({@code Minecraft.getInstance()}), with the game folder as its folder. */
    static void createClient() {
        if (Minecraft.getInstance() == null) {
            new Minecraft(FabricLoader.getInstance().getGameDir().toFile());
        }
    }

    public LocalPlayer player() {
        return player;
    }

    ClientPacketListener packetListener() {
        return listener;
    }

    /** The client gets its level and its own player (the server player's id and place). */
    void join() {
        listener.setCommandSink(command -> {
            StandInGame game = StandInGame.get();
            if (game != null) {
                game.command(command);
            }
        });
        level = new ClientLevel();
        world = new ClientWorld(serverLevel, level);
        newLocalPlayer();
        world.sendChunksAround(serverPlayer);
        sync();
    }

    /** The login / respawn packet: a local player for the server player, in the client level. */
    private void newLocalPlayer() {
        player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getPlainTextName(), listener);
        player.setId(serverPlayer.getId());
        player.setGameMode(serverPlayer.gameMode());
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                serverPlayer.getYRot(), serverPlayer.getXRot());
        Minecraft.getInstance().setLevel(level, player);
        level.addFreshEntity(player);
    }

    /** The respawn packet: the old local player goes, a new one comes for the new server player. */
    void respawned(ServerPlayer fresh) {
        LocalPlayer old = player;
        tracked.remove(old.getId());
        old.remove(Entity.RemovalReason.DISCARDED);
        level.removeEntityFromLevel(old);
        serverPlayer = fresh;
        newLocalPlayer();
    }

    /** The client leaves its level. */
    void leave() {
        tracked.clear();
        Minecraft.getInstance().setLevel(null, null);
    }

    /** What the server's entity tracker and chunk holders send each tick. */
    void sync() {
        world.sendChunksAround(serverPlayer);
        world.sendBlockChanges(blockEntityPackets::add);
        while (!blockEntityPackets.isEmpty()) {
            apply(blockEntityPackets.poll());
        }
        syncEntities();
        syncInventory();
    }

    /** The set-slot packets: each inventory slot that differs on the server is sent to the client's player. */
    private void syncInventory() {
        Inventory from = serverPlayer.getInventory();
        Inventory to = player.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            ItemStack stack = from.getItem(slot);
            ItemStack held = to.getItem(slot);
            if (!ItemStack.isSameItemSameComponents(stack, held) || stack.getCount() != held.getCount()) {
                to.setItem(slot, stack.copy());
            }
        }
    }

    private void syncEntities() {
        Set<Integer> seen = new HashSet<>();
        List<Entity> all = new ArrayList<>();
        for (Entity e : serverLevel.getAllEntities()) {
            all.add(e);
        }
        for (Entity e : all) {
            if (e.isRemoved()) {
                continue;
            }
            seen.add(e.getId());
            Tracked t = tracked.get(e.getId());
            if (t != null && t.server != e) {
                // The id now names another entity: the old copy goes first.
                tracked.remove(e.getId());
                if (t.client != player) {
                    t.client.remove(Entity.RemovalReason.DISCARDED);
                    level.removeEntityFromLevel(t.client);
                }
                t = null;
            }
            if (t == null) {
                addEntity(e);
            } else {
                update(t);
            }
        }
        // Riding is set after every entity exists on the client.
        for (Tracked t : tracked.values()) {
            Entity vehicle = t.server.getVehicle();
            Entity clientVehicle = vehicle == null ? null : clientEntity(vehicle.getId());
            if (t.client.getVehicle() != clientVehicle) {
                if (clientVehicle == null) {
                    t.client.stopRiding();
                } else {
                    t.client.startRiding(clientVehicle, true, false);
                }
            }
        }
        // What the client's entity tick does with positions received: one step toward them.
        for (Tracked t : tracked.values()) {
            if (t.client != player) {
                t.client.getInterpolation().interpolate();
            }
        }
        for (Integer id : new ArrayList<>(tracked.keySet())) {
            if (!seen.contains(id)) {
                Tracked t = tracked.remove(id);
                if (t.client != player) {
                    t.client.remove(Entity.RemovalReason.DISCARDED);
                    level.removeEntityFromLevel(t.client);
                }
            }
        }
    }

    /** The add-entity packet: a client copy of the same type, id, place and synched data. */
    private void addEntity(Entity e) {
        Entity copy;
        if (e == serverPlayer) {
            copy = player;
        } else {
            copy = e.getType().create(level, EntitySpawnReason.LOAD);
            if (copy == null) {
                return;
            }
            copy.setId(e.getId());
            copy.setUUID(e.getUUID());
            copy.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            copy.setYHeadRot(e.getYHeadRot());
            copy.setDeltaMovement(e.getDeltaMovement());
        }
        List<SynchedEntityData.DataValue<?>> values = e.getEntityData().getNonDefaultValues();
        e.getEntityData().packDirty();
        if (values != null) {
            copy.getEntityData().assignValues(values);
        }
        if (copy != player) {
            level.addFreshEntity(copy);
        }
        tracked.put(e.getId(), new Tracked(e, copy));
    }

    /** Move, rotate-head and set-entity-data packets, as the tracker sends them. */
    private void update(Tracked t) {
        Entity e = t.server;
        Entity c = t.client;
        if (!e.position().equals(t.pos) || e.getYRot() != t.yRot || e.getXRot() != t.xRot) {
            if (c == player && e.getYRot() == t.yRot && e.getXRot() == t.xRot) {
                // The player moved on the server (thrown, falling): the client keeps the way it turned its player.
                c.snapTo(e.getX(), e.getY(), e.getZ(), c.getYRot(), c.getXRot());
            } else if (c == player || c.isPassenger()) {
                c.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
            } else if (c.isLocalInstanceAuthoritative()) {
                // A vehicle this client drives moves itself: the server's moves of it are not applied.
            } else {
                c.getInterpolation().interpolateTo(e.position(), e.getYRot(), e.getXRot());
            }
        }
        if (e.getYHeadRot() != t.yHeadRot) {
            c.setYHeadRot(e.getYHeadRot());
        }
        if (e.syncVelocity || c == player) {
            c.setDeltaMovement(e.getDeltaMovement());
        }
        List<SynchedEntityData.DataValue<?>> values = e.getEntityData().packDirty();
        if (values != null) {
            c.getEntityData().assignValues(values);
        }
        if (c == player) {
            player.setGameMode(serverPlayer.gameMode());
        }
        t.remember();
    }

    private Entity clientEntity(int id) {
        Tracked t = tracked.get(id);
        return t == null ? null : t.client;
    }

    /**
     * The move-vehicle packet: the vehicle this client's player drives (and simulates) is placed on
     * the server where the client has it.
     */
    void sendVehicleMove() {
        if (player == null) {
            return;
        }
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || !vehicle.isLocalInstanceAuthoritative()) {
            return;
        }
        for (Tracked t : tracked.values()) {
            if (t.client == vehicle && t.server.getControllingPassenger() == serverPlayer) {
                t.server.snapTo(vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(), vehicle.getXRot());
                t.server.setDeltaMovement(vehicle.getDeltaMovement());
                t.server.setOnGround(vehicle.onGround());
                return;
            }
        }
    }

    /** A packet the server sent this player. */
    void apply(Packet<?> packet) {
        if (packet instanceof ClientboundSetEntityMotionPacket motion) {
            Entity e = clientEntity(motion.getId());
            if (e != null) {
                e.setDeltaMovement(motion.getMovement());
            }
        } else if (packet instanceof ClientboundMoveVehiclePacket move) {
            Entity vehicle = player.getRootVehicle();
            if (vehicle != player) {
                vehicle.snapTo(move.position().x, move.position().y, move.position().z, move.yRot(), move.xRot());
            }
        } else if (packet instanceof ClientboundEntityEventPacket event) {
            Entity e = clientEntity(event.getEntityId());
            if (e != null) {
                e.handleEntityEvent(event.getEventId());
            }
        } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            world.blockEntityData(data);
        }
    }

    /**
     * The client's own tick (its entities, screens, particles and sounds), then one frame at the
     * end of the tick (world pass, fog, HUD: nothing is drawn, but the render hooks run).
     */
    void tickClient() {
        Minecraft mc = Minecraft.getInstance();
        mc.tick();
        mc.runFrame(1.0F);
    }

    /** For tests: the client copy of the server entity with this id, or null. */
    public Entity clientCopy(int serverId) {
        return clientEntity(serverId);
    }
}
