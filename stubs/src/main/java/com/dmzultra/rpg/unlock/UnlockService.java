// Stand-in for dmzultra's level unlocks (features unlocked by RPG level; none are modelled here).
package com.dmzultra.rpg.unlock;

import com.dmzultra.rpg.RpgEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class UnlockService {
    private UnlockService() {}

    @SubscribeEvent
    public static void levelUp(RpgEvent.LevelUp event) {
        // Level-gated features are not modelled; the level itself lives in the RPG record.
    }
}
