// Stand-in for dmzultra's hooks for other mods on TP gains and RPG XP (no other mods hooked here).
package com.dmzultra.mods;

import com.dmzultra.rpg.RpgEvent;
import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ModHooks {
    private ModHooks() {}

    @SubscribeEvent
    public static void tp(DMZEvent.TPGainEvent event) {
        // No companion mod adjusts TP gains in this installation.
    }

    @SubscribeEvent
    public static void xp(RpgEvent.XpGain event) {
        // No companion mod adjusts RPG XP in this installation.
    }
}
