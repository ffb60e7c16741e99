// Stand-in for Minecraft's SoundEvents (SRG names): the sounds the mod refers to.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** A player sound; callers only pass it along. */
    public static final SoundEvent f_12496_ = SoundEvent.m_262824_(new ResourceLocation("entity.player.levelup"));

    private SoundEvents() {}
}
