// Stand-in for dmzultra's Z1 heal hook (neutral).
package com.dmzultra.race.subrace.z1;

import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class Z1Events {
    private Z1Events() {}

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Z1 healing is neutral.
    }
}
