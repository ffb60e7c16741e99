// Stand-in for dmzultra's growth API: a factor applied to a growth event (tp, rpg_xp, ...).
package com.dmzultra.api;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface GrowthModifier {
    double multiplier(ServerPlayer player, String event, double value);
}
