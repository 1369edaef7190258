/*
 * Checks HeatSources.targetDelta through a one-source entry, with air fixed at 290 K. Probe
 * exposes one value through the getters named by be_active and kinetic paths. Sound is a sound
 * instance noted into RunningSounds and, for loops, added to the sound manager's playing set. Both
 * of those are shared static state, so the @AfterEach method clears them after every test.
 */
package ru.rennonor.vistathermal.client.thermal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

/** HeatSources.targetDelta: running (50 K) or idle (5 K) by filter, live state, sound, motion and speed. */
class HeatSourcesTest {
    static final BooleanProperty LIT = BooleanProperty.create("lit");
    /**
     * A lit and an unlit state of a block that has only the lit property.
     */
    static final BlockState ON = new Block(LIT).defaultBlockState().setValue(LIT, true), OFF = ON.setValue(LIT, false);
    static final Minecraft MC = Minecraft.getInstance();

    enum Mode { OFF, SMOULDERING, ON }

    /**
     * Its private field is read by the field:hidden path from a Probe, which is a subclass.
     */
    static class Base extends BlockEntity {
        private final Object hidden = true;
        /**
         * The block entity type is null; the tests only need a position and a state.
         */
        Base() { super(null, BlockPos.ZERO, OFF); }
    }

    /**
     * Both getters return the wrapped value, so the state and speed probes read the same thing;
     * getNothing returns null for the null-mid-path case.
     */
    static class Probe extends Base {
        final Object value;
        Probe(Object value) { this.value = value; }
        public Object getState() { return value; }
        public Object getSpeed() { return value; }
        public Object getNothing() { return null; }
    }

    /**
     * The location is always t:engine, and x is mutable so a test can move a loop after it has
     * been noted.
     */
    static class Sound implements SoundInstance {
        double x;
        final boolean looping;
        Sound(double x, boolean looping) { this.x = x; this.looping = looping; }
        public ResourceLocation getLocation() { return ResourceLocation.parse("t:engine"); }
        public double getX() { return x; }
        public double getY() { return 0; }
        public double getZ() { return 0; }
        public boolean isLooping() { return looping; }
    }

    /**
     * Wraps the given fields in a source with heat_delta 50 and idle_delta 5, parsed through
     * HeatSourceConfig.
     */
    static HeatSourceConfig.Entry entry(String json) {
        return HeatSourceConfig.parse(new StringReader("{sources:[{mod:'t',heat_delta:50,idle_delta:5," + json + "}]}")).entries.get(0);
    }

    /**
     * A BlockEntity argument is used as it is, null stays null, and any other value is wrapped in
     * a Probe. where holds the positions to listen at.
     */
    static float delta(String json, BlockState state, Object be, boolean moving, double... where) {
        BlockEntity b = be instanceof BlockEntity e ? e : be == null ? null : new Probe(be);
        return HeatSources.targetDelta(state, b, moving, entry(json), 290f, where);
    }

    @AfterEach
    void quiet() {
        RunningSounds.clear();
        MC.getSoundManager().playing.clear();
    }

    @Test
    void filterAlwaysAndUnconditionedEntries() {
        // The filter value has a leading space, upper case and an alternative, and the lit state
        // still matches it.
        String filter = "active_when:{lit:' TRUE | on'}";
        assertEquals(50, delta(filter, ON, null, false));
        // Moving does not help, because this entry has no when_moving.
        assertEquals(5, delta(filter, OFF, null, true));
        assertEquals(50, delta(filter, new Block().defaultBlockState(), null, false), "a missing property filters nothing");
        assertEquals(50, delta(filter + ",always:true", OFF, null, false));
        // temp and idle_temp are absolute, so the delta is taken from the 290 K air: 350 − 290 =
        // 60 when moving and 280 − 290 = −10 when not.
        assertEquals(60, delta("temp:350,idle_temp:280,when_moving:true", ON, null, true), "absolute temperatures");
        assertEquals(-10, delta("temp:350,idle_temp:280,when_moving:true", ON, null, false));
    }

