package com.alletia.fabric;

import com.alletia.AlleTiaMod;
import com.alletia.config.ConfigSpec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Minimal TOML-style reader/writer that backs a {@link ConfigSpec} with a file. */
public final class FabricConfigStore {
	private FabricConfigStore() {}

	public static void load(ConfigSpec spec, Path file) {
		Map<String, String> raw = new HashMap<>();
		boolean readFailed = false;

		if (Files.exists(file)) {
			try {
				String section = "";
				for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					String t = line.trim();
					if (t.isEmpty() || t.startsWith("#"))
						continue;
					if (t.startsWith("[") && t.endsWith("]")) {
						section = t.substring(1, t.length() - 1).trim();
						continue;
					}
					int eq = t.indexOf('=');
					// Skips lines with no '=' and lines whose key would be empty (a leading '=').
					if (eq <= 0)
						continue;
					String key = t.substring(0, eq).trim();
					String value = t.substring(eq + 1).trim();
					// A value starting with a quote keeps any '#' inside it. Otherwise text after
					// '#' is an inline comment: `heat = 5 # note` stores "5". The quotes
					// themselves are left on for e.parse.
					int hash = value.startsWith("\"") ? -1 : value.indexOf('#');
					if (hash >= 0)
						value = value.substring(0, hash).trim();
					// Keys before any [section] are stored bare; later ones become "section.key",
					// e.g. [reactor] heat -> "reactor.heat". They are matched against e.fullKey()
					// in apply.
					raw.put(section.isEmpty() ? key : section + "." + key, value);
				}
			} catch (IOException e) {
				// A failed read still goes on: every entry takes its default, but the file is not
				// rewritten here.
				readFailed = true;
				AlleTiaMod.LOGGER.warn("Could not read {}: {}", file, e.toString());
			}
		}

		apply(spec, raw);
		// Rewrites the file from the spec straight away unless the read failed. Missing keys
		// appear with their defaults, and lines the spec does not know are dropped.
		if (!readFailed)
			write(spec, file);
		spec.bindSaver(() -> write(spec, file));
	}

	/** Resolve every key and bind it, then mark the spec loaded. */
	public static void apply(ConfigSpec spec, Map<String, String> raw) {
		for (ConfigSpec.Entry e : spec.entries()) {
			String s = raw.get(e.fullKey());
			Object parsed = s == null ? null : e.parse(s);
			// A missing key or a null from parse both fall back to the default.
			Object value = parsed != null ? parsed : e.defaultValue;

			e.bind(() -> value);
			// The setter replaces the supplier with a new constant one, so get() returns the
			// latest set value.
			e.bindSetter(v -> e.bind(() -> v));
		}
		spec.bindLoaded(() -> true);
	}

	/** {@code fullKey -> serialized value} for every entry. */
	public static Map<String, String> snapshot(ConfigSpec spec) {
		Map<String, String> m = new HashMap<>();
		for (ConfigSpec.Entry<?> e : spec.entries())
			m.put(e.fullKey(), format(e.get()));
		return m;
	}

	private static void write(ConfigSpec spec, Path file) {
		StringBuilder b = new StringBuilder();
		List<String> current = null;

		for (ConfigSpec.Entry<?> e : spec.entries()) {
			// A header is written whenever the path differs from the previous entry's. Entries
			// that share a path must be adjacent, or the section is repeated.
			if (!e.path.equals(current)) {
				current = e.path;
				b.append('\n');
				// Only the last section comment is written.
				String sc = e.sectionComments.isEmpty() ? "" : e.sectionComments.get(e.sectionComments.size() - 1);
				if (!sc.isEmpty())
					b.append("#").append(sc.replace("\n", "\n#")).append('\n');
				b.append('[').append(String.join(".", e.path)).append("]\n");
			}

			if (!e.comment.isEmpty())
				b.append("\t#").append(e.comment.replace("\n", "\n\t#")).append('\n');
			if (e.min != null)
				b.append("\t#Range: ").append(e.min).append(" ~ ").append(e.max).append('\n');
			b.append('\t').append(e.key).append(" = ").append(format(e.get())).append('\n');
		}

		try {
			Files.createDirectories(file.getParent());
			// stripLeading drops the newline emitted before the first header.
			Files.writeString(file, b.toString().stripLeading(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			AlleTiaMod.LOGGER.warn("Could not write {}: {}", file, ex.toString());
		}
	}

	private static String format(Object value) {
		// Strings are quoted so that load keeps any '#' inside them.
		return value instanceof String s ? "\"" + s + "\"" : String.valueOf(value);
	}
}
