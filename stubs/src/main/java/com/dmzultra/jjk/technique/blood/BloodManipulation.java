// Stand-in for dmzultra's Blood Manipulation technique and its effect hook.
package com.dmzultra.jjk.technique.blood;

import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BloodManipulation {
    private BloodManipulation() {}

    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void effect(MobEffectEvent.Applicable event) {
            // Blood Manipulation users are not immune to any effect here.
        }
    }
}
