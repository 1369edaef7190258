// Stand-in for NeoForge's PlaySoundEvent (net.neoforged.neoforge.client.event.sound): a sound about to play.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;

    public PlaySoundEvent(SoundInstance originalSound) {
        this.originalSound = originalSound;
    }

    public SoundInstance getOriginalSound() {
        return originalSound;
    }
}
