// Stand-in for dmzultra's sub-race TP hook (no sub-race TP bonuses here).
package com.dmzultra.race.subrace;

import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SubRaceService {
    private SubRaceService() {}

    @SubscribeEvent
    public static void onTp(DMZEvent.TPGainEvent event) {
        // Sub-race TP bonuses are not modelled.
    }
}
