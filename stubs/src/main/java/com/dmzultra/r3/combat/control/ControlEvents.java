// Stand-in for dmzultra's control effect hook (no control effects are blocked here).
package com.dmzultra.r3.combat.control;

import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ControlEvents {
    private ControlEvents() {}

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Effects stay applicable; control immunity is not modelled.
    }
}
