// Stand-in for dmzultra's RPG record: PlayerPersisted.dmzultra_rpg {lvl, xp, apGranted, over, foreign{day, xp}}.
package com.dmzultra.rpg;

import com.dmzultra.host.Persisted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class RpgRecord {
    static final String KEY = "dmzultra_rpg";

    private RpgRecord() {}

    /** The live record, started at level 1 when absent. */
    static CompoundTag live(Player player) {
        CompoundTag record = Persisted.of(player, KEY);
        if (!record.m_128441_("lvl")) {
            record.m_128405_("lvl", 1);
            record.m_128356_("xp", 0L);
            record.m_128356_("apGranted", 0L);
            record.m_128356_("over", 0L);
        }
        return record;
    }

    static boolean exists(Player player) { return Persisted.peek(player, KEY).m_128441_("lvl"); }
}
