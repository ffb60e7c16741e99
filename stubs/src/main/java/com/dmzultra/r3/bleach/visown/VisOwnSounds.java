// Stand-in for dmzultra's Visored sound hook (no sound swaps here).
package com.dmzultra.r3.bleach.visown;

import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class VisOwnSounds {
    private VisOwnSounds() {}

    @SubscribeEvent
    public static void onSoundAt(PlayLevelSoundEvent.AtPosition event) {
        // Sounds are left as they are.
    }
}
