// Stand-in for dmzultra's crafted Namekian ball set: identity, maker, tier, epochs, rest and summon.
package com.dmzultra.nballs;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class NballsSet {
    public final UUID setId;
    public final long serial;
    public final int tier;
    public final UUID makerAccount;
    public final UUID makerCharacter;
    public int wishesGranted;
    public int epoch;
    public long restUntil;
    /** Id of the current summon, null while no dragon is out. */
    public UUID summon;

    NballsSet(UUID setId, long serial, int tier, UUID makerAccount, UUID makerCharacter) {
        this.setId = setId; this.serial = serial; this.tier = tier; this.makerAccount = makerAccount; this.makerCharacter = makerCharacter;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("setId", setId);
        tag.m_128356_("serial", serial);
        tag.m_128405_("tier", tier);
        if (makerAccount != null) tag.m_128362_("makerAccount", makerAccount);
        if (makerCharacter != null) tag.m_128362_("makerCharacter", makerCharacter);
        tag.m_128405_("wishesGranted", wishesGranted);
        tag.m_128405_("epoch", epoch);
        tag.m_128356_("restUntil", restUntil);
        if (summon != null) tag.m_128362_("summon", summon);
        return tag;
    }

    static NballsSet load(CompoundTag tag) {
        NballsSet set = new NballsSet(tag.m_128342_("setId"), tag.m_128454_("serial"), tag.m_128451_("tier"),
                tag.m_128403_("makerAccount") ? tag.m_128342_("makerAccount") : null,
                tag.m_128403_("makerCharacter") ? tag.m_128342_("makerCharacter") : null);
        set.wishesGranted = tag.m_128451_("wishesGranted");
        set.epoch = tag.m_128451_("epoch");
        set.restUntil = tag.m_128454_("restUntil");
        set.summon = tag.m_128403_("summon") ? tag.m_128342_("summon") : null;
        return set;
    }
}
