// Stand-in for dmzultra's public RPG API.
package com.dmzultra.rpg;

import com.dmzultra.host.Persisted;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class RpgApi {
    private RpgApi() {}

    public static RpgLevels.Table curve() { return RpgLevels.DEFAULT; }

    public static boolean hasRecord(Player player) { return RpgRecord.exists(player); }

    public static long grantXp(ServerPlayer player, XpSource source, double amount) { return RpgService.grantXp(player, source, amount); }

    /** The player's RPG level, 0 without a record. */
    public static int level(ServerPlayer player) { return Persisted.peek(player, RpgRecord.KEY).m_128451_("lvl"); }

    public static void sync(ServerPlayer player) { RpgService.sync(player); }
}
