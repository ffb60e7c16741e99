// Stand-in for dmzultra's Cero sound hook (no sound swaps here).
package com.dmzultra.r3.soulreaper.moves.cero;

import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CeroSwap {
    private CeroSwap() {}

    @SubscribeEvent
    public static void onSoundAt(PlayLevelSoundEvent.AtPosition event) {
        // Sounds are left as they are.
    }
}
