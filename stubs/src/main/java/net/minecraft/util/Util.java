// Stand-in of Minecraft: general helpers.
package net.minecraft.util;

import java.util.function.Consumer;

public final class Util {
    private Util() {
    }

    /** Runs the initializer on the object and returns the object. */
    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }
}
