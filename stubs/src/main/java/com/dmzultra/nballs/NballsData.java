// Stand-in for dmzultra's crafted ball sets, SavedData "dmzultra_nballs" (one top-level entry per set).
package com.dmzultra.nballs;

import com.dmzultra.ledger.SlotKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class NballsData extends SavedData {
    static final String ID = "dmzultra_nballs";
    private final Map<UUID, NballsSet> sets = new LinkedHashMap<>();
    private long serials;

    private NballsData() {}

    public static NballsData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(NballsData::load, NballsData::new, ID);
    }

    public static NballsData load(CompoundTag tag) {
        NballsData data = new NballsData();
        data.serials = tag.m_128454_("serials");
        for (String key : tag.m_128431_()) {
            if (key.equals("serials")) continue;
            NballsSet set = NballsSet.load(tag.m_128469_(key));
            data.sets.put(set.setId, set);
        }
        return data;
    }

    public NballsSet set(UUID setId) { return setId == null ? null : sets.get(setId); }

    /** Crafts a new set made by the player's active character. */
    public NballsSet create(ServerPlayer maker, int tier) {
        SlotKey key = SlotKey.of(maker);
        NballsSet set = new NballsSet(UUID.randomUUID(), ++serials, tier, maker.m_20148_(), key == null ? null : key.character());
        sets.put(set.setId, set);
        m_77762_();
        return set;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("serials", serials);
        for (NballsSet set : sets.values()) tag.m_128365_(set.setId.toString(), set.save());
        return tag;
    }
}
