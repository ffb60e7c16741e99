// Stand-in for dmzultra's cross-mod effect checks: a player flagged PlayerPersisted.dmzultra_effects.NoWishes takes no wishes.
package com.dmzultra.mods;

import com.dmzultra.host.Persisted;

import net.minecraft.server.level.ServerPlayer;

public final class ModEffects {
    private ModEffects() {}

    public static boolean noWishes(ServerPlayer player) {
        return Persisted.peek(player, "dmzultra_effects").m_128471_("NoWishes");
    }
}
