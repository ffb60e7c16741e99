// Stand-in for dmzultra's difficulty heal hook (no difficulty modifiers are active here).
package com.dmzultra.diffplus;

import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DiffHooks {
    private DiffHooks() {}

    @SubscribeEvent
    public static void heal(LivingHealEvent event) {
        // Healing is unmodified at the default difficulty.
    }
}
