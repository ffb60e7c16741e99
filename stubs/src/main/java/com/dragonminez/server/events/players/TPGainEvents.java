// Stand-in for DragonMineZ's TPGainEvents: DMZ's own TPGainEvent handler, applying the STORY bonus to unboosted gains.
package com.dragonminez.server.events.players;

import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TPGainEvents {
    private TPGainEvents() {}

    @SubscribeEvent
    public static void onTPGain(DMZEvent.TPGainEvent event) {
        if (event.isBoosted() || event.getPlayer() == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, event.getPlayer())
                .ifPresent(data -> event.setTpGain(data.calculateTPGain(event.getTpGain(), TpSource.STORY)));
    }
}
