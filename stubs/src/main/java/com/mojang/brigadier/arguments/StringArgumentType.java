// Stand-in of Brigadier: a text argument: one word, or one word or a quoted string.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    /** Letters, digits and _ - . + only. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** A word as for word(), or any text between "double" or 'single' quotes (\ escapes the quote and \). */
    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return quotable ? reader.readString() : reader.readUnquotedString();
    }

    @Override
    public String toString() {
        return quotable ? "string()" : "word()";
    }
}
