// Stand-in for dmzultra's quest TP hooks (no quests are active in this host).
package com.dmzultra.quest;

import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class QuestReward {
    private QuestReward() {}

    @SubscribeEvent
    public static void reserve(DMZEvent.TPGainEvent event) {
        // Quest TP reservations: no quest holds TP here.
    }

    @SubscribeEvent
    public static void pin(DMZEvent.TPGainEvent event) {
        // Quest TP pins: nothing pinned here.
    }
}
