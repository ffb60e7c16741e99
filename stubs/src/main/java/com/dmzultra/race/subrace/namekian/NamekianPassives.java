// Stand-in for dmzultra's Namekian passives: whether passive regeneration is running.
package com.dmzultra.race.subrace.namekian;

import com.dmzultra.race.heritage.namekian.NamekHealing;

import net.minecraft.server.level.ServerPlayer;

public final class NamekianPassives {
    private NamekianPassives() {}

    public static boolean regenerating(ServerPlayer player) { return NamekHealing.regenerating(player.m_20148_()); }
}
