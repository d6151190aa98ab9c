/*
 * Sends one sample of each network payload through the codec registered for its id, checks how the
 * codecs map odd values on the wire, and drives a console action through the server's handling.
 * samples() builds the payloads keyed by type id. encode looks up the codec in the given registry
 * and writes into a fresh buffer, and decode reads it back and fails if any bytes remain. Each
 * test first calls TestGame.game() or TestGame.level() before it reads a registry or the level.
 * The console test places a block at POS, then removes it and puts the player back in a finally
 * block.
 */
package com.alletia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.RecordComponent;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alletia.Compat;
import com.alletia.TestGame;
import com.alletia.block.entity.LaunchConsoleBlockEntity;
import com.alletia.registry.ModBlocks;
import com.alletia.warhead.CustomDesign;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * Every payload through its codec, and the rules of the wire: odd values, a console's target clamped and
 * dropped from afar (the other payloads are handled in the tests of what sends them, e.g. VehicleRulesTest, LaunchPadTest).
 */
class ModNetworkTest {

    /**
     * Position used by the console, assembly and launcher samples and by the console the last test
     * places; that test stands the player at different z offsets from it.
     */
    private static final BlockPos POS = new BlockPos(1400, 64, 100);

    /** One payload of every type, with values the codec must carry. */
    private static Map<String, CustomPacketPayload> samples() {
        // Kept in insertion order so the round trip runs in list order; keys are type ids, so a
        // second sample of the same type would replace the first.
        Map<String, CustomPacketPayload> m = new LinkedHashMap<>();
        // The values include negatives, NaN, Float.MAX_VALUE, flag unions and an x of 30_000_001;
        // since each must come back unchanged, any clamping has to happen after decoding, as the
        // console test shows.
        for (CustomPacketPayload p : List.of(
                new OpenConsolePayload(POS, -5, 300, 7, true, "fat_man", false, 10000, OpenConsolePayload.NO_ROCKET),
                new BlastFxPayload(1.5, -2.25, 3e6, 48, BlastFxPayload.EMP | BlastFxPayload.ION_STORM, 12),
                new OpenLauncherPayload(new BlockPos(-1, -64, 2)),
                new TsunamiPayload(3, 10.5, -20.5, 62, new short[] {1, -300, 32000}, new byte[] {4, -1, 127}),
                new OpenAssemblyPayload(POS.above()),
                new CorruptFxPayload(1, 2, 3, 2000, 24, 256, 30),
                new CraterProgressPayload(9, 24, 999, 1500, 2000),
                new ConsoleActionPayload(POS, 30_000_001, -70, 5, true, 2),
                new LauncherCommandPayload(POS, LauncherCommandPayload.Action.STOW, 12.5f, Float.NaN, new BlockPos(5, 6, 7)),
                new AssemblyActionPayload(POS, AssemblyActionPayload.Action.BLUEPRINT, CustomDesign.starter().encode()),
                new VehicleStatePayload(0.5f, -1f, 3f, Float.MAX_VALUE, 0xDEADBEEF, 2),
                new VehicleActionPayload(VehicleActionPayload.Action.SALVO),
                new VehicleTargetPayload(new BlockPos(0, 500, 0), true)))
            m.put(p.type().id().toString(), p);
        return m;
    }

