// Stand-in for dmzultra's Twilight Verdict marks: marked players cannot heal until the mark ends (server tick).
package com.dmzultra.race.hooks.glind;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TwilightVerdict {
    private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();

    private TwilightVerdict() {}

    public static void mark(UUID target, UUID by, long until) { MARKS.put(target, new Mark(by, until)); }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Mark mark = MARKS.get(player.m_20148_());
        if (mark != null && mark.until > player.f_8924_.m_129921_()) event.setCanceled(true);
    }

    static final class Mark {
        private final UUID by;
        private final long until;

        Mark(UUID by, long until) { this.by = by; this.until = until; }
    }
}
