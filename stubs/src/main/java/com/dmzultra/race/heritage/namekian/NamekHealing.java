// Stand-in for dmzultra's Namekian regeneration: players regenerating until a game time.
package com.dmzultra.race.heritage.namekian;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class NamekHealing {
    /** Player -> game time the regeneration ends. */
    private static final Map<UUID, Long> REGEN = new ConcurrentHashMap<>();

    private NamekHealing() {}

    public static void regenerate(UUID player, long until) { REGEN.put(player, until); }

    public static boolean regenerating(UUID player) { return REGEN.containsKey(player); }

    @SubscribeEvent
    public static void healed(LivingHealEvent event) {
        // Regeneration heals on its own schedule; ordinary heals are left unchanged.
    }
}
