// Stand-in for dmzultra's quality-of-life wishes offered by the Space Super Shenron.
package com.dmzultra.ultraqol.wish;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class QolWishes {
    public static final String NIGHT_VISION = "qol_night_vision";

    private QolWishes() {}

    public static boolean owns(String id) { return NIGHT_VISION.equals(id); }

    /** Ten minutes of night vision; the wish name, or null for an id this class does not own. */
    public static Component grant(ServerPlayer player, String id, int epoch) {
        if (!owns(id)) return null;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 20 * 60 * 10, 0));
        return Component.m_237115_("wish.dmzultra.qol.night_vision");
    }
}
