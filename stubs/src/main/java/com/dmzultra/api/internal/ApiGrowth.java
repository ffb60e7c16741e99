// Stand-in for dmzultra's growth registry: the product of all registered modifiers' factors.
package com.dmzultra.api.internal;

import com.dmzultra.api.GrowthModifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public final class ApiGrowth {
    private static final List<GrowthModifier> MODIFIERS = new CopyOnWriteArrayList<>();

    private ApiGrowth() {}

    public static void register(GrowthModifier modifier) { MODIFIERS.add(modifier); }

    public static double multiplier(ServerPlayer player, String event, double value) {
        double factor = 1.0D;
        for (GrowthModifier modifier : MODIFIERS) factor *= modifier.multiplier(player, event, value);
        return factor;
    }
}
