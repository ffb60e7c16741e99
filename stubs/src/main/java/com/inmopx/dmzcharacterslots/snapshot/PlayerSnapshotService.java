// Stand-in for DMZCharacterSlots' PlayerSnapshotService: restore(player, snapshot) loads a character's saved player tag
// into the live player: Inventory, XP, Health (max when absent), ForgeData (replaced) and each ForgeCaps capability.
package com.inmopx.dmzcharacterslots.snapshot;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import standin.host.Capabilities;

public final class PlayerSnapshotService {
    private PlayerSnapshotService() {}

    public static void restore(ServerPlayer player, CompoundTag snapshot) {
        player.m_150109_().m_36035_(snapshot.m_128437_("Inventory", 10));
        player.m_150109_().m_6596_();
        player.f_36078_ = snapshot.m_128451_("XpLevel");
        player.f_36080_ = snapshot.m_128457_("XpP");
        player.f_36079_ = snapshot.m_128451_("XpTotal");
        player.m_21153_(snapshot.m_128441_("Health") ? snapshot.m_128457_("Health") : player.m_21233_());
        CompoundTag data = player.getPersistentData();
        for (String key : List.copyOf(data.m_128431_())) data.m_128473_(key);
        CompoundTag saved = snapshot.m_128469_("ForgeData");
        for (String key : saved.m_128431_()) data.m_128365_(key, saved.m_128423_(key).m_6426_());
        CompoundTag caps = snapshot.m_128469_("ForgeCaps");
        for (String key : caps.m_128431_()) {
            Capabilities.Saved cap = Capabilities.get(player, key);
            if (cap != null) cap.load(caps.m_128469_(key));
        }
    }
}
