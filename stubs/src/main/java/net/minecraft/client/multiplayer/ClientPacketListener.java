// Stand-in of Minecraft's client: the client's play connection handler (passed to connection events).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    /** Where typed commands go: set by the connection to run them on the server as the player. */
    private Consumer<String> commandSink = command -> { };

    public void setCommandSink(Consumer<String> commandSink) {
        this.commandSink = commandSink;
    }

    /** Sends a command (without the leading slash) to the server. */
    public void sendCommand(String command) {
        commandSink.accept(command);
    }
}
