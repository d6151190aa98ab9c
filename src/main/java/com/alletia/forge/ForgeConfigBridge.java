package com.alletia.forge;

import com.alletia.config.ConfigSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Builds a Forge {@link ForgeConfigSpec} from a loader-agnostic {@link ConfigSpec},
 * and binds each entry's getter and setter to the built config values.
 */
final class ForgeConfigBridge {
	private ForgeConfigBridge() {}

	/**
	 * Wraps a typed value read so that it returns the given fallback while its spec
	 * is not yet built or loaded.
	 */
	private static <T> Supplier<T> guard(final ForgeConfigSpec[] spec, final Supplier<T> value, final T fallback) {
		// Until the config file loads, reads return the entry's default instead of the Forge
		// value.
		return () -> spec[0] != null && spec[0].isLoaded() ? value.get() : fallback;
	}

	/**
	 * Defines every entry in list order, reopening only the sections where an entry's path departs
	 * from the one before. Getter and setter binding waits until the spec is built.
	 */
	static ForgeConfigSpec build(final ConfigSpec spec) {
		final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
		final List<String> current = new ArrayList<>();
		final ForgeConfigSpec[] built = new ForgeConfigSpec[1]; // filled below; getters run after it is set
		final List<Runnable> binders = new ArrayList<>();

		for (final ConfigSpec.Entry<?> entry : spec.entries()) {
			int common = 0; // longest shared path prefix with the builder's current scope
			// The shared prefix decides what to close and open. Example: current [a, b] and entry
			// path [a, c] give common 1, so b is popped and c is pushed.
			while (common < current.size() && common < entry.path.size()
					&& current.get(common).equals(entry.path.get(common))) common++;
			while (current.size() > common) { b.pop(); current.remove(current.size() - 1); }
			for (int i = common; i < entry.path.size(); i++) {
				// A section comment is read by depth and is written only when that section is
				// entered here, so later entries under an open section add none.
				final String sectionComment = entry.sectionComments.get(i);
				if (!sectionComment.isEmpty()) b.comment(sectionComment);
				b.push(entry.path.get(i));
				current.add(entry.path.get(i));
			}
			if (!entry.comment.isEmpty()) b.comment(entry.comment);
			switch (entry.kind) {
				case DOUBLE: {
					final ForgeConfigSpec.DoubleValue v =
							b.defineInRange(entry.key, (Double) entry.defaultValue, (Double) entry.min, (Double) entry.max);
					binders.add(() -> { entry.bind(guard(built, v::get, (Double) entry.defaultValue)); entry.bindSetter(v::set); });
					break;
				}
				case INT: {
					final ForgeConfigSpec.IntValue v =
							b.defineInRange(entry.key, (Integer) entry.defaultValue, (Integer) entry.min, (Integer) entry.max);
					binders.add(() -> { entry.bind(guard(built, v::get, (Integer) entry.defaultValue)); entry.bindSetter(v::set); });
					break;
				}
				case BOOLEAN: {
					final ForgeConfigSpec.BooleanValue v = b.define(entry.key, (Boolean) entry.defaultValue);
					binders.add(() -> { entry.bind(guard(built, v::get, (Boolean) entry.defaultValue)); entry.bindSetter(v::set); });
					break;
				}
				case STRING: {
					final ForgeConfigSpec.ConfigValue<String> v = b.define(entry.key, (String) entry.defaultValue);
					binders.add(() -> { entry.bind(guard(built, v::get, (String) entry.defaultValue)); entry.bindSetter(v::set); });
					break;
				}
			}
		}
		// Close every section still open so the builder is back at its root.
		while (!current.isEmpty()) { b.pop(); current.remove(current.size() - 1); }

		built[0] = b.build(); // must build before the getters (or setters) run
		// The guards check built[0], so the binders run only after it is set.
		binders.forEach(Runnable::run);
		spec.bindLoaded(built[0]::isLoaded); // report "still loading" until the config loads
		spec.bindSaver(built[0]::save);      // write updates through to the config file
		return built[0];
	}
}
