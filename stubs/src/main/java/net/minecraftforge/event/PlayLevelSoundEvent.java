// Stand-in for Forge's PlayLevelSoundEvent: a sound about to play in a level (cancelable).
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's event, this stub offers no getters or setters for the level, sound, source,
 * volume, pitch or position, so listeners can only cancel it.
 */
@Cancelable
public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float volume;
    private float pitch;

    public PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
    }


    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

    }
}
