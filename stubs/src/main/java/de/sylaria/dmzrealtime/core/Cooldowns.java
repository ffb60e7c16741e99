// Stand-in for dmzrealtime's Cooldowns: per-player view of the ball-set cooldowns kept in CooldownData.
// Other stand-ins (DragonMineZ's wish handler, Noea's WishCooldowns) call remaining(..) before a wish and begin(..) after.
package de.sylaria.dmzrealtime.core;

import net.minecraft.server.level.ServerPlayer;

import standin.host.Game;

public final class Cooldowns {
    private Cooldowns() {}

    /** Milliseconds until the set's cooldown for this player ends; 0 when none runs. */
    public static long remaining(ServerPlayer player, BallSet set) {
        CooldownData data = CooldownData.get(player.f_8924_);
        return Math.max(0L, data.deadline(data.key(set, player.m_20148_())) - data.now());
    }

    /** Starts the set's cooldown for this player; the host's halt point "cooldown <set>" comes first. */
    public static void begin(ServerPlayer player, BallSet set) {
        Game.reached("cooldown " + set.id());
        CooldownData data = CooldownData.get(player.f_8924_);
        data.begin(data.key(set, player.m_20148_()), data.now(), set.duration());
        Game.reached("booked " + set.id());
    }
}
