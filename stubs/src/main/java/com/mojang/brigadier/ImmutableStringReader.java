// Stand-in of Brigadier: the read-only view of a command-line reader that errors take their place from.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
