// Stand-in of Fabric API: an event, i.e. listeners of one callback type and an invoker calling them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /**
     * Makes an event. {@code invokerFactory} gets the live list of listeners and returns a callback
     * that calls each of them in registration order (listeners added later are seen too).
     */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }

    private Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    /** Adds a listener; listeners run in the order they were registered. */
    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** The callback that fires the event: calling it calls every registered listener in order. */
    public T invoker() {
        return invoker;
    }
}
