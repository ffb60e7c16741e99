// Stand-in for dmzultra's realism TP listener: realism mode halves TP gains.
package com.dmzultra.progression.realism;

import com.dmzultra.host.Hosts;
import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RealismEvents {
    private RealismEvents() {}

    @SubscribeEvent
    public static void tp(DMZEvent.TPGainEvent event) {
        if (Hosts.realism() == RealismService.INSTANCE && RealismService.INSTANCE.enabled()) event.setTpGain(event.getTpGain() / 2);
    }
}
