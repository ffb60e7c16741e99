// Stand-in for dmzultra's Step Vanish skill: earned flag PlayerPersisted.dmzultra_step_vanish.
package com.dmzultra.r3.combat.defence;

import com.dmzultra.host.Persisted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class StepVanish {
    static final String FLAG = "dmzultra_step_vanish";

    private StepVanish() {}

    public static boolean earned(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(FLAG);
    }

    public static void grant(ServerPlayer player) {
        CompoundTag persisted = Persisted.child(player.getPersistentData(), "PlayerPersisted");
        persisted.m_128379_(FLAG, true);
    }
}
