package ru.rennonor.vistathermal.client.thermal;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;

import ru.rennonor.vistathermal.thermal.HeatSourceConfig;

/** Recently heard sounds with their world positions. */
final class RunningSounds {
    private RunningSounds() {
    }

    private record Heard(SoundInstance sound,
                         double x, double y, double z, long nanos) {
    }

    private static final ArrayDeque<Heard> RECENT = new ArrayDeque<>();
    private static final int MAX = 512;
    /** Entries older than this are dropped unless still playing. */
    private static final long KEEP_NANOS = 30_000_000_000L;

    /**
     * Oldest entries are evicted first once 512 are held, even if still playing.
     */
    static void note(SoundInstance sound) {
        if (RECENT.size() >= MAX) {
            RECENT.pollFirst();
        }
        RECENT.addLast(new Heard(sound,
                sound.getX(), sound.getY(), sound.getZ(), System.nanoTime()));
    }

    /**
     * Whether one of the entry's sounds was heard within its radius. A one-shot
     * counts at its recorded position within the hold time; a looping or
     * ticking sound that is still playing counts at its current position.
     */
    static boolean heard(HeatSourceConfig.Entry e, double x, double y, double z) {
        if (RECENT.isEmpty()) {
            return false;
        }
        long now = System.nanoTime();
        SoundManager manager =
                Minecraft.getInstance().getSoundManager();
        double r2 = (double) e.soundRadius() * e.soundRadius();
        // soundHold is in seconds; e.g. 1.5 becomes 1,500,000,000 ns.
        long hold = (long) (e.soundHold() * 1_000_000_000.0);
        Iterator<Heard> it = RECENT.iterator();
        while (it.hasNext()) {
            Heard h = it.next();
            boolean continuous = h.sound.isLooping()
                    || h.sound instanceof TickableSoundInstance;
            // Only looping or ticking sounds are checked as active; one-shots rely on their age
            // alone.
            boolean playing = continuous && manager.isActive(h.sound);
            long age = now - h.nanos;
            // Expired entries are pruned during lookups, so the deque shrinks only when heard is
            // called.
            if (age > KEEP_NANOS && !playing) {
                it.remove();
                continue;
            }
            if ((age > hold && !playing) || !e.sounds().contains(h.sound.getLocation())) {
                continue;
            }
            // A still-playing sound may move, so its live position is used instead of the recorded
            // one.
            double sx = playing ? h.sound.getX() : h.x;
            double sy = playing ? h.sound.getY() : h.y;
            double sz = playing ? h.sound.getZ() : h.z;
            double dx = sx - x;
            double dy = sy - y;
            double dz = sz - z;
            if (dx * dx + dy * dy + dz * dz <= r2) {
                return true;
            }
        }
        return false;
    }

    static void clear() {
        RECENT.clear();
    }
}
