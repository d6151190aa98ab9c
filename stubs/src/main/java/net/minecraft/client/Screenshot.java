// Stand-in of Minecraft's client: screenshots; headless nothing is drawn, so a blank image of the window's size is saved.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {
    }

    /** Saves the frame as {@code screenshots/<date and time>.png} in the game folder and, unless silent, tells the player. */
    public static void grab(Minecraft minecraft, boolean silent) {
        File folder = new File(minecraft.gameDirectory, "screenshots");
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(folder, stamp + ".png");
        for (int i = 2; file.exists(); i++) file = new File(folder, stamp + "_" + i + ".png");
        Component message;
        try {
            folder.mkdirs();
            BufferedImage image = new BufferedImage(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
                BufferedImage.TYPE_INT_RGB);
            ImageIO.write(image, "png", file);
            message = Component.translatable("screenshot.success", file.getName());
        } catch (IOException e) {
            message = Component.translatable("screenshot.failure", e.getMessage());
        }
        if (!silent && minecraft.player != null) minecraft.player.displayClientMessage(message, false);
    }
}
