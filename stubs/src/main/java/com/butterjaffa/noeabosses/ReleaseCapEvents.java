// Stand-in for Noea Bosses' ReleaseCapEvents: the Super Shenron "release cap" wish marks the player's potential
// cap as raised to 150 (persistent-data flag NoeaReleaseCap150).
package com.butterjaffa.noeabosses;

import net.minecraft.server.level.ServerPlayer;

public final class ReleaseCapEvents {
    public static final String FLAG = "NoeaReleaseCap150";

    private ReleaseCapEvents() {}

    /** Raises the cap; false when it was already raised. */
    public static boolean grant(ServerPlayer player) {
        if (player.getPersistentData().m_128471_(FLAG)) return false;
        player.getPersistentData().m_128379_(FLAG, true);
        return true;
    }
}
