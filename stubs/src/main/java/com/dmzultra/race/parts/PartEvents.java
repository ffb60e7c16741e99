// Stand-in for dmzultra's race part heal hook (race heal modifiers are neutral here).
package com.dmzultra.race.parts;

import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PartEvents {
    private PartEvents() {}

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // The dispatched parts leave healing unchanged (RaceSkillPart defaults).
    }
}
