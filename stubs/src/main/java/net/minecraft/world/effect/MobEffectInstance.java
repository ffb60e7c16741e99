// Stand-in for Minecraft's MobEffectInstance (SRG names): effect, duration, amplifier; NBT with forge:id.
package net.minecraft.world.effect;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ticking only counts the duration down and ignores the entity and the callback, so no effect acts
 * on a tick, unlike Minecraft.
 */
public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }

    /** update: a stronger, or equally strong and longer, instance replaces this one's values. */
    public boolean m_19558_(MobEffectInstance other) {
        // A weaker but longer instance is dropped here, and the three flags change only together
        // with amplifier or duration. Minecraft keeps such an instance as a hidden effect and
        // updates those flags on their own.
        if (other.amplifier > amplifier || other.amplifier == amplifier && (duration != -1 && (other.duration == -1 || other.duration > duration))) {
            amplifier = other.amplifier;
            duration = other.duration;
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            return true;
        }
        return false;
    }

    /** tick: counts the duration down; false once it has run out (-1 lasts forever). */
    public boolean m_19552_(LivingEntity entity, Runnable onUpdate) {
        if (duration == -1) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    /** save */
    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128405_("Id", MobEffect.m_19459_(effect));
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        if (key != null) tag.m_128359_("forge:id", key.toString());
        return tag;
    }

    /** load: null for an unknown effect. */
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect effect = tag.m_128441_("forge:id")
                ? ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(tag.m_128461_("forge:id")))
                : MobEffect.m_19453_(tag.m_128451_("Id"));
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128445_("Amplifier"),
                tag.m_128471_("Ambient"), !tag.m_128441_("ShowParticles") || tag.m_128471_("ShowParticles"),
                !tag.m_128441_("ShowIcon") || tag.m_128471_("ShowIcon"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect == effect && m.duration == duration && m.amplifier == amplifier
                && m.ambient == ambient && m.visible == visible && m.showIcon == showIcon;
    }

    @Override public int hashCode() { return Objects.hash(effect, duration, amplifier, ambient); }

    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
