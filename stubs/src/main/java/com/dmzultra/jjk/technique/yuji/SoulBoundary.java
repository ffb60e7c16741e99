// Stand-in for dmzultra's soul boundary: held players cannot heal until the hold (server tick) is due.
package com.dmzultra.jjk.technique.yuji;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SoulBoundary {
    /** Player -> server tick the hold is released. */
    private static final Map<UUID, Long> HELD = new ConcurrentHashMap<>();

    private SoulBoundary() {}

    public static void hold(UUID player, long until) { HELD.put(player, until); }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Long until = HELD.get(player.m_20148_());
        if (until != null && until > player.f_8924_.m_129921_()) event.setCanceled(true);
    }
}
