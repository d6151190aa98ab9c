/*
 * Builds a fixed, ordered catalogue of twenty-five warhead tiers and nine bombs, where each bomb
 * points at one tier by index. Static initialisation runs in textual order, so the CHAOS and
 * STYLES tables and the tier list exist before the first static block appends tiers through s.
 * Because s sets each tier's index to its position, the order of those calls defines every index.
 * The second static block then adds bombs whose parent index reads that finished tier list. Radii,
 * chaos sets and styles are derived from the tier index on each call, and id lookups resolve a
 * bomb id to its parent tier.
 */
package com.alletia.warhead;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The twenty-five corrupted warheads.
 *
 * <p>Each tier is its own warhead: its own name, its own corruption effect, its own colours and its
 * own field. The list runs from Corrupted Singularity, the smallest, to Worldscar, the largest.
 *
 * <p>Radii are not hand-tuned. They grow along a single exponential curve, so the spread between
 * warheads is even.
 */
public final class CorruptArsenal {

	/** Corruption styles. */
	public enum Effect {
		/**
		 * Constants are declared in the same order as the s calls below, so each effect's ordinal
		 * equals the index of the tier that uses it.
		 */
		SINGULARITY, VOID_BLOOM, GLITCH_NOVA, RIFT_SPEAR, PLAGUE_CORE,
		INVERTED_SUN, ECHO_BOMB, SHATTER_PRISM, HOLLOW_CROWN, STATIC_STORM,
		MIRROR_COLLAPSE, GRAVITY_WOUND, ASH_CHOIR, NULL_TIDE, BONE_GARDEN,
		FRACTURE_ENGINE, CHRONO_ROT, ECLIPSE_MAW, RUST_HALO, CINDER_PSALM,
		THORN_REQUIEM, HEX_LATTICE, PALE_MONOLITH, SPIRAL_SCHISM, WORLDSCAR
	}

	/**
	 * These enums are plain labels carried by each Spec; nothing in this class branches on them,
	 * so adding a constant changes no lookup here.
	 */
	public enum Trail { HELIX, SPARKS, BLOCKY, LINGER, PULSE, RIBBON }
	public enum Anim { PULSE, RINGS, GLITCH, SHARDS, WARP, FLICKER }
	public enum Cam { SHAKE, SWAY, JITTER, WOBBLE, TILT, DRIFT }
	/**
	 * Thirteen constants; Worldscar's chaos() returns all of them, and every other tier gets
	 * exactly two from the CHAOS table.
	 */
	public enum Chaos {
		CLUSTER_RAIN, METEOR_STORM, CHAIN_RINGS, DISPERSE, ALIEN_INVASION,
		VOLCANO, SINKHOLES, TORNADO, FIRESTORM, QUAKE, SKYFALL, AFTERSHOCKS, LASER_GRID
	}
	public enum Style { MUSHROOM, PILLAR, RINGS, SPLIT, DOME }
	public enum Overlay { NONE, SCANLINES, VIGNETTE, INVERT, BARS }

	/** Number of warhead tiers. */
	public static final int COUNT = 25;
	/** Radius for index 0 (Corrupted Singularity). */
	public static final int MIN_RADIUS = 2_000;
	/** Radius for the last index (Worldscar). */
	public static final int MAX_RADIUS = 1_000_000;
	public static final int DOOM_FROM = 18;

	/**
	 * Exponential radius curve. Flat ratios between warheads, smooth growth all the way to the top.
	 */
	public static int radiusOf(int index) {
		// The exponent runs from 0 at index 0 to 1 at index 24, giving 2,000 at the bottom and
		// 2,000 × 500 = 1,000,000 at the top. Each step multiplies by 500^(1/24), about 1.2955. At
		// index 12 the value is 2,000 × √500 ≈ 44,721.4.
		double r = MIN_RADIUS * Math.pow((double) MAX_RADIUS / MIN_RADIUS, index / (double) (COUNT - 1));
		// Rounds to the nearest hundred: 44,721.4 becomes 447 hundreds, so 44,700, and index 1
		// (about 2,591) becomes 2,600. An index outside 0..24 is not rejected and simply extends
		// the curve.
		return (int) (Math.round(r / 100.0) * 100);
	}

