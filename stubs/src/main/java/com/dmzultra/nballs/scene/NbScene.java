// Stand-in for dmzultra's crafted dragon scene: counts granted slots per set for the departure scene.
package com.dmzultra.nballs.scene;

import com.dmzultra.nballs.wish.NballsWishService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NbScene {
    private static final Map<UUID, Integer> SHOWN = new ConcurrentHashMap<>();

    private NbScene() {}

    public static void install() {
        NballsWishService.onGranted((player, set, wish, slot) -> SHOWN.merge(set.setId, 1, Integer::sum));
    }
}
