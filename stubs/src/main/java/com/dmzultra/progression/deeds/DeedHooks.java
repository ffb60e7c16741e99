// Stand-in for dmzultra's deed counters: counts TP gains in PlayerPersisted.dmzultra_deeds.Counts.TP_GAINED.
package com.dmzultra.progression.deeds;

import com.dmzultra.host.Persisted;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DeedHooks {
    private DeedHooks() {}

    @SubscribeEvent
    public static void onTp(DMZEvent.TPGainEvent event) {
        Player player = event.getPlayer();
        if (player == null || event.getTpGain() <= 0) return;
        CompoundTag persisted = Persisted.child(player.getPersistentData(), "PlayerPersisted");
        boolean created = !persisted.m_128425_("dmzultra_deeds", 10);
        CompoundTag record = Persisted.child(persisted, "dmzultra_deeds");
        if (created) record.m_128405_("V", 1);
        CompoundTag counts = Persisted.child(record, "Counts");
        counts.m_128356_("TP_GAINED", counts.m_128454_("TP_GAINED") + 1L);
    }
}