	/**
	 * Colours are packed 0xRRGGBB ints, which rgb unpacks. The index component is assigned by s
	 * from the list position and is never passed in by the callers of s.
	 */
	public record Spec(
			// identity
			int index, String id, String en, String es, String descEn, String descEs,
			// corruption
			Effect effect, int primary, int secondary, int glow,
			// shape
			int caps, int facets, double twist, int spikes, boolean invert,
			double stem, double flat, double glitch,
			// look and feel
			Trail trail, Anim anim, Anim anim2, Cam cam, Overlay overlay,
			// sound
			int sound, float pitch
	) {
		/**
		 * Computed on every call from the index instead of being stored, so changing the curve
		 * constants moves every tier at once.
		 */
		public int baseRadius() { return radiusOf(index); }

		/** Chaos effects this warhead drags in. Worldscar, being the end of the line, uses them all. */
		public Chaos[] chaos() { return effect == Effect.WORLDSCAR ? Chaos.values() : CHAOS[index]; }

		/**
		 * Reads the STYLES table by index, so that table must keep one entry per tier, in tier
		 * order.
		 */
		public Style style() { return STYLES[index]; }

		/** Cloud twisting, for effects where spiral and vortex read. */
		public double cloudTwist() {
			// Only these three effects pass their twist through; every other effect yields 0 even
			// with a non-zero twist, e.g. Void Bloom's 0.4 is dropped.
			return (effect == Effect.SINGULARITY || effect == Effect.SPIRAL_SCHISM
					|| effect == Effect.GRAVITY_WOUND) ? twist : 0;
		}

		/** Crater floor radius inside base. */
		public int craterRadius() { return 400 + (int) Math.round(1_200.0 * index / 24); }

		/** Packed 0xRRGGBB to float RGB. */
		public float[] rgb(int colour) {
			// Shifts out each byte and scales it to 0..1. For example, 0x8F3BFF gives 143/255 ≈
			// 0.561, 59/255 ≈ 0.231 and 1.0.
			return new float[] { ((colour >> 16) & 0xFF) / 255f, ((colour >> 8) & 0xFF) / 255f, (colour & 0xFF) / 255f };
		}
	}

	/**
	 * One row per tier in index order, 25 rows in all. Row 24 exists but Worldscar's chaos() never
	 * reads it.
	 */
	private static final Chaos[][] CHAOS = {
			{Chaos.TORNADO, Chaos.SINKHOLES}, {Chaos.DISPERSE, Chaos.CHAIN_RINGS}, {Chaos.LASER_GRID, Chaos.CLUSTER_RAIN},
			{Chaos.QUAKE, Chaos.LASER_GRID}, {Chaos.CLUSTER_RAIN, Chaos.SINKHOLES}, {Chaos.FIRESTORM, Chaos.METEOR_STORM},
			{Chaos.AFTERSHOCKS, Chaos.CHAIN_RINGS}, {Chaos.SKYFALL, Chaos.CLUSTER_RAIN}, {Chaos.ALIEN_INVASION, Chaos.QUAKE},
			{Chaos.LASER_GRID, Chaos.FIRESTORM}, {Chaos.VOLCANO, Chaos.SKYFALL}, {Chaos.SKYFALL, Chaos.TORNADO},
			{Chaos.FIRESTORM, Chaos.AFTERSHOCKS}, {Chaos.SINKHOLES, Chaos.DISPERSE}, {Chaos.ALIEN_INVASION, Chaos.SINKHOLES},
			{Chaos.QUAKE, Chaos.AFTERSHOCKS}, {Chaos.METEOR_STORM, Chaos.SINKHOLES}, {Chaos.CHAIN_RINGS, Chaos.METEOR_STORM},
			{Chaos.DISPERSE, Chaos.FIRESTORM}, {Chaos.VOLCANO, Chaos.METEOR_STORM}, {Chaos.CLUSTER_RAIN, Chaos.QUAKE},
			{Chaos.LASER_GRID, Chaos.ALIEN_INVASION}, {Chaos.AFTERSHOCKS, Chaos.SKYFALL}, {Chaos.TORNADO, Chaos.DISPERSE},
			{Chaos.ALIEN_INVASION, Chaos.VOLCANO},
	};

