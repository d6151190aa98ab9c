// Stand-in of Minecraft's client: one settable option value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
