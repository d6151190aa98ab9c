// Stand-in of Minecraft: a chat text (literal or translated, with siblings and formats).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: translations resolved from en_us.json, siblings appended, formats dropped. */
    String getString();

    /** A mutable copy of this component (same contents, siblings and formats). */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(new MutableComponent.Literal(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new MutableComponent.Translatable(key, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new MutableComponent.Translatable(key, args.clone()));
    }
}