	/**
	 * One style per tier in index order, 25 entries. A shorter table would make style() throw for
	 * the tiers past its end.
	 */
	private static final Style[] STYLES = {
			Style.DOME, Style.SPLIT, Style.PILLAR, Style.PILLAR, Style.MUSHROOM,
			Style.DOME, Style.RINGS, Style.PILLAR, Style.MUSHROOM, Style.RINGS,
			Style.DOME, Style.SPLIT, Style.MUSHROOM, Style.DOME, Style.PILLAR,
			Style.RINGS, Style.RINGS, Style.DOME, Style.RINGS, Style.MUSHROOM,
			Style.SPLIT, Style.PILLAR, Style.PILLAR, Style.SPLIT, Style.MUSHROOM,
	};

	/**
	 * Declared before the static block that fills it, because static initialisers run top to
	 * bottom. If this line came after that block, s would find LIST null.
	 */
	private static final List<Spec> LIST = new ArrayList<>(COUNT);

	/**
	 * Registration helper used only by the static block. Call order is significant, because it
	 * fixes each tier's index and therefore its radius, crater, style and chaos row.
	 */
	private static void s(String id, String en, String es, String descEn, String descEs,
			Effect effect, int primary, int secondary, int glow,
			int caps, int facets, double twist, int spikes, boolean invert,
			double stem, double flat, double glitch,
			Trail trail, Anim anim, Anim anim2, Cam cam, Overlay overlay,
			int sound, float pitch) {
		// LIST.size() is read before the add, so the first call gets index 0 and the twenty-fifth
		// gets index 24, matching the CHAOS and STYLES tables.
		LIST.add(new Spec(LIST.size(), id, en, es, descEn, descEs, effect, primary, secondary, glow,
				caps, facets, twist, spikes, invert, stem, flat, glitch,
				trail, anim, anim2, cam, overlay, sound, pitch));
	}

