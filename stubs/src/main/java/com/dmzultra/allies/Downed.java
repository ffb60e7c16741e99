// Stand-in for dmzultra's downed state: downed players cannot be healed until revived.
package com.dmzultra.allies;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class Downed {
    private static final Set<UUID> DOWN = ConcurrentHashMap.newKeySet();

    private Downed() {}

    public static boolean isDown(Player player) { return DOWN.contains(player.m_20148_()); }

    public static void setDown(Player player, boolean down) {
        if (down) DOWN.add(player.m_20148_()); else DOWN.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void healed(LivingHealEvent event) {
        if (event.getEntity() instanceof Player player && isDown(player)) event.setCanceled(true);
    }
}
