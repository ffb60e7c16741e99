// Stand-in for dmzultra's vessel effect hook (no vessel immunities here).
package com.dmzultra.jjk.vessel;

import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class VesselService {
    private VesselService() {}

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        // Vessels take effects normally here.
    }
}
