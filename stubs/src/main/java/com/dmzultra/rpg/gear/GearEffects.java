// Stand-in for dmzultra's gear XP effects (no XP gear in this host).
package com.dmzultra.rpg.gear;

import com.dmzultra.rpg.RpgEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GearEffects {
    private GearEffects() {}

    @SubscribeEvent
    public static void xp(RpgEvent.XpGain event) {
        // No equipped gear changes RPG XP here.
    }
}
