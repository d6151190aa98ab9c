// Stand-in of Minecraft: a line of formatted text ready to draw (here: its plain text).
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The plain characters of the line. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
