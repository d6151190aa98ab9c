package com.alletia.client.launcher;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.alletia.Compat;
import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.client.EditBoxes;
import com.alletia.entity.MissileEntity;
import com.alletia.launcher.FireSolution;
import com.alletia.launcher.LauncherGeometry;
import com.alletia.network.LauncherCommandPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModSounds;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

/**
 * The operator terminal.  While it is open the world is rendered from the
 * {@link LauncherCamera} rig, and the tactical display (reticle, elevation
 * ladder, compass, markers and telemetry) is painted over it by
 * {@link TerminalHud}.  The controls sit in the bar along the bottom of the
 * screen.
 *
 * <p>The feed can look out of the mount ({@code GIMBAL}), orbit the pad
 * ({@code EXTERIOR}), orbit the target ({@code TARGET}), or chase a missile
 * after launch ({@code MISSILE}).
 */
public class LauncherTerminalScreen extends Screen {

	private static final int PANEL_WIDTH = 178;
	private static final int BAR_HEIGHT = 50;

	/** What the feed is showing. */
	public enum View {
		/** Looking out of the camera crown along the mount's own axis. */
		GIMBAL,
		/** Orbiting the launcher. */
		EXTERIOR,
		/** Looking <em>at</em> the target column. */
		TARGET,
		/** Chasing the airframe after launch. */
		MISSILE
	}

	private final BlockPos launcherPos;

	private View view = View.GIMBAL;
	private View chosenView = View.GIMBAL;
	private float gimbalYaw;
	private float gimbalPitch;
	private float orbitYaw = 35.0F;
	private float orbitPitch = 32.0F;

	private float commandYaw;
	private float commandElevation;
	private boolean aimDirty;
	private int aimCooldown;
	private int armedTicks;
	private long lastLaunchSeen;
	private int seekMissile;
	@Nullable private MissileEntity tracked;
	private int lostTicks;
	@Nullable private Vec3 trackedLast;
	private double trackedSpeed;
	private Vec3 trackedHeading = new Vec3(0, 1, 0);
	private int ticks;
	private boolean closing;
	private boolean dragging;
	private boolean pressed;
	private double pressX;
	private double pressY;
	private Component flash = Component.empty();
	private int flashTicks;
	private int flashColour = 0xFF3BFF8C;

	@Nullable private BlockPos shownTarget;
	private EditBox fieldX;
	private EditBox fieldY;
	private EditBox fieldZ;
	private HudButton launchButton;
	private HudButton abortButton;

	public LauncherTerminalScreen(BlockPos launcherPos) {
		super(Component.translatable("launcher.alletia.title"));
		this.launcherPos = launcherPos;
	}

