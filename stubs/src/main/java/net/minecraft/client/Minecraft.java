// Stand-in of Minecraft's client: the headless client (its level and player, GUI, options, ticks and frames).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Headless client. How the start drives it:
 * <ul>
 * <li>{@code new Minecraft(gameDir)} once (it becomes {@link #getInstance()}), before the client entrypoints run;</li>
 * <li>{@link #setLevel(ClientLevel, LocalPlayer)} when the player joins (null, null when it leaves); the player's
 * {@link net.minecraft.client.multiplayer.ClientPacketListener#setCommandSink} decides where typed commands go;</li>
 * <li>each client tick: {@link #tick()} (it fires the Fabric start/end client tick events), then
 * {@link #runFrame(float)} for at least one frame (0 = on the tick): the world pass (fog, entity and block-entity
 * renderers, the particles' submit), the HUD (mod HUD elements) and the open screen;</li>
 * <li>headless input: {@code gui.screen()}'s keyPressed/charTyped/mouseClicked/..., {@link #setMousePosition},
 * {@code mouseHandler.onButton}, {@code InputConstants.setKeyDown}, {@code player.input.setMoveVector},
 * {@code getWindow().setSize}, {@code options.setCameraType};</li>
 * <li>{@link #stop()} (the mod's dev driver "quit") clears {@link #isRunning()}: the start then ends the game.</li>
 * </ul>
 * What frames produce is kept on {@link #gameRenderer} (fog, world submissions, GUI draw calls) and
 * {@link #getSoundManager()} (sounds played).
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    private Entity cameraEntity;
    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private boolean pause;
    private volatile boolean running = true;
    private double mouseX;
    private double mouseY;
    private int attacksStarted;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        this.options = new Options();
        this.window = new Window(854, 480);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        resizeGui();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /** Sets (or with null, drops) the client level and player; particles of the old level go with it. */
    public void setLevel(@Nullable ClientLevel level, @Nullable LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
        particleEngine.setLevel(level);
        // In a world with no screen open the game holds the pointer.
        if (player != null && gui.screen() == null) mouseHandler.grabMouse();
    }

    /** The entity the camera follows: the player unless another was set. */
    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
        gameRenderer.mainCamera().setup(getCameraEntity(), deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    public boolean isPaused() {
        return pause;
    }

    /** Headless frames cost nothing, so the game runs at its frame-rate limit. */
    public int getFps() {
        return options.framerateLimit().get();
    }

    /** Asks the game to end: the start ends it after this tick. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Recomputes the GUI scale from the options and the window, then lays the open screen out again. */
    public void resizeGui() {
        window.setGuiScale(window.calculateScale(options.guiScale().get()));
        Screen screen = gui.screen();
        if (screen != null) screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public int mouseX() {
        return (int) mouseX;
    }

    public int mouseY() {
        return (int) mouseY;
    }

    /**
     * One client tick (20 a second): the Fabric start-of-tick listeners, the open screen (with none, the attack key's
     * clicks), then (unless paused) the level's entities, block entities and particles, the sounds, and the
     * end-of-tick listeners.
     */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        particleEngine.reload();
        options.refreshKeyMappings();
        Screen screen = gui.screen();
        pause = screen != null && screen.isPauseScreen();
        if (screen != null) screen.tick();
        if (screen == null && player != null) handleKeybinds();
        if (!pause && level != null) {
            level.tickEntities();
            level.tickBlockEntities();
            particleEngine.tick();
        }
        soundManager.tick(pause);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The attack key's queued clicks each start an attack. */
    private void handleKeybinds() {
        while (options.keyAttack.consumeClick()) startAttack();
    }

    /** Headless: an attack only counts (there is no crosshair target to hit). */
    private boolean startAttack() {
        attacksStarted++;
        return false;
    }

    /** How many attacks the attack key started (headless record). */
    public int attacksStarted() {
        return attacksStarted;
    }

    /** One frame at this fraction of the way to the next tick: world pass, fog, HUD and screen (nothing is drawn). */
    public void runFrame(float partialTick) {
        deltaTracker.setPartialTick(partialTick);
        mouseHandler.handleAccumulatedMovement();
        gameRenderer.render(deltaTracker, true);
    }
}
