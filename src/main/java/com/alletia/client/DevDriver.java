/*
 * Runs a script of client actions, one tick at a time, from a text file in the game directory.
 * Once a player exists and nothing is pending, it queues the file's lines, deletes the file and
 * runs steps in order until one of them sets a wait. The queue and the wait counter persist across
 * ticks, so a script can span many ticks.
 */
package com.alletia.client;

import com.alletia.client.fx.CorruptMissileFx;
import com.alletia.client.screen.CorruptCodexScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Dev-only GUI automation: when a {@code nctest.txt} appears in the game directory, runs
 * its steps client-side — {@code cmd <command>}, {@code look <yaw> <pitch>}, {@code codex},
 * {@code close}, {@code shot}, {@code cinema}, {@code wait <ticks>}, {@code quit}.
 */
@SuppressWarnings("all")
public final class DevDriver {
    /**
     * Lines still to run, in file order; the file is only read again once this queue is empty.
     */
    private static final ArrayDeque<String> STEPS = new ArrayDeque<>();
    /**
     * Ticks left to skip; while it is nonzero the step loop stops.
     */
    private static int wait;

    private DevDriver() {}

    public static void onTick() {
        Minecraft mc = Minecraft.getInstance();
        // Nothing runs without a player, since cmd and look use mc.player.
        if (mc.player == null) return;
        if (STEPS.isEmpty() && wait == 0) {
            Path file = mc.gameDirectory.toPath().resolve("nctest.txt");
            if (!Files.exists(file)) return;
            try {
                STEPS.addAll(Files.readAllLines(file));
                Files.delete(file);
            } catch (Exception ignored) {
                return;
            }
        }
        // With wait 3, the next three ticks only count down to zero, and steps resume on the
        // fourth.
        if (wait > 0) {
            wait--;
            return;
        }
        while (!STEPS.isEmpty() && wait == 0) {
            // Splitting with limit 2 keeps the argument whole, e.g. "look 90 -10" gives "look" and
            // "90 -10"; a blank line gives one empty word and hits default.
            String[] a = STEPS.poll().trim().split(" ", 2);
            String arg = a.length > 1 ? a[1] : "";
            switch (a[0]) {
                case "cmd" -> command(mc, arg.startsWith("/") ? arg.substring(1) : arg);
                case "wait" -> wait = Integer.parseInt(arg.trim());
                case "shot" -> Screenshot.grab(mc, false);
                case "codex" -> CorruptCodexScreen.open();
                case "close" -> mc.gui.setScreen(null);
                case "cinema" -> CorruptMissileFx.toggleCinema(mc);
                case "look" -> {
                    String[] q = arg.split(" ");
                    mc.player.setYRot(Float.parseFloat(q[0]));
                    mc.player.setXRot(Float.parseFloat(q[1]));
                    // Setting the previous rotation too makes the view snap to the new angles
                    // without being interpolated from the old ones.
                    mc.player.yRotO = mc.player.getYRot();
                    mc.player.xRotO = mc.player.getXRot();
                }
                case "quit" -> mc.stop();
                default -> {}
            }
        }
    }

    private static void command(Minecraft mc, String command) {
        mc.player.connection.sendCommand(command);
    }
}
