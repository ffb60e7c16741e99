// Stand-in for dmzultra's TP door: in RPG mode, TP gains also feed RPG XP (1 XP per 100 TP).
package com.dmzultra.rpg;

import com.dragonminez.common.events.DMZEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TpDoor {
    private TpDoor() {}

    @SubscribeEvent
    public static void onTp(DMZEvent.TPGainEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && RpgMode.on(player) && event.getTpGain() > 0) {
            RpgService.grantXp(player, XpSource.TP, event.getTpGain());
        }
    }
}
