// Stand-in for dmzultra's growth scaling: TP gains and RPG XP scaled by the growth factor, TP fractions carried per player.
package com.dmzultra.tpscale;

import com.dmzultra.api.internal.ApiGrowth;
import com.dmzultra.rpg.RpgEvent;
import com.dragonminez.common.events.DMZEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class GrowthScale {
    private static final Map<UUID, Double> CARRY = new HashMap<>();

    private GrowthScale() {}

    /** Reads CARRY exactly twice (remainder in, remainder out). */
    @SubscribeEvent
    public static void tp(DMZEvent.TPGainEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || event.getTpGain() <= 0) return;
        double factor = ApiGrowth.multiplier(player, "tp", event.getTpGain());
        if (factor == 1.0D || !Double.isFinite(factor) || factor < 0.0D) return;
        double exact = event.getTpGain() * factor + CARRY.getOrDefault(player.m_20148_(), 0.0D);
        double whole = Math.floor(exact);
        CARRY.put(player.m_20148_(), exact - whole);
        event.setTpGain((int) Math.min(Integer.MAX_VALUE, whole));
    }

    @SubscribeEvent
    public static void xp(RpgEvent.XpGain event) {
        double factor = ApiGrowth.multiplier(event.player(), "rpg_xp", event.amount());
        if (Double.isFinite(factor) && factor >= 0.0D) event.setAmount(event.amount() * factor);
    }
}
