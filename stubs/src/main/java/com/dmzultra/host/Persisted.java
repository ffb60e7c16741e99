// Stand-in for dmzultra's per-player records under ForgeData.PlayerPersisted: attached child compounds.
package com.dmzultra.host;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class Persisted {
    private Persisted() {}

    /** The live record PlayerPersisted.<key>, created (and attached) when missing. */
    public static CompoundTag of(Player player, String key) {
        return child(child(player.getPersistentData(), "PlayerPersisted"), key);
    }

    /** The record if present, else a detached empty tag; never writes. */
    public static CompoundTag peek(Player player, String key) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(key);
    }

    public static CompoundTag child(CompoundTag parent, String key) {
        if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag());
        return parent.m_128469_(key);
    }
}
