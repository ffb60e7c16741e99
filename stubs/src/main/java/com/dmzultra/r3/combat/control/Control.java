// Stand-in for dmzultra's crowd-control state: per-player control ledgers and their origins.
package com.dmzultra.r3.combat.control;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Control {
    /** Player -> game time the current control ends. */
    private static final Map<UUID, Long> LEDGERS = new ConcurrentHashMap<>();
    /** Player -> who applied the control. */
    private static final Map<UUID, UUID> ORIGINS = new ConcurrentHashMap<>();

    private Control() {}

    public static void apply(UUID target, UUID origin, long until) {
        LEDGERS.put(target, until);
        ORIGINS.put(target, origin);
    }

    public static void clear(UUID target) {
        LEDGERS.remove(target);
        ORIGINS.remove(target);
    }
}
