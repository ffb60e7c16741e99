// Stand-in for dmzultra's lane 9 progression: counts crafted wishes each player received this session.
package com.dmzultra.lanes;

import com.dmzultra.nballs.wish.NballsWishService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Nb9Lane {
    private static final Map<UUID, Integer> WISHES = new ConcurrentHashMap<>();

    private Nb9Lane() {}

    public static void setup() {
        NballsWishService.onGranted((player, set, wish, slot) -> WISHES.merge(player.m_20148_(), 1, Integer::sum));
    }

    public static int wishes(UUID player) { return WISHES.getOrDefault(player, 0); }
}
