package com.alletia.client;

import com.alletia.client.screen.LaunchConsoleScreen;
import com.alletia.network.OpenConsolePayload;

import net.minecraft.client.Minecraft;

/** client side of the launch console: opens the screen the server asked for. */
public final class ConsoleClientHandler {
    private ConsoleClientHandler() {}

    /** client: open the launch console screen for the payload. */
    public static void open(OpenConsolePayload payload) {
        // the payload goes to the screen as-is; setting a screen replaces any screen already open.
        Minecraft.getInstance().gui.setScreen(new LaunchConsoleScreen(payload));
    }
}
