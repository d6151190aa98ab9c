package com.alletia.block.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.crafting.AssemblyCost;
import com.alletia.network.OpenAssemblyPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The warhead assembly bench.
 *
 * <p>A player picks a warhead design from the GUI, and the bench builds it over
 * time: each stage plays servo, weld and clank sounds (the matching
 * {@code assembly_*} SFX), and the warhead item is collected from the bench when
 * the progress reaches 100%.
 *
 * <p>The warhead's {@link AssemblyCost#of bill of materials} is <b>consumed</b>
 * from the player up front; if anything is missing the build is refused.
 *
 * <p>The states the block model animates:
 * <ul>
 *   <li>{@link State#IDLE} — nothing is being built;</li>
 *   <li>{@link State#WORKING} — the warhead is under construction;</li>
 *   <li>{@link State#DONE} — the finished warhead waits to be collected.</li>
 * </ul>
 * Everything is saved (in-progress builds survive a save/quit) and synced to
 * tracking clients for the animation. {@link #adminStart} skips the cost and
 * starts a build at any completion fraction.
 */
public class AssemblyTableBlockEntity extends BlockEntity {

    /* Stage boundaries of the build, 0..1 progress. */
    public static final float CORE = 0.30f;
    public static final float FINS = 0.55f;
    public static final float FUSE = 0.80f;

    /**
     * Constants are saved and synced by name(), and read() maps an unknown name to IDLE, so
     * renaming one resets benches that were saved in that state.
     */
    public enum State {
        /** Nothing being built. */
        IDLE,
        /** A warhead is under construction — the animation plays. */
        WORKING,
        /** A finished warhead waits in the bench, collectible. */
        DONE,
        /** The last request was refused (bill of materials short) — brief alarm. */
        MISSING
    }

    private State state = State.IDLE;
    /** Registry id of the warhead under construction ("" when IDLE). */
    private String job = "";
    /**
     * Build ticks done so far; the build is complete once it reaches total.
     */
    private int progress;
    /**
     * Starts at 1 and read() clamps it to at least 1, so progress / total never divides by zero.
     */
    private int total = 1;
    /** Remaining ticks of the transient {@link State#MISSING} alarm. */
    private int stateTicks;

    public AssemblyTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ASSEMBLY_TABLE.get(), pos, state);
    }

    public State state() {
        return state;
    }

    /** The warhead being built / waiting to be collected, or {@code null}. */
    @Nullable
    public Warhead job() {
        // This can still be null for a non-empty id that Warheads.byId does not resolve.
        return job.isEmpty() ? null : Warheads.byId(job);
    }

    /** Build progress 0..1 (updates smoothly on the client between syncs). */
    public float progress(float partialTick) {
        if (state == State.DONE) return 1f;
        if (state != State.WORKING) return 0f;
        // Example: progress 70, partialTick 0.5, total 140 gives 0.5036; the result never exceeds
        // 1.
        return Math.min(1f, (progress + partialTick) / Math.max(1, total));
    }

    /** The block's horizontal facing, north if the state has none. */
    public Direction facing() {
        BlockState state = getBlockState();
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }

    /**
     * Build time in ticks. Custom designs take 160 plus 14 per power level, plus
     * 40 with a secondary stage; cataclysmic warheads take 520; everything else
     * takes 140 base plus 50 per tier.
     */
    public static int buildTicks(Warhead warhead) {
        CustomDesign design = CustomDesign.parse(warhead.id());
        if (design != null) {
            // Example: power 3 with a secondary gives 160 + 42 + 40 = 242 ticks. The cataclysmic
            // and tier rules apply only to ids that are not custom designs.
            return 160 + design.power() * 14 + (design.secondary() != null ? 40 : 0);
        }
        // Example: a tier 2 warhead takes 140 + 100 = 240 ticks.
        return warhead.isCataclysmic() ? 520 : 140 + warhead.tier() * 50;
    }

    /* ---------------------------------------------------------------------
     * Crafting (server)
     * --------------------------------------------------------------------- */

    /** Opens the warhead-picker for a player at this bench. */
    public void open(ServerPlayer player) {
        sync();    // make sure the client GUI sees the current job state
        Platform.sendToPlayer(player, new OpenAssemblyPayload(worldPosition));
    }

    /**
     * A player asked to build {@code warheadId} at this bench: validates it,
     * consumes the warhead's {@link AssemblyCost bill of materials} from them and
     * starts the build. If any component is missing, the build is refused and
     * the missing items are listed. Server only.
     */
    public void start(Player player, String warheadId) {
        // Only WORKING and DONE block a request, so a player can retry during the MISSING alarm. A
        // null level also gets the busy message.
        if (level == null || state == State.WORKING || state == State.DONE) {
            say(player, Component.translatable(state == State.DONE
                    ? "message.alletia.assembly_collect_first"
                    : "message.alletia.assembly_busy"), ChatFormatting.YELLOW);
            return;
        }
        Warhead warhead = Warheads.byId(warheadId);
        // Unknown ids and HEAVY_LAUNCH are dropped without any message.
        if (warhead == null || warhead == Warheads.HEAVY_LAUNCH) return;

        List<AssemblyCost.Line> bill = AssemblyCost.of(warhead);
        // The shortfall is checked before anything is taken, so a refused request consumes
        // nothing.
        List<AssemblyCost.Line> missing = AssemblyCost.missing(player, bill);
        if (!missing.isEmpty()) {
            state = State.MISSING;
            // 80 ticks, about four seconds, which serverTick counts down before returning to IDLE.
            stateTicks = 80;
            play(ModSounds.ASSEMBLY_ERROR.get(), 0.9f, 1.0f);
            MutableComponent list = Component.empty();
            for (int i = 0; i < missing.size(); i++) {
                AssemblyCost.Line line = missing.get(i);
                if (i > 0) list.append(", ");
                list.append(line.count() + "x ").append(new ItemStack(line.item()).getHoverName());
            }
            say(player, Component.translatable(
                    "message.alletia.assembly_missing", list), ChatFormatting.RED);
            sync();
            return;
        }
        // Materials are taken once per build and never refunded, including when the bench is
        // broken mid-build.
        AssemblyCost.take(player, bill);

        this.job = warhead.id();
        this.progress = 0;
        this.total = buildTicks(warhead);
        this.state = State.WORKING;
        play(ModSounds.ASSEMBLY_CLANK.get(), 0.8f, 0.8f); // set the casing on the deck
        sync();
    }

    /**
     * Starts a build at an arbitrary completion {@code fraction}, bypassing the
     * bill of materials — used to stage the block model's poses.
     */
    public boolean adminStart(String warheadId, float fraction) {
        Warhead warhead = Warheads.byId(warheadId);
        if (warhead == null || warhead == Warheads.HEAVY_LAUNCH) return false;
        this.job = warhead.id();
        this.total = buildTicks(warhead);
        // Example: total 240 and fraction 0.5 give progress 120. Any fraction of 1 or more is
        // capped at 240 and lands in DONE. Any current build is overwritten.
        this.progress = Math.min(total, (int) (total * fraction));
        this.state = progress >= total ? State.DONE : State.WORKING;
        sync();
        return true;
    }

    /**
     * The player picks up a finished warhead out of the output: hand the item
     * over (dropping it if the inventory is full) and reset to idle. Server only.
     */
    public boolean collect(Player player) {
        if (state != State.DONE || job.isEmpty()) return false;
        Warhead warhead = job();
        // The bench resets before the item is handed over. If the id no longer resolves, it still
        // returns true but gives nothing.
        state = State.IDLE;
        job = "";
        progress = 0;
        if (warhead != null && level != null && !level.isClientSide()) {
            ItemStack stack = ModArsenal.stack(warhead);
            // When the inventory cannot take the stack, it drops at the player instead of being
            // lost.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
            play(ModSounds.ASSEMBLY_CLANK.get(), 0.6f, 1.3f); // lift the finished warhead
        }
        sync();
        return true;
    }

    /**
     * When the bench is removed, a finished warhead drops as an item; an
     * unfinished build refunds nothing. Called on block break (server).
     */
    public void dropContents() {
        // Only a DONE bench yields an item, so a WORKING build is lost with its materials.
        if (level == null || level.isClientSide() || state != State.DONE) return;
        Warhead warhead = job();
        if (warhead != null) {
            Containers.dropItemStack(level,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5,
                    ModArsenal.stack(warhead));
        }
        state = State.IDLE;
        job = "";
    }

    /* ---------------------------------------------------------------------
     * Ticking — server builds, client animates
     * --------------------------------------------------------------------- */

    /** Server tick: advances the build (plus the MISSING-alarm timeout). */
    public void serverTick() {
        // During the alarm no build runs, and the bench returns to IDLE after the countdown.
        if (state == State.MISSING) {
            if (--stateTicks <= 0) {
                state = State.IDLE;
                sync();
            }
            return;
        }
        if (state != State.WORKING) return;

        // The fractions before and after this tick let crossed() fire each stage clank exactly
        // once.
        float before = progress / (float) total;
        progress++;
        float now = progress / (float) total;

        // Cadence: every 24 ticks a servo hum, weld sounds during the weld
        // strokes, and a clank whenever a stage boundary is crossed.
        if (progress % 24 == 1) {
            play(ModSounds.ASSEMBLY_SERVO.get(), 0.5f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        }
        // The weld windows are 0.12 to 0.30 and 0.55 to 0.80. The client also sparks from 0.88 to
        // 0.95, but the server plays no weld sound there.
        boolean welding = (now >= FINS && now < FUSE) || (now >= 0.12f && now < CORE);
        if (welding && progress % 9 == 0) {
            play(ModSounds.ASSEMBLY_WELD.get(), 0.45f, 0.85f + level.getRandom().nextFloat() * 0.3f);
        }
        // If one tick passes several marks (a very short total), only a single clank plays.
        if (crossed(before, now, CORE) || crossed(before, now, FINS) || crossed(before, now, FUSE)) {
            play(ModSounds.ASSEMBLY_CLANK.get(), 0.7f, 1.0f); // a part lands on the deck
        }

        // Only DONE sends an update to clients. The every-100-tick save marks the entity dirty
        // without syncing, so clients advance progress on their own in between.
        if (progress >= total) {
            state = State.DONE;
            play(ModSounds.ASSEMBLY_DONE.get(), 0.9f, 1.0f);
            sync();
        } else if (progress % 100 == 0) {
            setChanged(); // periodic save so a long build survives a crash
        }
    }

    /** Client tick: spawns welding sparks at the arm on its weld strokes. */
    public void clientTick() {
        // The client stops at total - 1, so only the server's DONE snapshot finishes the build on
        // screen.
        if (state == State.WORKING && progress < total - 1) progress++; // smooth the read-out
        if (state != State.WORKING || level == null) return;
        float now = progress / (float) total;
        boolean welding = (now >= FINS && now < FUSE) || (now >= 0.12f && now < CORE)
                || (now >= 0.88f && now < 0.95f);
        // Sparks appear on about one tick in three, with smoke on a quarter of those.
        if (welding && level.getRandom().nextInt(3) == 0) {
            double[] tip = weldPoint(this, now, level.getRandom().nextBoolean());
            for (int i = 0; i < 3; i++) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        tip[0], tip[1], tip[2],
                        (level.getRandom().nextDouble() - 0.5) * 0.25,
                        level.getRandom().nextDouble() * 0.18,
                        (level.getRandom().nextDouble() - 0.5) * 0.25);
            }
            if (level.getRandom().nextInt(4) == 0) {
                level.addParticle(ParticleTypes.SMOKE,
                        tip[0], tip[1] + 0.05, tip[2], 0.0D, 0.03D, 0.0D);
            }
        }
    }

    /**
     * Where the weld arm's hot tip hovers at {@code progress}, in world space.
     * {@code right} picks the side of the warhead being worked on; from the FINS
     * stage on, the sideways position is progress-keyed and ignores it.
     */
    public static double[] weldPoint(AssemblyTableBlockEntity table, float progress, boolean right) {
        // At or after FUSE the slot is 0.36, from FINS until FUSE it is -0.34, and before FINS it
        // is ±0.18 by side. Depth still follows right in every stage.
        double slot = progress >= FUSE ? 0.36 : progress >= FINS ? -0.34 : (right ? 0.18 : -0.18);
        double depth = right ? 0.1 : -0.1;
        Direction facing = table.facing();
        // Example: facing NORTH gives WEST here, so a slot of 0.36 moves x by -0.36 and the depth
        // moves z by -depth.
        Direction right2 = facing.getCounterClockWise();
        BlockPos pos = table.getBlockPos();
        return new double[] {
                pos.getX() + 0.5 + right2.getStepX() * slot + facing.getStepX() * depth,
                pos.getY() + 1.02,
                pos.getZ() + 0.5 + right2.getStepZ() * slot + facing.getStepZ() * depth
        };
    }

    private static boolean crossed(float before, float now, float mark) {
        return before < mark && now >= mark;
    }

    private void play(SoundEvent sound, float volume, float pitch) {
        // Sounds play only on the server; the null player means everyone nearby hears them, the
        // actor included.
        if (level != null && !level.isClientSide()) {
            level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }

    private static void say(Player player, Component text, ChatFormatting color) {
        Compat.message(player, text.copy().withStyle(color), true);
    }

    /* ---------------------------------------------------------------------
     * Persistence
     * --------------------------------------------------------------------- */

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Old and new state are the same, so only this entity's data is resent through
            // getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    private void write(CompoundTag tag) {
        tag.putString("State", state.name());
        tag.putString("Job", job);
        tag.putInt("Progress", progress);
        tag.putInt("Total", total);
        // The full state goes into both the save and the client update, so clients can animate
        // every state.
        tag.putInt("StateTicks", stateTicks);
    }

    private void read(CompoundTag tag) {
        String name = Nbt.getString(tag, "State");
        State read = State.IDLE;
        for (State s : State.values()) if (s.name().equals(name)) read = s;
        boolean sameBuild = state == State.WORKING && job.equals(Nbt.getString(tag, "Job"));
        this.state = read;
        this.job = Nbt.getString(tag, "Job");
        int synced = Nbt.getInt(tag, "Progress");
        // Server-authoritative: a client's interpolated animation may run ahead
        // between syncs, but a snapshot of the same build must never jerk it backwards.
        this.progress = (level != null && level.isClientSide() && state == State.WORKING && sameBuild)
                ? Math.max(this.progress, synced) : synced;
        // Old or missing data yields 0, which is clamped to 1 here.
        this.total = Math.max(1, Nbt.getInt(tag, "Total"));
        this.stateTicks = Nbt.getInt(tag, "StateTicks");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        write(tag);
        Nbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = Nbt.read(input);
        read(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        write(tag);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        dropContents(); // the block shell may go; the finished warhead drops
        super.preRemoveSideEffects(pos, state);
    }
}
