package com.alletia.neoforge;

import com.alletia.config.ConfigSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Translates a platform-neutral {@link ConfigSpec} into a NeoForge {@link ModConfigSpec}.
 *
 * <p>Every value read bound onto the spec is resolved against the built spec's
 * {@code isLoaded()} state and falls back to the entry's default while it is not loaded.
 */
final class NeoConfigBridge {

	private NeoConfigBridge() {}

	/** Reads {@code guarded} if the backing spec is loaded, else {@code fallback} (pre-load / torn down). */
	private static <T> Supplier<T> guard(ModConfigSpec[] spec, Supplier<T> guarded, T fallback) {
		// The slot is read on every call, so a supplier made before build() sees the spec once it
		// is published. Until then, or while it is unloaded, the entry's default is returned.
		return () -> spec[0] != null && spec[0].isLoaded() ? guarded.get() : fallback;
	}

	/** Builds the {@link ModConfigSpec}, resolves its value reads through {@code spec}, and returns it. */
	static ModConfigSpec build(ConfigSpec spec) {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		List<String> current = new ArrayList<>();

		// Slot the built spec is published into, so reader suppliers defined during value
		// definition can still resolve against it once build() finishes below.
		ModConfigSpec[] built = new ModConfigSpec[1];
		List<Runnable> binders = new ArrayList<>();

		for (ConfigSpec.Entry<?> e : spec.entries()) {
			int common = 0;
			// Count how many leading sections the open path shares with this entry's path.
			// Example: open [a, b] and entry path [a, c] give common = 1, so b is popped and c is
			// pushed. Entries in the same section keep it open.
			while (common < current.size() && common < e.path.size() && current.get(common).equals(e.path.get(common))) {
				common++;
			}
			while (current.size() > common) {
				b.pop();
				current.remove(current.size() - 1);
			}
			for (int i = common; i < e.path.size(); i++) {
				// sectionComments is indexed by path depth, so it needs at least path.size()
				// items. An empty string means no comment.
				String sectionComment = e.sectionComments.get(i);

				if (!sectionComment.isEmpty()) {
					b.comment(sectionComment);
				}

				b.push(e.path.get(i));
				current.add(e.path.get(i));
			}

			if (!e.comment.isEmpty()) {
				b.comment(e.comment);
			}

			switch (e.kind) {
				case BOOLEAN -> {
					// These casts assume defaultValue, min and max match e.kind. A mismatch throws
					// ClassCastException here, while the spec is being built.
					ModConfigSpec.BooleanValue v = b.define(e.key, ((Boolean) e.defaultValue).booleanValue());
					binders.add(() -> {
						e.bind(guard(built, v, (Boolean) e.defaultValue));
						e.bindSetter(v::set);
					});
				}
				case INT -> {
					ModConfigSpec.IntValue v = b.defineInRange(e.key, (Integer) e.defaultValue, (Integer) e.min, (Integer) e.max);
					binders.add(() -> {
						e.bind(guard(built, v, (Integer) e.defaultValue));
						e.bindSetter(v::set);
					});
				}
				case DOUBLE -> {
					ModConfigSpec.DoubleValue v = b.defineInRange(e.key, (Double) e.defaultValue, (Double) e.min, (Double) e.max);
					binders.add(() -> {
						e.bind(guard(built, v, (Double) e.defaultValue));
						e.bindSetter(v::set);
					});
				}
				case STRING -> {
					ModConfigSpec.ConfigValue<String> v = b.define(e.key, (String) e.defaultValue);
					binders.add(() -> {
						e.bind(guard(built, v, (String) e.defaultValue));
						e.bindSetter(v::set);
					});
				}
			}
		}
		// Close any groups still open at the end of the spec.
		while (!current.isEmpty()) {
			b.pop();
			current.remove(current.size() - 1);
		}

		// Publish the spec before any binder runs, so entries are never bound to a spec that does
		// not exist yet.
		built[0] = b.build();
		binders.forEach(Runnable::run);
		spec.bindLoaded(built[0]::isLoaded);
		spec.bindSaver(built[0]::save);
		return built[0];
	}


}
