// Stand-in for dmzultra's cursed-tool hits: soul-cut players cannot heal until the cut ends (level game time).
package com.dmzultra.jjk.tools;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ToolHits {
    private static final Map<UUID, Cut> SOUL_CUT = new ConcurrentHashMap<>();

    private ToolHits() {}

    public static void cut(UUID target, float damage, long until) { SOUL_CUT.put(target, new Cut(damage, until)); }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Cut cut = SOUL_CUT.get(player.m_20148_());
        if (cut != null && cut.until > player.m_9236_().m_46467_()) event.setCanceled(true);
    }

    static final class Cut {
        private final float damage;
        private final long until;

        Cut(float damage, long until) { this.damage = damage; this.until = until; }
    }
}
