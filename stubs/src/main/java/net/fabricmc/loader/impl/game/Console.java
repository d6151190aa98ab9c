// Stand-in of the Fabric loader: the program's main class, a server console over the stand-in game.
package net.fabricmc.loader.impl.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
 * Boots the game in {@code run/} (or the folder given as first argument), ticks it 20 times a
 * second and runs each line typed on standard input as a command of the operator player.
 * {@code stop} (or the end of input, or the client's {@code Minecraft.stop()}) ends the program cleanly.
 */
public final class Console {

    private static final String END_OF_INPUT = "\u0000eof";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Paths.get(args.length > 0 ? args[0] : "run");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.err.println("Console input failed: " + e);
            }
            lines.add(END_OF_INPUT);
        }, "Console input");
        reader.setDaemon(true);

        StandInGame game = StandInGame.start(gameDir);
        game.setOutput(System.out::println);
        System.out.println("Game started in " + gameDir.toAbsolutePath().normalize()
                + ". Type commands (with or without '/'), 'stop' to quit.");
        reader.start();

        long next = System.nanoTime();
        boolean running = true;
        while (running) {
            // Run the lines typed so far, between ticks, on this (the server) thread.
            String line;
            while (running && (line = lines.poll()) != null) {
                if (line.equals(END_OF_INPUT)) {
                    running = false;
                    break;
                }
                String command = line.trim();
                if (command.isEmpty()) {
                    continue;
                }
                if (command.equals("stop") || command.equals("/stop")) {
                    running = false;
                    break;
                }
                game.command(command);
            }
            if (!running) {
                break;
            }
            game.tick(1);
            running = Minecraft.getInstance().isRunning();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            } else if (wait < -1_000_000_000L) {
                next = System.nanoTime(); // far behind: do not try to catch up
            }
        }
        System.out.println("Stopping");
        game.stop();
        System.out.println("Stopped");
        System.exit(0);
    }
}
