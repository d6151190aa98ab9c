// Stand-in of Minecraft: one coordinate of a command: a number, or ~ (plus an offset) relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public record WorldCoordinate(boolean relative, double value) {
    static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType(
            new LiteralMessage("Expected a coordinate"));
    static final SimpleCommandExceptionType ERROR_LOCAL = new SimpleCommandExceptionType(
            new LiteralMessage("Local coordinates (^) are not supported here"));

    /** The coordinate for a source at the given value of this axis. */
    public double get(double source) {
        return relative ? value + source : value;
    }

    /** A decimal coordinate; with center, a whole absolute number means the block's middle (+0.5). */
    public static WorldCoordinate parseDouble(StringReader reader, boolean center) throws CommandSyntaxException {
        boolean relative = readPrefix(reader);
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        String number = reader.getString().substring(start, reader.getCursor());
        if (relative && number.isEmpty()) {
            return new WorldCoordinate(true, 0.0);
        }
        if (!relative && number.isEmpty()) {
            throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        }
        if (center && !relative && !number.contains(".")) {
            value += 0.5;
        }
        return new WorldCoordinate(relative, value);
    }

    /** A block coordinate: a whole number, or ~ with an optional (decimal) offset. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        boolean relative = readPrefix(reader);
        if (relative) {
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            return new WorldCoordinate(true, offset);
        }
        if (!reader.canRead() || reader.peek() == ' ') {
            throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        }
        return new WorldCoordinate(false, reader.readInt());
    }

    private static boolean readPrefix(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        }
        if (reader.peek() == '^') {
            throw ERROR_LOCAL.createWithContext(reader);
        }
        if (reader.peek() == '~') {
            reader.skip();
            return true;
        }
        return false;
    }
}
