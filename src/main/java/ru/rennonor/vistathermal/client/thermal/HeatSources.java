package ru.rennonor.vistathermal.client.thermal;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.jetbrains.annotations.Nullable;

import ru.rennonor.vistathermal.CameraMod;
import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

/**
 * Loads the heat-source scheme from resources and answers "what is this
 * block's thermal contribution?".
 *
 * A block is a candidate if it is listed in an entry; otherwise it has no
 * entry and is never tested.
 *
 * A missing or unparsable scheme resolves to an empty config rather than
 * throwing into the render path.
 */
@EventBusSubscriber(modid = "vista_thermal_camera", value = Dist.CLIENT)
public final class HeatSources {

	private HeatSources() {
	}

	private static volatile HeatSourceConfig config = HeatSourceConfig.EMPTY;

	@Nullable
	private static volatile Map<Block, HeatSourceConfig.Entry> byBlock;
	@Nullable
	private static volatile Set<ResourceLocation> gunSounds;
	@Nullable
	private static volatile Set<ResourceLocation> runningSounds;

	@SubscribeEvent
	public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
		event.registerReloadListener((ResourceManagerReloadListener) HeatSources::load);
	}

	private static void load(ResourceManager manager) {
		var file = ResourceLocation.fromNamespaceAndPath("vista_thermal_camera", "thermal/heat_sources.json");
		// Stays EMPTY when the file is absent or fails to parse, so every block then becomes a
		// non-candidate.
		HeatSourceConfig cfg = HeatSourceConfig.EMPTY;
		Optional<Resource> res = manager.getResource(file);
		if (res.isPresent()) {
			try (Reader reader = res.get().openAsReader()) {
				cfg = HeatSourceConfig.parse(reader);
			} catch (Exception e) {
				CameraMod.LOG.error("[vista_thermal_camera] bad {}, thermal heat sources disabled", file, e);
			}
		}
		// config is published before the derived caches are cleared, so a rebuild triggered after
		// the clear always sees the new config.
		config = cfg;
		byBlock = null;
		gunSounds = null;
		runningSounds = null;
	}

	public static HeatSourceConfig config() {
		return config;
	}

	// ---- per-block matching -----------------------------------------------

	private static Map<Block, HeatSourceConfig.Entry> map() {
		// Built lazily from a single read of the volatile field; racing threads may each build a
		// map, but every map is built from the same config, so whichever is stored last is
		// equivalent.
		Map<Block, HeatSourceConfig.Entry> m = byBlock;
		if (m == null) {
			Map<Block, HeatSourceConfig.Entry> built = new IdentityHashMap<>();
			for (HeatSourceConfig.Entry e : config.entries) {
				for (ResourceLocation id : e.blocks()) {
					// putIfAbsent lets the first entry listing a block win; later entries naming
					// the same block are ignored, and ids not in the block registry are skipped.
					BuiltInRegistries.BLOCK.getOptional(id).ifPresent(b -> built.putIfAbsent(b, e));
				}
			}
			m = built;
			// load() nulls this so the next lookup rebuilds from the new config.
			byBlock = built;
		}
		return m;
	}

	/** Entry for this block, or null if it has no thermal footprint. */
	@Nullable
	public static HeatSourceConfig.Entry entry(BlockState state) {
		return map().get(state.getBlock());
	}

	/**
	 * True if the scanner should bother probing this block at all: it has a scheme
	 * entry.
	 */
	public static boolean isCandidate(BlockState state) {
		return map().containsKey(state.getBlock());
	}

	// ---- contribution -----------------------------------------------------

	/**
	 * The temperature delta this block should drive its cell toward this tick:
	 * the running value when active, the idle value when not, or a blend of the
	 * two by rotation speed for kinetic entries. An unreadable activity probe
	 * counts as running.
	 *
	 * @param moving true when this block is itself changing state this tick
	 * @param where  absolute sound positions audible at the block (flat x,y,z
	 *               triples)
	 */
	public static float targetDelta(BlockState state, @Nullable BlockEntity be, boolean moving,
			HeatSourceConfig.Entry e, float airK, @Nullable double[] where) {
		float run = e.runningDelta(airK);
		float idle = e.idleDelta(airK);
		// No activity check: always running.
		if (e.always()) {
			return run;
		}
		// Activity conditions gate the RUNNING state; an entry with no filter and no
		// condition has it.
		if (!matchesFilter(state, e)) {
			return idle; // excluded property value (e.g. off) → off value.
		}
		if (!e.hasCondition()) {
			return run;
		}
		// Cheapest/most decisive signals first.
		if (e.beActive() != null && probe(be, e.beActive())) {
			return run; // live, true-reading activity flag.
		}
		if (!e.sounds().isEmpty() && where != null) {
			// i + 2 < length skips a trailing partial triple, so a malformed array never reads
			// past its end.
			for (int i = 0; i + 2 < where.length; i += 3) {
				if (RunningSounds.heard(e, where[i], where[i + 1], where[i + 2])) {
					return run;
				}
			}
		}
		if (e.whenMoving() && moving) {
			return run;
		}
		if (e.kineticRpm() > 0f) {
			// Without a block entity the speed is unreadable and the branch falls through to
			// running.
			double rpm = be == null ? Double.NaN : probeNumber(be, "getSpeed");
			if (Double.isNaN(rpm)) {
				return run; // unreadable → assume on while enabled.
			}
			// Share is clamped to 1, so spinning faster than kineticRpm never exceeds the running
			// value; e.g. rpm -64 with kineticRpm 128 gives share 0.5, halfway between idle and
			// run.
			float share = (float) Math.min(1.0, Math.abs(rpm) / e.kineticRpm());
			return idle + (run - idle) * share;
		}
		// A filtered/conditioned block with no readable signal: idle.
		return idle;
	}

	/** Every activeWhen needle matches (an absent property filters nothing). */
	private static boolean matchesFilter(BlockState state, HeatSourceConfig.Entry e) {
		for (Map.Entry<String, String> w : e.activeWhen().entrySet()) {
			Property<?> prop = state.getBlock().getStateDefinition().getProperty(w.getKey());
			// A property the block does not have passes the filter rather than failing it.
			if (prop == null) {
				continue;
			}
			String actual = valueName(state, prop);
			boolean match = false;
			// A needle may list alternatives separated by '|', compared case-insensitively after
			// trimming, e.g. "lit|on".
			for (String v : w.getValue().split("\\|")) {
				if (v.trim().equalsIgnoreCase(actual)) {
					match = true;
					break;
				}
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For {@code lifted}: the live state it names is true → contributes nothing.
	 */
	static boolean isLifted(@Nullable BlockEntity be, HeatSourceConfig.Entry e) {
		if (be == null || e.lifted() == null) {
			return false;
		}
		Object v = read(be, e.lifted());
		// Only a Boolean true lifts; FAILED, null or non-boolean values do not.
		return v instanceof Boolean b && b;
	}

	private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> prop) {
		return prop.getName(state.getValue(prop));
	}

	// ---- live-state probing -----------------------------------------------

	/**
	 * A resolved live-state accessor, keyed by the runtime class and step name. A
	 * failed resolution is cached as {@link #NO_PROBE} so a bad path is reflected
	 * over only once.
	 */
	private record ProbeKey(Class<?> type, String name) {
	}

	private static final Map<ProbeKey, Object> PROBES = new ConcurrentHashMap<>();
	private static final Object NO_PROBE = new Object();
	private static final Object FAILED = new Object();

	/**
	 * Resolve a dotted live-state path and read it as an activity flag; a missing
	 * block entity or an unreadable path counts as active.
	 */
	private static boolean probe(@Nullable BlockEntity be, String name) {
		if (be == null) {
			return true;
		}
		Object v = read(be, name);
		if (v == FAILED) {
			return true;
		}
		if (v instanceof Boolean b) {
			return b;
		}
		// Non-boolean state value: treat a present, non-"off" value as active.
		if (v instanceof Number n) {
			// Values within 1e-4 of zero count as inactive, so float noise around zero does not
			// read as running.
			return Math.abs(n.doubleValue()) > 1e-4;
		}
		if (v instanceof Enum<?> en) {
			String s = en.name();
			// These enum names are the only ones treated as inactive; any other constant counts as
			// active.
			return !s.equals("NONE") && !s.equals("OFF") && !s.equals("SMOULDERING") && !s.equals("INACTIVE");
		}
		// Any other non-null object counts as active; null reads as inactive.
		return v != null;
	}

	/** Read a live-state path as a number; NaN if it is unreadable or not numeric. */
	static double probeNumber(BlockEntity be, String name) {
		Object v = read(be, name);
		return v instanceof Number n ? n.doubleValue() : Double.NaN;
	}

	/**
	 * Walk a dotted path one step at a time, each step a no-arg method or a
	 * {@code field:}-prefixed field; returns {@link #FAILED} if any step fails.
	 */
	private static Object read(Object target, String chain) {
		Object cur = target;
		// Each dot starts a new step resolved against the class of the previous step's result,
		// e.g. "getLevel.isClientSide" calls getLevel() and then isClientSide() on what it
		// returns.
		for (String step : chain.split("\\.")) {
			// A null mid-path yields FAILED, so probe() treats it as active and probeNumber()
			// returns NaN.
			if (cur == null) {
				return FAILED;
			}
			ProbeKey key = new ProbeKey(cur.getClass(), step);
			// computeIfAbsent caches both hits and misses per runtime class and step, so each path
			// is reflected over once per class; subclasses get their own keys because the key uses
			// cur.getClass().
			Object handle = PROBES.computeIfAbsent(key, HeatSources::findProbe);
			if (handle == NO_PROBE) {
				return FAILED;
			}
			try {
				cur = handle instanceof Method m ? m.invoke(cur) : ((Field) handle).get(cur);
			} catch (Throwable t) {
				// A probe that throws once is replaced by NO_PROBE, so that step on that class
				// reads as FAILED from then on, even if the throw was transient.
				PROBES.put(key, NO_PROBE);
				return FAILED;
			}
		}
		return cur;
	}

	private static Object findProbe(ProbeKey key) {
		String name = key.name();
		try {
			if (name.startsWith("field:")) {
				String f = name.substring("field:".length());
				// The walk up the superclass chain stops before Object, so members declared only
				// on Object are never matched.
				for (Class<?> c = key.type(); c != null && c != Object.class; c = c.getSuperclass()) {
					try {
						Field field = c.getDeclaredField(f);
						field.setAccessible(true);
						return field;
					} catch (NoSuchFieldException ignored) {
					}
				}
				return NO_PROBE;
			}
			for (Class<?> c = key.type(); c != null && c != Object.class; c = c.getSuperclass()) {
				try {
					Method m = c.getDeclaredMethod(name);
					m.setAccessible(true);
					return m;
				} catch (NoSuchMethodException ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
		return NO_PROBE;
	}

	public static boolean isGunSound(ResourceLocation id) {
		Set<ResourceLocation> s = gunSounds;
		if (s == null) {
			// Copied from config on first use after each reload and then reused until load()
			// clears it.
			s = new HashSet<>(config.gunSounds);
			gunSounds = s;
		}
		return s.contains(id);
	}

	public static boolean isRunningSound(ResourceLocation id) {
		Set<ResourceLocation> s = runningSounds;
		if (s == null) {
			// The union of every entry's sounds, so a sound listed by any entry counts as running.
			s = new HashSet<>();
			for (HeatSourceConfig.Entry e : config.entries) {
				s.addAll(e.sounds());
			}
			runningSounds = s;
		}
		return s.contains(id);
	}
}
