// Stand-in for dmzultra's difficulty rewards: a per-thread "dying" flag set while a kill is being rewarded.
package com.dmzultra.diffplus;

import com.dmzultra.rpg.RpgEvent;
import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DiffRewards {
    private static final ThreadLocal<Boolean> DYING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private DiffRewards() {}

    @SubscribeEvent
    public static void killTp(DMZEvent.TPGainEvent event) {
        // Kill bonuses apply only while a death is being rewarded (DYING); no kill is rewarded here.
    }

    @SubscribeEvent
    public static void xp(RpgEvent.XpGain event) {
        // Same for RPG XP: no kill bonus outside a reward.
    }
}