    @Test
    void liveStateProbeReadsFlagsNumbersEnumsAndCountsUnreadableAsRunning() {
        // These values read as running: true, 1e-3, Mode.ON and unreadable text.
        for (Object v : new Object[] {true, 1e-3, Mode.ON, "text"}) assertEquals(50, delta("be_active:'getState'", ON, v, false), "" + v);
        // These values read as idle: false, 0, the tiny 5e-5, Mode.OFF and SMOULDERING.
        for (Object v : new Object[] {false, 0, 5e-5, Mode.OFF, Mode.SMOULDERING}) assertEquals(5, delta("be_active:'getState'", ON, v, false), "" + v);
        // A getter that returns null reads as idle, unlike a null partway through the path.
        assertEquals(5, delta("be_active:'getState'", ON, new Probe(null), false));
        assertEquals(50, delta("be_active:'getState'", ON, null, false), "no block entity");
        assertEquals(50, delta("be_active:'getMissing'", ON, false, false));
        assertEquals(50, delta("be_active:'getNothing.isEmpty'", ON, false, false), "null mid-path");
        assertEquals(50, delta("be_active:'field:hidden'", ON, false, false), "inherited private field");
        // The block-state filter is checked as well: OFF fails lit:'true', so the entry idles even
        // though the probe says true.
        assertEquals(5, delta("be_active:'getState',active_when:{lit:'true'}", OFF, true, false));
        assertTrue(HeatSources.isLifted(new Probe(true), entry("lifted:'getState'")));
        // isLifted accepts a Boolean true; the string "yes" does not count.
        assertFalse(HeatSources.isLifted(new Probe("yes"), entry("lifted:'getState'")));
    }

    @Test
    void soundsMotionAndSpeed() {
        String heard = "sounds:['t:engine'],sound_radius:4,sound_hold:30";
        // A non-looping sound heard at the origin.
        RunningSounds.note(new Sound(0, false));
        // Positions come as x,y,z triples; the second triple, (3,0,0), is within sound_radius 4.
        assertEquals(50, delta(heard, ON, null, false, 9, 9, 9, 3, 0, 0));
        // (5,0,0) is out of range, and the lone trailing 3 is not a full position.
        assertEquals(5, delta(heard, ON, null, false, 5, 0, 0, 3));
        assertEquals(5, delta(heard, ON, null, false, (double[]) null));
        // Only sound ids listed in sounds count.
        assertEquals(5, delta("sounds:['t:other'],sound_radius:4", ON, null, false, 0, 0, 0));
        RunningSounds.clear();
        Sound loop = new Sound(100, true);
        RunningSounds.note(loop);
        MC.getSoundManager().playing.add(loop);
        loop.x = 1;
        // Noted at x 100 but now at x 1 and still in the playing set, the loop counts at its
        // current position, within 4 of the origin.
        assertEquals(50, delta(heard, ON, null, false, 0, 0, 0), "a playing loop counts where it is now");
        MC.getSoundManager().playing.clear();
        // Once it is out of the playing set, its position when noted (100) is used, and that is
        // out of range.
        assertEquals(5, delta(heard, ON, null, false, 0, 0, 0), "a stopped one where it was heard");

        assertEquals(50, delta("when_moving:true", ON, null, true));
        assertEquals(5, delta("when_moving:true", ON, null, false));
        // kinetic_rpm 128 at speed −64 uses the magnitude: 5 + (64/128) × (50 − 5) = 27.5.
        assertEquals(27.5f, delta("kinetic_rpm:128", ON, -64f, false));
        // 512 rpm is four times the reference, and the delta is capped at the full 50.
        assertEquals(50, delta("kinetic_rpm:128", ON, 512, false));
        assertEquals(50, delta("kinetic_rpm:128", ON, "fast", false), "unreadable speed");
        assertEquals(50, delta("kinetic_rpm:128", ON, null, false));
    }
}
