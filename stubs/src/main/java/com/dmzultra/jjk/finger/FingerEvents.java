// Stand-in for dmzultra's cursed-finger heal hook (neutral).
package com.dmzultra.jjk.finger;

import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FingerEvents {
    private FingerEvents() {}

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Eaten fingers do not change healing here.
    }
}