	static {
	// @formatter:off
	//            id                     name (en / es)                       primary   second    glow  caps  fac twist spk  inv  stem flat glit  trail     anim     anim2    cam        overlay   snd pitch
	s("corrupted_singularity", "Corrupted Singularity", "Singularidad Corrupta",
			"Opens a black hole: blocks and creatures are dragged to ground zero and swallowed; the centre is a perfect pit.",
			"Abre un agujero negro: bloques y criaturas son arrastrados al centro y tragados; el centro queda como un pozo perfecto.",
			Effect.SINGULARITY,  0x2A0B3D, 0x8F3BFF, 0xE0B0FF,  1,  40, 1.5,   0, true,  0.35, 0.50, 0.0, Trail.HELIX,   Anim.RINGS,  Anim.PULSE, Cam.DRIFT,  Overlay.VIGNETTE,  3, 0.55f);
	// Index 1, so the base radius is 2,600 and the crater radius is 450.
	s("void_bloom", "Void Bloom", "Flor del Vacío",
			"A flower of nothing opens: the ground is erased in petals that reach out from the crater.",
			"Se abre una flor de vacío: el terreno se borra en pétalos que salen del cráter.",
			Effect.VOID_BLOOM,   0x16061F, 0xFF4FD8, 0xFFC2F2,  1,  36, 0.4,   8, false, 0.45, 0.35, 0.0, Trail.RIBBON,  Anim.WARP,   Anim.RINGS, Cam.SWAY,  Overlay.VIGNETTE,  1, 1.25f);
	s("glitch_nova", "Glitch Nova", "Nova Glitch",
			"Reality drops frames: blocks turn into random coloured pixels and creatures skip from place to place.",
			"La realidad pierde frames: los bloques se vuelven píxeles de colores al azar y las criaturas saltan de sitio.",
			Effect.GLITCH_NOVA,  0x00FFC8, 0xFF0066, 0xFFFFFF,  1,   8, 0.0,   0, false, 0.60, 1.00, 1.0, Trail.BLOCKY,  Anim.GLITCH, Anim.FLICKER, Cam.JITTER, Overlay.SCANLINES,  2, 1.00f);
	// The flat value 2.40 is the highest of any tier, tied only with nothing else above 2.00.
	s("rift_spear", "Rift Spear", "Lanza de la Grieta",
			"Tears a dimensional rift in a straight line, down to the deepslate, across the whole radius.",
			"Abre una grieta dimensional en línea recta, hasta la pizarra profunda, a lo largo de todo el radio.",
			Effect.RIFT_SPEAR,   0x1B0F45, 0x5DE2FF, 0xD8FAFF,  1,  16, 0.0,   2, false, 0.25, 2.40, 0.2, Trail.SPARKS,  Anim.SHARDS, Anim.PULSE, Cam.TILT,   Overlay.BARS,       2, 0.70f);
	s("plague_core", "Plague Core", "Núcleo de la Plaga",
			"Corruption rolls out in waves and keeps creeping after the blast, poisoning everything alive.",
			"La corrupción avanza en olas y sigue arrastrándose tras la explosión, envenenando todo lo vivo.",
			Effect.PLAGUE_CORE,  0x2F3B0B, 0xA6FF00, 0xE8FF9E,  2,  28, 0.2,   0, false, 0.70, 0.80, 0.1, Trail.LINGER,  Anim.PULSE,  Anim.FLICKER,Cam.WOBBLE, Overlay.VIGNETTE,  3, 0.80f);
	s("inverted_sun", "Inverted Sun", "Sol Invertido",
			"A black sun rises: the sky goes dark and the ground is burnt to black glass and basalt.",
			"Sale un sol negro: el cielo se oscurece y el suelo queda quemado en negro, cristal y basalto.",
			Effect.INVERTED_SUN, 0x050505, 0xFF6A00, 0xFFD27A,  1,  48, 0.0,   0, true,  0.50, 0.60, 0.0, Trail.PULSE,   Anim.PULSE,  Anim.RINGS, Cam.SHAKE,  Overlay.INVERT,     0, 0.60f);
	s("echo_bomb", "Echo Bomb", "Bomba Eco",
			"Goes off three times, each echo later and wider, and leaves the land in stepped terraces.",
			"Explota tres veces, cada eco más tarde y más ancho, y deja el terreno en terrazas escalonadas.",
			Effect.ECHO_BOMB,    0x3A2A1A, 0xFFB347, 0xFFF0C8,  3,  32, 0.0,   0, false, 0.55, 0.45, 0.0, Trail.PULSE,   Anim.RINGS,  Anim.WARP,  Cam.SHAKE,  Overlay.NONE,       0, 0.90f);
	s("shatter_prism", "Shatter Prism", "Prisma Quebrado",
			"The land crystallises into glass and amethyst, then cracks into shards and open holes.",
			"El terreno se cristaliza en vidrio y amatista y luego se rompe en esquirlas y agujeros.",
			Effect.SHATTER_PRISM,0x5E2B8A, 0x7DF9FF, 0xFFFFFF,  1,   6, 0.3,   6, false, 0.40, 1.20, 0.6, Trail.SPARKS,  Anim.SHARDS, Anim.FLICKER,Cam.JITTER, Overlay.BARS,       2, 1.40f);
	s("hollow_crown", "Hollow Crown", "Corona Hueca",
			"Leaves a crown of corrupted pillars around a hollow crater, like the teeth of a dead king.",
			"Deja una corona de pilares corruptos alrededor de un cráter hueco, como los dientes de un rey muerto.",
			Effect.HOLLOW_CROWN, 0x2B1B0F, 0xD4AF37, 0xFFF3B0,  1,  24, 0.0,  12, false, 0.50, 0.50, 0.0, Trail.RIBBON,  Anim.RINGS,  Anim.SHARDS,Cam.WOBBLE, Overlay.VIGNETTE,  1, 0.75f);
	s("static_storm", "Static Storm", "Tormenta Estática",
			"A violet storm hangs over the crater for a minute; lightning keeps fusing the ground into glass.",
			"Una tormenta violeta se queda sobre el cráter un minuto; los rayos siguen fundiendo el suelo en vidrio.",
			Effect.STATIC_STORM, 0x1A0B33, 0xB066FF, 0xF0E0FF,  2,  20, 0.8,   4, false, 0.40, 0.70, 0.3, Trail.SPARKS,  Anim.FLICKER,Anim.GLITCH,Cam.JITTER, Overlay.SCANLINES,  2, 0.85f);
	s("mirror_collapse", "Mirror Collapse", "Colapso Espejo",
			"The crater comes out inside out: a mountain of corrupted rock rises where the hole should be.",
			"El cráter sale del revés: una montaña de roca corrupta se levanta donde debería estar el agujero.",
			Effect.MIRROR_COLLAPSE, 0x0E2A3A,0xC0F0FF, 0xFFFFFF,  1,  30, 0.0,   0, true,  0.90, 1.30, 0.0, Trail.HELIX,   Anim.WARP,   Anim.PULSE, Cam.TILT,   Overlay.INVERT,     3, 1.10f);
	// Gravity Wound is one of the three effects cloudTwist passes through, so its 2.0 twist
	// reaches the cloud.
	s("gravity_wound", "Gravity Wound", "Herida Gravitatoria",
			"Gravity lets go: everything is lifted into the air, held there, and dropped from a height.",
			"La gravedad se suelta: todo se levanta en el aire, se queda flotando y cae desde lo alto.",
			Effect.GRAVITY_WOUND,0x0B1B3A, 0x4D7CFF, 0xCFE0FF,  2,  24, 2.0,   0, false, 0.30, 0.60, 0.0, Trail.HELIX,   Anim.RINGS,  Anim.WARP,  Cam.DRIFT,  Overlay.NONE,       3, 0.65f);
	s("ash_choir", "Ash Choir", "Coro de Ceniza",
			"Ash falls for minutes over a dead grey land while a distorted choir sings from the crater.",
			"Cae ceniza durante minutos sobre una tierra gris muerta mientras un coro distorsionado canta desde el cráter.",
			Effect.ASH_CHOIR,    0x3B3B3B, 0x9A9A9A, 0xEDEDED,  2,  36, 0.3,   0, false, 0.80, 0.90, 0.0, Trail.LINGER,  Anim.PULSE,  Anim.FLICKER,Cam.SWAY,   Overlay.VIGNETTE,  1, 0.60f);
	s("null_tide", "Null Tide", "Marea Nula",
			"A corrupted tidal wave rolls out: low ground floods with black water, sand turns to sludge.",
			"Sale un tsunami corrupto: lo bajo se inunda de agua negra y la arena se vuelve lodo.",
			Effect.NULL_TIDE,    0x061A2B, 0x00C2A8, 0xB8FFF2,  1,  40, 0.6,   0, false, 1.20, 0.30, 0.0, Trail.RIBBON,  Anim.WARP,   Anim.PULSE, Cam.SWAY,   Overlay.VIGNETTE,  3, 0.50f);
	s("bone_garden", "Bone Garden", "Jardín de Huesos",
			"Fossils and ribs break out of the ground; the dead walk in the crater for a while.",
			"Fósiles y costillas salen del suelo; los muertos caminan por el cráter durante un rato.",
			Effect.BONE_GARDEN,  0xE8E0C8, 0x6B5B3E, 0xFFF8E0,  1,  18, 0.0,  10, false, 0.60, 0.70, 0.2, Trail.BLOCKY,  Anim.SHARDS, Anim.PULSE, Cam.WOBBLE, Overlay.NONE,       1, 0.90f);
	s("fracture_engine", "Fracture Engine", "Motor de Fractura",
			"The ground breaks into huge plates that sink to different depths, leaving cliffs between them.",
			"El suelo se rompe en placas enormes que se hunden a distinta profundidad, dejando acantilados entre ellas.",
			Effect.FRACTURE_ENGINE,0x3A1F12,0xFF7A2E,0xFFE0B0,  1,  10, 0.0,   3, false, 0.60, 0.80, 0.5, Trail.SPARKS,  Anim.GLITCH, Anim.SHARDS,Cam.SHAKE,  Overlay.BARS,       0, 0.70f);
	s("chrono_rot", "Chrono Rot", "Podredumbre Crónica",
			"Time rots: everything in the zone slows to a crawl and the land ages a thousand years.",
			"El tiempo se pudre: todo en la zona va a cámara lenta y el terreno envejece mil años.",
			Effect.CHRONO_ROT,   0x2B2410, 0x7FFFD4, 0xE0FFF4,  2,  28, 1.0,   0, false, 0.50, 0.60, 0.0, Trail.LINGER,  Anim.WARP,   Anim.RINGS, Cam.DRIFT,  Overlay.SCANLINES,  3, 0.45f);
	s("eclipse_maw", "Eclipse Maw", "Fauces del Eclipse",
			"Bites a ring-shaped trench around ground zero, lined with obsidian teeth, and blinds the living.",
			"Muerde una zanja en anillo alrededor del centro, con dientes de obsidiana, y ciega a los vivos.",
			Effect.ECLIPSE_MAW,  0x0A0010, 0xFF2E2E, 0xFFB0B0,  1,  32, 0.0,  16, true,  0.40, 0.50, 0.0, Trail.PULSE,   Anim.RINGS,  Anim.FLICKER,Cam.SHAKE,  Overlay.INVERT,     0, 0.50f);
	s("rust_halo", "Rust Halo", "Halo de Óxido",
			"Rings of rust spread out: the land turns to oxidised copper and red clay, metal rots.",
			"Se extienden anillos de óxido: el terreno se vuelve cobre oxidado y arcilla roja, el metal se pudre.",
			Effect.RUST_HALO,    0x5A2E12, 0x3FBFA0, 0xFFD0A0,  2,  22, 0.0,   0, false, 0.60, 0.50, 0.0, Trail.RIBBON,  Anim.RINGS,  Anim.PULSE, Cam.WOBBLE, Overlay.VIGNETTE,  0, 0.80f);
	s("cinder_psalm", "Cinder Psalm", "Salmo de Brasas",
			"Veins of lava crack open across the land in a burning web and set every creature alight.",
			"Venas de lava se abren por el terreno en una red ardiente y prenden fuego a cada criatura.",
			Effect.CINDER_PSALM, 0x2A0800, 0xFF3D00, 0xFFE08A,  1,  30, 0.5,   0, false, 0.70, 0.70, 0.0, Trail.SPARKS,  Anim.PULSE,  Anim.FLICKER,Cam.SHAKE,  Overlay.VIGNETTE,  0, 0.75f);
	s("thorn_requiem", "Thorn Requiem", "Réquiem de Espinas",
			"A forest of corrupted thorns tears up out of the ground and impales whatever stands there.",
			"Un bosque de espinas corruptas brota del suelo y empala a lo que haya encima.",
			Effect.THORN_REQUIEM,0x1B2A0E, 0x9B30FF, 0xEAD0FF,  1,  12, 0.6,  14, false, 0.30, 1.00, 0.3, Trail.SPARKS,  Anim.SHARDS, Anim.GLITCH,Cam.JITTER, Overlay.BARS,       2, 0.90f);
	s("hex_lattice", "Hex Lattice", "Retícula Hex",
			"Walls of corrupted crystal rise in a hexagonal lattice across the land, a cage the size of a country.",
			"Muros de cristal corrupto se levantan en una retícula hexagonal por el terreno, una jaula del tamaño de un país.",
			Effect.HEX_LATTICE,  0x0B2B2B, 0x00FFAA, 0xD0FFF0,  1,   6, 0.0,   6, false, 0.50, 1.00, 0.8, Trail.BLOCKY,  Anim.GLITCH, Anim.RINGS, Cam.TILT,   Overlay.SCANLINES,  2, 1.20f);
	// Index 22, base radius about 2,000 × 500^(22/24) ≈ 595,000 after rounding, crater radius
	// 1,500.
	s("pale_monolith", "Pale Monolith", "Monolito Pálido",
			"Bleaches the world white as bone and leaves a colossal monolith standing at ground zero.",
			"Blanquea el mundo como el hueso y deja un monolito colosal en el punto cero.",
			Effect.PALE_MONOLITH,0xF0F0F0, 0x8A8A8A, 0xFFFFFF,  1,   4, 0.0,   0, false, 1.00, 2.00, 0.0, Trail.LINGER,  Anim.PULSE,  Anim.WARP,  Cam.DRIFT,  Overlay.INVERT,     1, 0.40f);
	// Spiral Schism's twist of 3.0 is the largest value and, being in cloudTwist's set, is
	// actually used.
	s("spiral_schism", "Spiral Schism", "Cisma Espiral",
			"Carves a spiral of trenches out of the crater, and the whole spiral slowly drags creatures round.",
			"Talla una espiral de zanjas desde el cráter, y la espiral entera arrastra a las criaturas en círculo.",
			Effect.SPIRAL_SCHISM,0x1F0A2E, 0xFF00FF, 0xFFC0FF,  3,  24, 3.0,   5, false, 0.40, 0.50, 0.2, Trail.HELIX,   Anim.RINGS,  Anim.GLITCH,Cam.SWAY,   Overlay.BARS,       3, 0.70f);
	// The last call, so index 24: base radius exactly 1,000,000, crater radius 1,600, and chaos()
	// returns every Chaos value.
	s("worldscar", "Worldscar", "Cicatriz del Mundo",
			"The last word: a scar across a hundred thousand blocks, every effect at once at the centre, and something crawls out.",
			"La última palabra: una cicatriz de cien mil bloques, todos los efectos a la vez en el centro, y algo sale arrastrándose.",
			Effect.WORLDSCAR,    0x100008, 0xFF0040, 0xFFFFFF,  3,  48, 1.2,  20, true,  0.90, 0.80, 0.5, Trail.LINGER,  Anim.GLITCH, Anim.SHARDS,Cam.SHAKE,  Overlay.INVERT,     0, 0.35f);
	// @formatter:on
	}

