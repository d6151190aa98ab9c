/*
 * Defines a typed configuration schema. A Builder collects entries under a stack of section names,
 * attaching any pending comment to the next section or entry, and build() freezes them into a
 * ConfigSpec. Each entry starts out returning its default and keeping set values in itself;
 * outside code can rebind an entry's getter and setter, and the spec's loaded check and save
 * action, to another store. parse turns raw text into the entry's type, clamping numbers into
 * range.
 */
package com.alletia.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ConfigSpec {

    private final List<Entry<?>> entries;
    /**
     * Until bindLoaded and bindSaver are called, the spec reports not loaded and save does
     * nothing.
     */
    private Supplier<Boolean> loaded = () -> false;
    private Runnable saver = () -> {};

    private ConfigSpec(List<Entry<?>> entries) {
        // The builder passes a fresh copy, so this read-only view cannot change if the builder
        // keeps defining entries.
        this.entries = Collections.unmodifiableList(entries);
    }

    public List<Entry<?>> entries() {
        return entries;
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    public void bindLoaded(Supplier<Boolean> loaded) {
        this.loaded = loaded;
    }

    public void bindSaver(Runnable saver) {
        this.saver = saver;
    }

    public void save() {
        saver.run();
    }

    public enum Kind { DOUBLE, INT, BOOLEAN, STRING }

    public static class Entry<T> implements Supplier<T> {
        public final List<String> path;
        public final String key;
        public final String comment;
        /**
         * Comments of the enclosing sections, outermost first, as they stood when this entry was
         * defined; index i belongs to path element i.
         */
        public final List<String> sectionComments;
        public final Kind kind;
        public final T defaultValue;
        /**
         * min and max are null for BOOLEAN and STRING entries; parse reads them only for DOUBLE
         * and INT.
         */
        public final T min;
        public final T max;
        private Supplier<T> backing;
        private Consumer<T> setter;

        Entry(List<String> path, List<String> sectionComments, String key, String comment,
              Kind kind, T defaultValue, T min, T max) {
            // The builder passes its live path list, so copying here keeps the sections current at
            // definition time.
            this.path = List.copyOf(path);
            this.sectionComments = sectionComments;
            this.key = key;
            this.comment = comment;
            this.kind = kind;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.backing = () -> defaultValue;
            // Until bindSetter replaces this, set swaps backing for a supplier of the new value,
            // so get returns it; a later bind call overrides it again.
            this.setter = v -> this.backing = () -> v;
        }

        @Override
        public T get() {
            return backing.get();
        }

        public T getDefault() {
            return defaultValue;
        }

        public void bind(Supplier<T> backing) {
            this.backing = backing;
        }

        public void bindSetter(Consumer<T> setter) {
            this.setter = setter;
        }

        public void set(T value) {
            setter.accept(value);
        }

        // Section path joined with dots, followed by the key.
        public String fullKey() {
            // For example, path [general, limits] with key depth gives "general.limits.depth"; an
            // empty path gives just "depth".
            return path.isEmpty() ? key : String.join(".", path) + "." + key;
        }

        @SuppressWarnings("unchecked")
        public T parse(String raw) {
            String s = raw.trim();
            try {
                return (T) switch (kind) {
                    // Parse, then clamp: with min 0.0 and max 1.0, " 1.5 " trims to "1.5", parses
                    // to 1.5 and is returned as 1.0.
                    case DOUBLE -> (Double) Math.max(((Double) min), Math.min(((Double) max), Double.parseDouble(s)));
                    case INT -> (Integer) Math.max(((Integer) min), Math.min(((Integer) max), Integer.parseInt(s)));
                    // Any text other than true or false, in any letter case, yields null rather
                    // than the default.
                    case BOOLEAN -> s.equalsIgnoreCase("true") ? Boolean.TRUE
                            : s.equalsIgnoreCase("false") ? Boolean.FALSE : null;
                    // Strips one pair of surrounding double quotes; a lone quote character is kept
                    // because its length is under 2.
                    case STRING -> (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
                            ? s.substring(1, s.length() - 1) : s;
                };
            } catch (NumberFormatException e) {
                // Null means the text could not be read; callers must handle it instead of a
                // value.
                return null;
            }
        }
    }

    public static final class DoubleValue extends Entry<Double> {
        DoubleValue(List<String> path, List<String> sc, String key, String comment, double def, double min, double max) {
            super(path, sc, key, comment, Kind.DOUBLE, def, min, max);
        }
    }

    public static final class IntValue extends Entry<Integer> {
        IntValue(List<String> path, List<String> sc, String key, String comment, int def, int min, int max) {
            super(path, sc, key, comment, Kind.INT, def, min, max);
        }
    }

    public static final class BooleanValue extends Entry<Boolean> {
        BooleanValue(List<String> path, List<String> sc, String key, String comment, boolean def) {
            super(path, sc, key, comment, Kind.BOOLEAN, def, null, null);
        }
    }

    public static final class StringValue extends Entry<String> {
        StringValue(List<String> path, List<String> sc, String key, String comment, String def) {
            super(path, sc, key, comment, Kind.STRING, def, null, null);
        }
    }

    public static final class Builder {
        private final List<Entry<?>> entries = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private final List<String> sectionComments = new ArrayList<>();
        /**
         * Held until push or the next define consumes it; a second comment() call before that
         * replaces it.
         */
        private String pendingComment = "";

        public Builder comment(String... lines) {
            this.pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            // The section comment is stacked in step with path, so pop removes both together.
            sectionComments.add(takeComment());
            return this;
        }

        public Builder pop() {
            // Each pop must match an earlier push; on an empty stack remove(-1) throws
            // IndexOutOfBoundsException.
            path.remove(path.size() - 1);
            sectionComments.remove(sectionComments.size() - 1);
            return this;
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            // sectionComments is copied because the builder keeps editing its list.
            return add(new DoubleValue(path, List.copyOf(sectionComments), key, takeComment(), def, min, max));
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(path, List.copyOf(sectionComments), key, takeComment(), def, min, max));
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(path, List.copyOf(sectionComments), key, takeComment(), def));
        }

        public StringValue define(String key, String def) {
            return add(new StringValue(path, List.copyOf(sectionComments), key, takeComment(), def));
        }

        private <E extends Entry<?>> E add(E e) {
            entries.add(e);
            return e;
        }

        private String takeComment() {
            String c = pendingComment;
            pendingComment = "";
            return c;
        }

        public ConfigSpec build() {
            // Copying means later defines on this builder do not reach an already built spec.
            return new ConfigSpec(new ArrayList<>(entries));
        }
    }
}