    /**
     * The cast goes through the wildcard type so the compiler accepts it, but it is not checked at
     * run time; a codec for a different payload type would only fail inside encode.
     */
    @SuppressWarnings("unchecked")
    private static FriendlyByteBuf encode(PayloadTypeRegistry registry, CustomPacketPayload p) {
        var codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) registry.codec(p.type().id().toString());
        // A growable heap buffer, so payloads of any length fit.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, p);
        // The reader index is still 0, so decode reads from the first written byte.
        return buf;
    }

    private static CustomPacketPayload decode(PayloadTypeRegistry registry, String id, FriendlyByteBuf buf) {
        CustomPacketPayload p = registry.codec(id).decode(buf);
        // Catches a codec that writes a field its decoder never reads.
        assertEquals(0, buf.readableBytes(), id + ": bytes left after decoding");
        return p;
    }

    /** Every registered payload type comes back from its registered codec as it went in. */
    @Test
    void everyPayloadRoundTripsThroughItsCodec() throws Exception {
        TestGame.game();
        Map<String, CustomPacketPayload> samples = samples();
        Set<String> registered = new HashSet<>();
        for (ModNetwork.Clientbound<?> c : ModNetwork.CLIENTBOUND) registered.add(c.type().id().toString());
        for (ModNetwork.Serverbound<?> s : ModNetwork.SERVERBOUND) registered.add(s.type().id().toString());
        // Set equality means every registered type has a sample and every sample is registered.
        assertEquals(registered, samples.keySet());

        for (Map.Entry<String, CustomPacketPayload> e : samples.entrySet()) {
            // Ids not in the clientbound registry are taken as serverbound; an id in both would
            // only be tested as clientbound.
            PayloadTypeRegistry registry = PayloadTypeRegistry.clientboundPlay().contains(e.getKey())
                    ? PayloadTypeRegistry.clientboundPlay() : PayloadTypeRegistry.serverboundPlay();
            CustomPacketPayload back = decode(registry, e.getKey(), encode(registry, e.getValue()));
            assertEquals(e.getValue().getClass(), back.getClass());
            // deepEquals compares the short[] and byte[] fields by content, and boxed floats by
            // Float.equals, so the NaN sample counts as equal to itself.
            for (RecordComponent rc : back.getClass().getRecordComponents())
                assertTrue(Objects.deepEquals(rc.getAccessor().invoke(e.getValue()), rc.getAccessor().invoke(back)),
                        e.getKey() + "." + rc.getName());
        }
    }

    /** What the codecs do with odd values on the wire. */
    @Test
    void theCodecsMapWireValues() {
        TestGame.game();
        PayloadTypeRegistry server = PayloadTypeRegistry.serverboundPlay();
        PayloadTypeRegistry client = PayloadTypeRegistry.clientboundPlay();
        // No rocket (-1) travels as 0.
        FriendlyByteBuf buf = encode(server, new ConsoleActionPayload(POS, 1, 2, 3, true, -1));
        // getByte reads the last written byte without moving the reader index, so decode below
        // still sees the whole buffer; the rocket is the last field written.
        assertEquals(0, buf.getByte(buf.writerIndex() - 1));
        assertEquals(-1, ((ConsoleActionPayload) decode(server, "alletia:console_action", buf)).rocket());
        // An action ordinal out of range wraps round.
        buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeBlockPos(POS);
        buf.writeVarInt(7);
        buf.writeFloat(0);
        buf.writeFloat(0);
        buf.writeBlockPos(POS);
        assertEquals(LauncherCommandPayload.Action.TARGET,
                ((LauncherCommandPayload) decode(server, "alletia:launcher_command", buf)).action());
        buf = new FriendlyByteBuf(Unpooled.buffer());
        // The vehicle action is a single byte; -1 decodes to SALVO.
        buf.writeByte(-1);
        assertEquals(VehicleActionPayload.Action.SALVO,
                ((VehicleActionPayload) decode(server, "alletia:vehicle_action", buf)).action());
        // An empty tsunami is a spent wave.
        assertTrue(((TsunamiPayload) decode(client, "alletia:tsunami",
                encode(client, new TsunamiPayload(1, 0, 0, 62, new short[0], new byte[0])))).spent());
        // A missile id longer than the wire allows is refused.
        assertThrows(RuntimeException.class, () -> encode(client,
                new OpenConsolePayload(POS, 0, 0, 0, false, "x".repeat(65), false, 1, -1)));
    }

    /**
     * The client's console_action sets the console's target on the server, clamped to the world; from 10 blocks
     * away it is dropped.
     */
    @Test
    void theConsoleActionIsClampedAndNeedsTheConsoleNearBy() {
        ServerLevel level = TestGame.level();
        // Placing the block creates the block entity fetched below.
        level.setBlockAndUpdate(POS, ModBlocks.LAUNCH_CONSOLE.get().defaultBlockState());
        // The finally block restores the block and the player even when an assertion fails, so
        // later tests find the world as before.
        try {
            LaunchConsoleBlockEntity console = (LaunchConsoleBlockEntity) level.getBlockEntity(POS);
            TestGame.standAt(1400.5, 64, 103.5);
            // x 1500 is in range and kept; y 500 clamps to the top build height minus one, and z
            // -40_000_000 clamps to -30_000_000.
            TestGame.sendFromClient(new ConsoleActionPayload(POS, 1500, 500, -40_000_000, false, -1));
            assertEquals(new BlockPos(1500, Compat.maxBuildHeight(level) - 1, -30_000_000), console.target());

            TestGame.standAt(1400.5, 64, 111.5);
            TestGame.sendFromClient(new ConsoleActionPayload(POS, 1600, 70, 100, false, -1));
            // x still 1500, left from the first request, shows the second request was dropped.
            assertEquals(1500, console.target().getX(), "a request from 10 blocks away was taken");
        } finally {
            level.removeBlock(POS, false);
            TestGame.putThePlayerBack();
        }
    }
}
