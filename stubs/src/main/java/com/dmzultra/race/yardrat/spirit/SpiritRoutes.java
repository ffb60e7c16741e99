// Stand-in for dmzultra's Yardrat spirit routes (no Yardrat routes unlock by level here).
package com.dmzultra.race.yardrat.spirit;

import com.dmzultra.rpg.RpgEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SpiritRoutes {
    private SpiritRoutes() {}

    @SubscribeEvent
    public static void onLevelUp(RpgEvent.LevelUp event) {
        // Spirit routes are Yardrat-only content; nothing is unlocked in this host.
    }
}
