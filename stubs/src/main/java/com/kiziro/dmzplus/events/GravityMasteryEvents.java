// Stand-in for DMZ Plus's Gravity Mastery TP listener: a TP gain is raised by the configured maximum multiplier
// (the stand-in grants every player full mastery; at 1.0 the gain stays as it is).
package com.kiziro.dmzplus.events;

import com.dragonminez.common.events.DMZEvent;
import com.kiziro.dmzplus.config.DMZPlusConfig;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GravityMasteryEvents {
    private GravityMasteryEvents() {}

    @SubscribeEvent
    public static void onTpGain(DMZEvent.TPGainEvent event) {
        double multiplier = DMZPlusConfig.GRAVITY_MASTERY_MAX_TP_MULTIPLIER.get();
        if (multiplier != 1.0D) event.setTpGain((int) Math.min(Integer.MAX_VALUE, event.getTpGain() * multiplier));
    }
}