	/** A corrupted warhead, powered by one of the tiers. */
	public record Bomb(String id, String en, String es, String descEn, String descEs,
			String form, int parent, double crater) {
		/** The tier that powers it. */
		public Spec spec() { return LIST.get(parent); }
	}

	/**
	 * Filled by the second static block, which runs after LIST is complete, so parent indexes can
	 * already be resolved.
	 */
	private static final List<Bomb> BOMBS = new ArrayList<>();

	/**
	 * Unlike s, nothing here derives an index; parent is taken as given and is only checked when
	 * spec() calls LIST.get.
	 */
	private static void bomb(String id, String en, String es, String descEn, String descEs,
			String form, int parent, double crater) {
		// A parent outside 0..24 is accepted here and only fails later, as an
		// IndexOutOfBoundsException from spec().
		BOMBS.add(new Bomb(id, en, es, descEn, descEs, form, parent, crater));
	}

	static {
	// @formatter:off
	//                 id                        name (en / es)                  form         tier  crater
	bomb("corrupted_grenade", "Corrupted Grenade", "Granada Corrupta",
			"A hand-sized glitch: throws reality out of frame and leaves a crater no grenade should.",
			"Un glitch del tamaño de una mano: saca la realidad de cuadro y deja un cráter que ninguna granada debería.",
			"GRENADE", 2, 0.80);
	// Parent 21 is Hex Lattice, the tier whose effect matches this mine's lattice description.
	bomb("hex_mine", "Hex Mine", "Mina Hex",
			"Buried and waiting: when it goes off the ground is cut into a lattice of glowing hexagons.",
			"Enterrada y esperando: al estallar el suelo queda cortado en una red de hexágonos brillantes.",
			"MINE", 21, 1.00);
	bomb("plague_canister", "Plague Canister", "Bidón de la Plaga",
			"A drum of living corruption: the blast keeps crawling outwards long after the flash.",
			"Un bidón de corrupción viva: la explosión sigue arrastrándose mucho después del destello.",
			"CYLINDER", 4, 1.30);
	bomb("void_orb", "Void Orb", "Orbe del Vacío",
			"A sphere of nothing that blooms into a flower of erased ground.",
			"Una esfera de nada que florece en un terreno borrado.",
			"SPHERE", 1, 1.40);
	bomb("rift_torpedo", "Rift Torpedo", "Torpedo de la Grieta",
			"Tears a straight rift down to the deepslate, wider than the missile's.",
			"Abre una grieta recta hasta la pizarra profunda, más ancha que la del misil.",
			"TORPEDO", 3, 1.50);
	bomb("black_sun_bomb", "Black Sun Bomb", "Bomba Sol Negro",
			"A falling black sun: the sky goes dark, meteors rain and the ground burns to glass.",
			"Un sol negro que cae: el cielo se oscurece, llueven meteoritos y el suelo arde en cristal.",
			"GRAVITY", 5, 1.70);
	bomb("doom_case", "Doom Case", "Maletín del Juicio",
			"A briefcase that leaves a monolith and three aftershocks, each bigger than the last.",
			"Un maletín que deja un monolito y tres réplicas, cada una más grande que la anterior.",
			"SUITCASE", 22, 1.80);
	bomb("abyss_cone", "Abyss Cone", "Cono del Abismo",
			"A singularity in a shell: it swallows the land into a pit down to the bedrock.",
			"Una singularidad en una carcasa: se traga el terreno en un pozo hasta la roca madre.",
			"CONE", 0, 2.00);
	// Parent 24 is Worldscar, so this bomb inherits all chaos effects. Its crater is 1,600 × 2.20
	// = 3,520, the largest crater value for any id.
	bomb("apocalypse_core", "Apocalypse Core", "Núcleo del Apocalipsis",
			"The Worldscar without a rocket: every kind of chaos at once and the biggest crater of all.",
			"La Cicatriz del Mundo sin cohete: todo el caos a la vez y el cráter más grande de todos.",
			"SPHERE", 24, 2.20);
	// @formatter:on
	}

