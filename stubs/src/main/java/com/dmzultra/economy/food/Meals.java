// Stand-in for dmzultra's meal buffs: a well-fed player (PlayerPersisted.dmzultra_meals.Fed) gets +10% RPG XP.
package com.dmzultra.economy.food;

import com.dmzultra.host.Persisted;
import com.dmzultra.rpg.RpgEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class Meals {
    private Meals() {}

    @SubscribeEvent
    public static void xp(RpgEvent.XpGain event) {
        if (Persisted.peek(event.player(), "dmzultra_meals").m_128471_("Fed")) event.setAmount(event.amount() * 1.1D);
    }
}
