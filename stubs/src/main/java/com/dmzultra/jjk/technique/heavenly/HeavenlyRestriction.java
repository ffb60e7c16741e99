// Stand-in for dmzultra's Heavenly Restriction and its effect hook.
package com.dmzultra.jjk.technique.heavenly;

import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class HeavenlyRestriction {
    private HeavenlyRestriction() {}

    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void effect(MobEffectEvent.Applicable event) {
            // Effect immunity of restricted players is not modelled.
        }
    }
}