	/** Every corrupted warhead. */
	public static List<Bomb> bombs() { return Collections.unmodifiableList(BOMBS); }

	/** Looks a warhead up by id. Null if unknown. */
	public static Bomb bombById(String id) {
		// Linear scan over nine entries; equals is called on the stored id, so a null argument
		// just matches nothing and yields null.
		for (Bomb b : BOMBS) if (b.id().equals(id)) return b;
		return null;
	}

	/** Crater radius for an id, whether it names a bomb or a missile. */
	public static int craterOf(String id) {
		// Bomb ids are tried first, so a bomb scales its parent tier's crater by its own
		// multiplier.
		Bomb b = bombById(id);
		// For example, the Corrupted Grenade has parent 2 (crater 500) and multiplier 0.80, giving
		// 400.
		if (b != null) return (int) Math.round(b.spec().craterRadius() * b.crater());
		// By this point the id is not a bomb, so byId's bomb loop finds nothing and only the tier
		// scan can match.
		Spec s = byId(id);
		// An unknown id gives 0 rather than null, so callers cannot tell an unknown id from a
		// zero-radius crater.
		return s == null ? 0 : s.craterRadius();
	}

	/**
	 * Private constructor: all members are static and the class is never instantiated.
	 */
	private CorruptArsenal() {}

	/**
	 * Read-only view over the live list, in index order; callers can't add to or reorder the
	 * tiers.
	 */
	public static List<Spec> all() { return Collections.unmodifiableList(LIST); }

	/**
	 * floorMod wraps any int into range, so -1 gives Worldscar (24) and 25 gives Corrupted
	 * Singularity (0).
	 */
	public static Spec byIndex(int index) { return LIST.get(Math.floorMod(index, LIST.size())); }

	/** Looks up by id; a bomb id gives its tier. Null if unknown. */
	public static Spec byId(String id) {
		// Bomb ids win over tier ids if both ever match. The shown ids don't overlap, so today
		// each id resolves to just one entry.
		for (Bomb b : BOMBS) {
			if (b.id().equals(id)) return LIST.get(b.parent());
		}
		// Reached only when no bomb matched; returns the first tier with this id.
		for (Spec s : LIST) if (s.id().equals(id)) return s;
		return null;
	}
}