	/** Opens the terminal for the launcher at {@code pos}. */
	public static void open(BlockPos pos) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != null && minecraft.level.getBlockEntity(pos) instanceof MissileLauncherBlockEntity) {
			minecraft.gui.setScreen(new LauncherTerminalScreen(pos));
		}
	}

	@Nullable
	private MissileLauncherBlockEntity launcher() {
		return minecraft != null && minecraft.level != null
				&& minecraft.level.getBlockEntity(launcherPos) instanceof MissileLauncherBlockEntity launcher
						? launcher : null;
	}

	/**
	 * Sets the GUI scale from the window size (one step per 800x420 pixels,
	 * at least 1) so the feed and chrome scale with the window.
	 */
	private void applyTerminalScale() {
		Window window = minecraft.getWindow();
		// One GUI scale step per whole 800x420 block of window, never below 1: a 1920x1080 window
		// gives min(2, 2) = 2, a 1600x800 window gives min(2, 1) = 1, and anything under 800 wide
		// gives 0, raised to 1.
		int scale = Math.max(1, Math.min(window.getScreenWidth() / 800, window.getScreenHeight() / 420));
		if (window.getGuiScale() != scale) {
			window.setGuiScale(scale);
		}
		// Width and height are re-read after the scale change, so the layout below uses the
		// terminal's own scale.
		this.width = window.getGuiScaledWidth();
		this.height = window.getGuiScaledHeight();
	}

	@Override
	protected void init() {
		MissileLauncherBlockEntity launcher = launcher();
		if (launcher == null) return;
		// Once the screen has been removed, a resize must not rebuild it.
		if (closing) return;
		applyTerminalScale();

		// The fields are null only before the first init. A later init (a resize) keeps the typed
		// text and the local aim, and does not start the camera again.
		boolean first = fieldX == null;
		if (first) {
			commandYaw = launcher.commandYaw();
			commandElevation = launcher.commandElevation();
			lastLaunchSeen = launcher.lastLaunch();
			LauncherCamera.start();
		}

		// With no target set, the fields start at the launcher's own position.
		BlockPos aim = launcher.target() == null ? launcherPos : launcher.target();
		String x = first ? String.valueOf(aim.getX()) : fieldX.getValue();
		String y = first ? String.valueOf(aim.getY()) : fieldY.getValue();
		String z = first ? String.valueOf(aim.getZ()) : fieldZ.getValue();
		shownTarget = launcher.target();

		int row1 = height - BAR_HEIGHT + 6;
		int row2 = height - BAR_HEIGHT + 28;

		// Lower left: coordinate fields and the command buttons.
		fieldX = field(8, row1, 58, x);
		fieldY = field(70, row1, 40, y);
		fieldZ = field(114, row1, 58, z);
		addRenderableWidget(new HudButton(176, row1, 58, 18,
				() -> Component.translatable("launcher.alletia.button.set"), HudButton.Style.NORMAL,
				this::setTargetFromFields));
		addRenderableWidget(new HudButton(8, row2, 84, 18,
				() -> Component.translatable("launcher.alletia.button.auto"), HudButton.Style.WARNING,
				this::autoAim));
		addRenderableWidget(new HudButton(96, row2, 58, 18,
				() -> Component.translatable("launcher.alletia.button.stow"), HudButton.Style.NORMAL,
				() -> command(LauncherCommandPayload.Action.STOW)));
		addRenderableWidget(new HudButton(158, row2, 104, 18,
				() -> Component.translatable("launcher.alletia.button.camera",
						Component.translatable("launcher.alletia.cam." + view.name().toLowerCase(Locale.ROOT))),
				HudButton.Style.NORMAL, this::cycleView));

		// Lower right: the launch sequence -- LAUNCH arms, then confirms.
		int right = width - 8;
		launchButton = addRenderableWidget(new HudButton(right - 110, row1, 110, 40,
				() -> Component.translatable(
						armedTicks > 0 ? "launcher.alletia.button.confirm" : "launcher.alletia.button.launch")
						.withStyle(ChatFormatting.BOLD),
				HudButton.Style.DANGER, this::pressLaunch));
		abortButton = addRenderableWidget(new HudButton(right - 186, row1, 72, 18,
				() -> Component.translatable("launcher.alletia.button.abort"), HudButton.Style.WARNING,
				() -> command(LauncherCommandPayload.Action.ABORT)));
		addRenderableWidget(new HudButton(right - 186, row2, 72, 18,
				() -> Component.translatable("launcher.alletia.button.exit"), HudButton.Style.NORMAL,
				this::onClose));

		updateCamera(true);
	}

	private EditBox field(int x, int y, int w, String value) {
		EditBox box = new EditBox(font, x, y, w, 18, Component.empty());
		// Nine characters allow a minus sign plus the eight digits the filter accepts.
		box.setMaxLength(9);
		box.setValue(value);
		box.setTextColor(0xFF3BFF8C);
		// Only whole numbers (or a lone minus sign while typing) are accepted.
		EditBoxes.filter(box, text -> text.isEmpty() || text.equals("-") || text.matches("-?\\d{1,8}"));
		return addRenderableWidget(box);
	}

	/** Sends a command, with the soft confirmation click the terminal always makes. */
	private void command(LauncherCommandPayload.Action action) {
		Platform.sendToServer(LauncherCommandPayload.of(launcherPos, action));
		beep(1.0F);
	}

	/** Slaves the mount to the solved bearing and elevation. */
	private void autoAim() {
		MissileLauncherBlockEntity launcher = launcher();
		if (launcher == null) return;
		FireSolution solution = launcher.solution();
		if (launcher.target() == null || solution.warhead() == null) {
			say(Component.translatable("launcher.alletia.status.no_target"), 0xFFFF3B30);
			return;
		}
		commandYaw = solution.requiredYaw();
		commandElevation = solution.requiredElevation();
		gimbalYaw = 0;
		command(LauncherCommandPayload.Action.AUTO_AIM);
		say(Component.translatable("launcher.alletia.slaved"), 0xFFFFB21E);
	}

	private void setTargetFromFields() {
		// An empty field or a lone minus sign reads as 0, so it targets coordinate 0.
		BlockPos target = new BlockPos(read(fieldX), read(fieldY), read(fieldZ));
		sendTarget(target);
	}

	/** Writes a target to the server and the fields. */
	private void sendTarget(BlockPos target) {
		Platform.sendToServer(new LauncherCommandPayload(launcherPos, LauncherCommandPayload.Action.TARGET, 0, 0,
				target));
		fieldX.setValue(String.valueOf(target.getX()));
		fieldY.setValue(String.valueOf(target.getY()));
		fieldZ.setValue(String.valueOf(target.getZ()));
		shownTarget = target;
		beep(1.4F);
		say(Component.translatable("launcher.alletia.target_locked",
				target.getX() + " " + target.getY() + " " + target.getZ()), 0xFF3BFF8C);
	}

	/** The two-stroke launch sequence: arm, then confirm. */
	private void pressLaunch() {
		MissileLauncherBlockEntity launcher = launcher();
		if (launcher == null) return;
		FireSolution solution = launcher.solution();
		// The status is checked on both strokes, so the confirm is refused if the solution stops
		// being launchable after arming. The armed window is left running when that happens.
		if (!solution.status().launchable()) {
			say(Component.translatable(solution.status().key()), 0xFFFF3B30);
			beep(0.5F);
			return;
		}
		if (armedTicks <= 0) {
			// The confirm must come within 80 ticks (four seconds at 20 ticks per second). After
			// that, LAUNCH arms again.
			armedTicks = 80;
			beep(0.8F);
			say(Component.translatable("launcher.alletia.armed"), 0xFFFF3B30);
			return;
		}
		armedTicks = 0;
		command(LauncherCommandPayload.Action.LAUNCH);
	}

	/** Cycles GIMBAL -> EXTERIOR -> TARGET -> GIMBAL. MISSILE is forced, not chosen. */
	private void cycleView() {
		chosenView = switch (chosenView) {
			case GIMBAL -> View.EXTERIOR;
			case EXTERIOR -> View.TARGET;
			case TARGET, MISSILE -> View.GIMBAL;
		};
		// Cycling also leaves a forced MISSILE view.
		view = chosenView;
		// Orbit pitch is reset on every cycle, including the one to GIMBAL, where orbit pitch is
		// unused.
		orbitPitch = view == View.TARGET ? 55.0F : 28.0F;
		beep(1.2F);
		updateCamera(true);
	}

	private static int read(EditBox box) {
		try {
			return Integer.parseInt(box.getValue());
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	private void say(Component text, int colour) {
		flash = text;
		flashColour = colour;
		flashTicks = 60;
	}

	private void beep(float pitch) {
		if (minecraft != null) {
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.TERMINAL_BEEP.get(), pitch, 0.6F));
		}
	}

	@Override
	public void tick() {
		super.tick();
		MissileLauncherBlockEntity launcher = launcher();
		if (launcher == null || minecraft == null || minecraft.player == null
				|| minecraft.player.distanceToSqr(Vec3.atCenterOf(launcherPos)) > 144) {
			onClose();
			return;
		}

		ticks++;
		if (armedTicks > 0) armedTicks--;
		if (flashTicks > 0) flashTicks--;

		slewFromKeys(launcher);
		followLaunch(launcher);

		// The target changed elsewhere: show it unless the operator is typing.
		if (launcher.target() != null && !launcher.target().equals(shownTarget)
				&& !fieldX.isFocused() && !fieldY.isFocused() && !fieldZ.isFocused()) {
			shownTarget = launcher.target();
			fieldX.setValue(String.valueOf(shownTarget.getX()));
			fieldY.setValue(String.valueOf(shownTarget.getY()));
			fieldZ.setValue(String.valueOf(shownTarget.getZ()));
		}

		boolean idle = launcher.phase() == MissileLauncherBlockEntity.Phase.IDLE;
		launchButton.active = idle && launcher.loaded();
		launchButton.setBlink(armedTicks > 0);
		abortButton.active = launcher.phase() == MissileLauncherBlockEntity.Phase.ALARM;

		updateCamera(false);
	}

	/** Keyboard slew of the commanded yaw and elevation while idle; a modifier key slows it. */
	private void slewFromKeys(MissileLauncherBlockEntity launcher) {
		// Outside IDLE, the local command follows the block entity, so keyboard slew resumes from
		// the real command.
		if (launcher.phase() != MissileLauncherBlockEntity.Phase.IDLE) {
			commandYaw = launcher.commandYaw();
			commandElevation = launcher.commandElevation();
			return;
		}
		if (getFocused() instanceof EditBox box && box.isFocused()) return;
		Window window = minecraft.getWindow();
		float rate = InputConstants.isKeyDown(225) ? 0.25F : 1.5F;
		float dy = 0;
		float de = 0;
		if (down(window, 4, 80)) dy -= rate;
		if (down(window, 7, 79)) dy += rate;
		if (down(window, 26, 82)) de += rate;
		if (down(window, 22, 81)) de -= rate;
		if (dy != 0 || de != 0) {
			// The yaw command may lead the mount by at most 12 degrees, so holding a key cannot
			// wind it far ahead. With the mount at 170, a lead of 10 and a step of 1.5, the result
			// is 170 + 11.5 = 181.5, which wraps to -178.5.
			float lead = LauncherGeometry.yawDelta(launcher.yaw(), commandYaw);
			commandYaw = Mth.wrapDegrees(launcher.yaw() + Mth.clamp(lead + dy, -12.0F, 12.0F));
			commandElevation = Mth.clamp(commandElevation + de, 0, 90);
			aimDirty = true;
		}
		if (aimCooldown > 0) aimCooldown--;
		// AIM packets are coalesced. After a send, the cooldown of 2 blocks the next tick, so at
		// most one packet goes out every second tick, carrying the latest command.
		if (aimDirty && aimCooldown == 0) {
			Platform.sendToServer(new LauncherCommandPayload(launcherPos, LauncherCommandPayload.Action.AIM,
					commandYaw, commandElevation, BlockPos.ZERO));
			aimDirty = false;
			aimCooldown = 2;
		}
	}

	private static boolean down(Window window, int key, int alternative) {
		return InputConstants.isKeyDown(key) || InputConstants.isKeyDown(alternative);
	}

	/**
	 * Finds the airframe this launcher just put in the air, and keeps a track
	 * on it.  Speed and heading are finite differences across ticks.
	 */
	private void followLaunch(MissileLauncherBlockEntity launcher) {
		// A new launch time starts a 30-tick search and drops any earlier track.
		if (launcher.lastLaunch() != lastLaunchSeen) {
			lastLaunchSeen = launcher.lastLaunch();
			seekMissile = 30;
			trackedLast = null;
			trackedSpeed = 0;
			tracked = null;
		}
		if (seekMissile > 0 && tracked == null) {
			seekMissile--;
			// Any missile within 24 blocks of the rail base counts, and the closest one is taken.
			Vec3 rail = LauncherGeometry.base(launcherPos);
			List<MissileEntity> near = minecraft.level.getEntitiesOfClass(MissileEntity.class,
					new AABB(rail, rail).inflate(24));
			@Nullable MissileEntity best = null;
			for (MissileEntity missile : near) {
				if (best == null || missile.distanceToSqr(rail) < best.distanceToSqr(rail)) best = missile;
			}
			if (best != null) {
				tracked = best;
				seekMissile = 0;
				view = View.MISSILE;
				lostTicks = 0;
				say(Component.translatable("launcher.alletia.in_flight"), 0xFFFFB21E);
			}
		}
		if (tracked != null && !tracked.isRemoved()) {
			Vec3 now = tracked.position();
			if (trackedLast != null) {
				// Displacement per tick times 20 gives blocks per second, smoothed with factor
				// 0.3. A steady 2 blocks per tick (40 m/s) reads 12 after one tick and 20.4 after
				// two, starting from 0.
				trackedSpeed += (now.distanceTo(trackedLast) * 20 - trackedSpeed) * 0.3;
				// Heading changes only after a move of more than 0.01 blocks, so a near-zero
				// vector is never normalised. The last heading is kept otherwise.
				if (now.distanceToSqr(trackedLast) > 1.0E-4) {
					trackedHeading = now.subtract(trackedLast).normalize();
				}
			}
			trackedLast = now;
		}
		if (view == View.MISSILE && (tracked == null || tracked.isRemoved())) {
			// The lost counter is reset only when a new missile is found. Once it passes 50 ticks,
			// a GIMBAL choice falls back to the target feed if the link is up; otherwise the
			// chosen view returns.
			if (++lostTicks > 50) {
				view = chosenView == View.GIMBAL && linkAvailable(launcher) ? View.TARGET : chosenView;
				tracked = null;
				updateCamera(true);
			}
		}
	}

	/** The target feed is only available while the target's chunk is loaded on the client. */
	private boolean linkAvailable(MissileLauncherBlockEntity launcher) {
		BlockPos target = launcher.target();
		// Shifting right by 4 turns block coordinates into chunk coordinates.
		return target != null && minecraft.level.getChunkSource().hasChunk(target.getX() >> 4, target.getZ() >> 4);
	}

	/** Positions the custom camera for the chosen feed.  Called every tick so a moving target is followed. */
	private void updateCamera(boolean snap) {
		MissileLauncherBlockEntity launcher = launcher();
		if (launcher == null) return;
		switch (view) {
			case GIMBAL -> gimbal(launcher, snap);
			case EXTERIOR -> {
				Vec3 centre = LauncherGeometry.base(launcherPos).add(0, 2.8, 0);
				orbit(centre, 15, snap);
			}
			case TARGET -> {
				if (linkAvailable(launcher)) {
					orbit(Vec3.atBottomCenterOf(launcher.target()).add(0, 1.0, 0), 46, snap);
				} else {
					gimbal(launcher, snap);
				}
			}
			case MISSILE -> {
				// With no live track, the MISSILE view leaves the camera where it last was.
				if (tracked != null && !tracked.isRemoved()) {
					Vec3 at = tracked.position();
					Vec3 heading = trackedHeading;
					// The chase eye sits 10 blocks behind the airframe along its heading and 2.5
					// blocks above it.
					Vec3 eye = at.subtract(heading.scale(10)).add(0, 2.5, 0);
					lookAt(eye, at, snap);
				}
			}
		}
	}

	/**
	 * Out of the camera crown, along (yaw, pitch).  The eye is pushed a little
	 * forward of the crown along the mount's axis, with the pitch capped at 45°.
	 */
	private void gimbal(MissileLauncherBlockEntity launcher, boolean snap) {
		// Camera pitch follows the mount's elevation only up to 45 degrees. The eye is still
		// offset along that capped axis.
		float pod = Math.min(45.0F, launcher.elevation());
		Vec3 eye = LauncherGeometry.camera(launcherPos, launcher.yaw())
				.add(LauncherGeometry.forward(launcher.yaw(), pod).scale(0.34));
		// Minecraft pitch is positive downward, hence the negated elevation.
		LauncherCamera.place(eye, launcher.yaw() + gimbalYaw, -pod + gimbalPitch, snap);
	}

	/** On a sphere of {@code distance} around {@code centre}, looking toward it. */
	private void orbit(Vec3 centre, double distance, boolean snap) {
		Vec3 look = Vec3.directionFromRotation(orbitPitch, orbitYaw);
		LauncherCamera.place(centre.subtract(look.scale(distance)), orbitYaw, orbitPitch, snap);
	}

	/** From {@code eye} to {@code at}. */
	private static void lookAt(Vec3 eye, Vec3 at, boolean snap) {
		Vec3 d = at.subtract(eye);
		double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
		// Minecraft yaw 0 faces +Z, and pitch is negative when looking up. For d = (0, 1, 1), yaw
		// is 0 and pitch is -45.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, horizontal));
		LauncherCamera.place(eye, yaw, pitch, snap);
	}

	/** True if (mx, my) is over the visible feed rather than the panel or the bars. */
	private boolean inFeed(double mx, double my) {
		// The feed excludes the left panel plus an 8-pixel margin, the top 20 rows and the bottom
		// bar.
		return mx > PANEL_WIDTH + 8 && my > 20 && my < height - BAR_HEIGHT;
	}

	/**
	 * Widgets get the click first; whatever is left over inside the feed starts
	 * either a target designation or a drag.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Widgets are tried first, so a click on a button never designates a target.
		return super.mouseClicked(event, doubleClick) || click(event.x(), event.y());
	}

	private boolean click(double mx, double my) {
		// Focus is cleared on every click that no widget took, so the shortcuts and keyboard slew
		// work again.
		setFocused(null);
		if (!inFeed(mx, my)) return false;
		pressed = true;
		dragging = false;
		pressX = mx;
		pressY = my;
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		return pressed ? drag(event.x(), event.y(), dx, dy) : super.mouseDragged(event, dx, dy);
	}

	private boolean drag(double mx, double my, double dx, double dy) {
		// Movement under 3 pixels (horizontal plus vertical) is still a click, and release will
		// pick a target.
		if (Math.abs(mx - pressX) + Math.abs(my - pressY) > 3) dragging = true;
		if (dragging) {
			// Drag speed falls with the square root of the zoom level.
			float s = 0.35F / (float) Math.sqrt(LauncherCamera.zoom());
			// TARGET without a link shows the gimbal feed, so a drag steers the gimbal there too.
			if (view == View.GIMBAL || (view == View.TARGET && !linkAvailable(launcher()))) {
				gimbalYaw = Mth.clamp(gimbalYaw + (float) dx * s, -170.0F, 170.0F);
				gimbalPitch = Mth.clamp(gimbalPitch + (float) dy * s, -60.0F, 60.0F);
			} else {
				orbitYaw = Mth.wrapDegrees(orbitYaw + (float) dx * s);
				// Orbit pitch stays between 5 and 89 degrees, above the horizon and short of
				// straight down.
				orbitPitch = Mth.clamp(orbitPitch + (float) dy * s, 5, 89);
			}
		}
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		release(event.x(), event.y(), event.button());
		return super.mouseReleased(event);
	}

	private void release(double mx, double my, int button) {
		// Only a left-button press that never became a drag picks a target.
		if (pressed && !dragging && button == 0) pick(mx, my);
		pressed = false;
		dragging = false;
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		if (scrollY != 0 && inFeed(mx, my)) {
			LauncherCamera.zoomBy(scrollY > 0 ? 1 : -1);
			beep(1.8F);
			return true;
		}
		return super.mouseScrolled(mx, my, scrollX, scrollY);
	}

	/** Reads the block under the cursor and writes it as the target. */
	private void pick(double mx, double my) {
		Camera camera = minecraft.gameRenderer.mainCamera();
		Vec3 from = camera.position();
		Vec3 dir = rayThrough(camera, mx, my);
		// The pick ray is 1024 blocks long. Anything beyond that reports no return.
		Vec3 to = from.add(dir.scale(1024));
		BlockHitResult hit = minecraft.level.clip(Compat.clip(minecraft.level, from, to,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY));
		if (hit.getType() == HitResult.Type.MISS) {
			say(Component.translatable("launcher.alletia.no_return"), 0xFFFF3B30);
			beep(0.5F);
			return;
		}
		sendTarget(hit.getBlockPos());
	}

	/** The world ray through a feed pixel, built from the camera's own basis vectors. */
	private Vec3 rayThrough(Camera camera, double mx, double my) {
		double tan = Math.tan(Math.toRadians(LauncherCamera.fov()) / 2.0);
		double aspect = (double) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight());
		// Screen pixels map to -1..1: mx = 0 gives -1 and mx = width gives 1. The y axis is
		// flipped because screen y grows downward.
		double nx = 2 * mx / this.width - 1;
		double ny = 1 - 2 * my / this.height;
		Vector3fc look = camera.forwardVector();
		Vector3fc up = camera.upVector();
		Vector3fc left = camera.leftVector();
		// Positive nx points right, which is away from the left vector, hence the subtraction.
		return new Vec3(look.x() - left.x() * nx * tan * aspect + up.x() * ny * tan,
				look.y() - left.y() * nx * tan * aspect + up.y() * ny * tan,
				look.z() - left.z() * nx * tan * aspect + up.z() * ny * tan).normalize();
	}

	/** Projects a world point to screen pixels, or {@code null} behind the camera. */
	@Nullable
	private double[] project(Vec3 point) {
		Camera camera = minecraft.gameRenderer.mainCamera();
		Vec3 rel = point.subtract(camera.position());
		Vector3fc look = camera.forwardVector();
		Vector3fc up = camera.upVector();
		Vector3fc left = camera.leftVector();
		double z = rel.x * look.x() + rel.y * look.y() + rel.z * look.z();
		// Points behind the camera, or within 0.05 of its plane, return null. This also avoids
		// dividing by a near-zero depth.
		if (z <= 0.05) return null;
		double tan = Math.tan(Math.toRadians(LauncherCamera.fov()) / 2.0);
		double aspect = (double) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight());
		double sx = -(rel.x * left.x() + rel.y * left.y() + rel.z * left.z()) / (z * tan * aspect);
		double sy = (rel.x * up.x() + rel.y * up.y() + rel.z * up.z()) / (z * tan);
		// This is the inverse of the rayThrough mapping, from -1..1 back to pixels.
		return new double[] { (sx + 1) / 2 * this.width, (1 - sy) / 2 * this.height };
	}

	/** No background: the HUD is drawn directly over the live world. */
	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
		MissileLauncherBlockEntity launcher = launcher();
		if (launcher == null) {
			super.extractRenderState(graphics, mx, my, partialTick);
			return;
		}

		FireSolution solution = launcher.solution();
		TerminalHud hud = new TerminalHud(graphics, font, width, height, ticks + partialTick);

		// The target feed needs a loaded chunk, and the missile feed needs a live entity. Either
		// failure paints the no-signal optics.
		boolean noSignal = view == View.TARGET && !linkAvailable(launcher);
		boolean lost = view == View.MISSILE && (tracked == null || tracked.isRemoved());
		hud.optics(noSignal || lost);
		if (noSignal || lost) {
			hud.noSignal(Component.translatable(lost ? "launcher.alletia.telemetry_lost"
					: "launcher.alletia.no_signal"),
					lost ? Component.empty() : Component.translatable("launcher.alletia.no_signal_hint"));
		}

		hud.topBar(Component.translatable("launcher.alletia.feed." + view.name().toLowerCase(Locale.ROOT)),
				LauncherCamera.zoom(), minecraft.level.getGameTime());
		hud.compass(LauncherCamera.yaw(), launcher.yaw(),
				launcher.target() == null ? Float.NaN : solution.requiredYaw());
		hud.elevationLadder(launcher.elevation(), commandElevation,
				launcher.target() == null || launcher.warhead() == null ? Float.NaN : solution.requiredElevation());
		hud.reticle(view == View.GIMBAL);
		markers(hud, launcher, partialTick);

		hud.diagnostics(PANEL_WIDTH, BAR_HEIGHT, launcher, solution, tracked);
		hud.sequence(launcher, partialTick);
		hud.bottomBar(BAR_HEIGHT);
		if (flashTicks > 0) hud.flash(flash, flashColour, flashTicks);
		// Help last, over everything.
		hud.help(BAR_HEIGHT, PANEL_WIDTH);

		super.extractRenderState(graphics, mx, my, partialTick);
	}

	/**
	 * World-anchored tags: where the target is, where the launcher is, and
	 * where the airframe is once it exists.  Projected per frame so they move
	 * with the feed.
	 */
	private void markers(TerminalHud hud, MissileLauncherBlockEntity launcher, float partialTick) {
		if (launcher.target() != null) {
			Vec3 point = Vec3.atBottomCenterOf(launcher.target()).add(0, 1.0, 0);
			double distance = point.distanceTo(LauncherGeometry.base(launcherPos));
			hud.marker(project(point), Component.translatable("launcher.alletia.target_label"),
					String.format(Locale.ROOT, "%.0f m", distance), 0xFFFFB21E, true);
		}
		if (view != View.GIMBAL) {
			hud.marker(project(LauncherGeometry.base(launcherPos).add(0, 1.0, 0)),
					Component.translatable("launcher.alletia.launcher_label"), "", 0xFF5AD7FF, false);
		}
		if (tracked != null && !tracked.isRemoved()) {
			// The interpolated position keeps the marker smooth between ticks. The altitude shown
			// is the absolute y value.
			Vec3 at = tracked.getPosition(partialTick);
			hud.marker(project(at), Component.translatable("launcher.alletia.missile_label"),
					String.format(Locale.ROOT, "%.0f m \u00b7 %.0f m/s", at.y, trackedSpeed), 0xFFFF3B30, false);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		return key(event.key()) || super.keyPressed(event);
	}

	private boolean key(int key) {
		boolean typing = getFocused() instanceof EditBox box && box.isFocused();
		// Shortcuts apply only when no coordinate box has focus.
		if (!typing && key == 6) {
			cycleView();
			return true;
		}
		if (!typing && key == 9) {
			autoAim();
			return true;
		}
		if (!typing && key == 21) {
			gimbalYaw = 0;
			gimbalPitch = 0;
			beep(1.2F);
			return true;
		}
		// While a field has focus, either of these keys commits all three fields and drops focus.
		if (typing && (key == 40 || key == 88)) {
			setTargetFromFields();
			setFocused(null);
			return true;
		}
		return false;
	}

	@Override
	public void removed() {
		LauncherCamera.stop();
		// closing must be set before resizeGui, because a resize calls init, and init returns
		// early only when closing is true.
		closing = true;
		// Recompute the GUI scale so the terminal's scale does not outlive it.
		minecraft.resizeGui();
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		// The world keeps ticking behind the terminal, so the feed stays live.
		return false;
	}
}
