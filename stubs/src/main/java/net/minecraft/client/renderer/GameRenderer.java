// Stand-in of Minecraft's client: runs each frame headless: camera, fog, the world pass and the GUI (nothing is drawn).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final FogRenderer fogRenderer = new FogRenderer();
    /** What the last frame produced (headless record). */
    private final Vector4f fogColor = new Vector4f();
    @Nullable
    private float fov;
    @Nullable
    private SubmitNodeStorage worldSubmissions;
    @Nullable
    private GuiGraphicsExtractor guiGraphics;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /** One frame: the world (when there is a level and {@code renderLevel}), then the HUD and the open screen. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        if (renderLevel && minecraft.level != null) {
            Entity cameraEntity = minecraft.getCameraEntity();
            mainCamera.setup(cameraEntity, partialTick);
            fov = getFov(mainCamera, partialTick, true);
            int renderDistance = minecraft.options.getEffectiveRenderDistance();
            fogRenderer.computeFogColor(mainCamera, partialTick, minecraft.level, renderDistance, 0.0F, fogColor);
            fogRenderer.setupFog(mainCamera, renderDistance, deltaTracker, 0.0F, minecraft.level);
            worldSubmissions = new SubmitNodeStorage();
            minecraft.levelRenderer.renderLevel(mainCamera, deltaTracker, worldSubmissions);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        if (minecraft.level != null) {
            minecraft.gui.hud.extractRenderState(graphics, deltaTracker);
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.extractRenderState(graphics, minecraft.mouseX(), minecraft.mouseY(), partialTick);
        }
        guiGraphics = graphics;
    }

    /** The field of view of the world pass: the player's setting, or 70 without it. */
    private float getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? minecraft.options.fov().get() : 70.0F;
    }

    /** The field of view the last frame's world pass was projected with. */
    public float fov() {
        return fov;
    }

    /** The fog colour of the last frame. */
    public Vector4f fogColor() {
        return fogColor;
    }

    /** The world geometry the last frame submitted. */
    @Nullable
    public SubmitNodeStorage worldSubmissions() {
        return worldSubmissions;
    }

    /** The GUI draw calls of the last frame. */
    @Nullable
    public GuiGraphicsExtractor guiGraphics() {
        return guiGraphics;
    }
}
