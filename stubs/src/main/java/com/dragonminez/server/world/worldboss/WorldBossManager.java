// Stand-in for DragonMineZ's WorldBossManager: the world boss fight a player is in (none in the stand-in world).
package com.dragonminez.server.world.worldboss;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class WorldBossManager {
    private static final Map<UUID, Object> ACTIVE = new ConcurrentHashMap<>();

    private WorldBossManager() {}

    /** The boss fight the player takes part in, or null. */
    public static Object activeFor(ServerPlayer player) { return ACTIVE.get(player.m_20148_()); }
}
