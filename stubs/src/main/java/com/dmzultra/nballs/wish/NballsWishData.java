// Stand-in for dmzultra's crafted wish sessions and per-slot receipts, SavedData "dmzultra_nballs_wishes".
package com.dmzultra.nballs.wish;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class NballsWishData extends SavedData {
    static final String ID = "dmzultra_nballs_wishes";
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();

    private NballsWishData() {}

    /** An open summon of a set: its epoch, who summoned it and how many wishes are used. */
    public static final class Session {
        public final int epoch;
        public final int total;
        public final UUID summoner;
        public final UUID summonerAccount;
        public final UUID summonerCharacter;
        public int used;
        public int granted;

        Session(int epoch, int total, UUID summoner, UUID summonerAccount, UUID summonerCharacter) {
            this.epoch = epoch; this.total = total; this.summoner = summoner;
            this.summonerAccount = summonerAccount; this.summonerCharacter = summonerCharacter;
        }

        public int left() { return total - used; }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("epoch", epoch); tag.m_128405_("total", total); tag.m_128405_("used", used); tag.m_128405_("granted", granted);
            tag.m_128362_("summoner", summoner);
            if (summonerAccount != null) tag.m_128362_("summonerAccount", summonerAccount);
            if (summonerCharacter != null) tag.m_128362_("summonerCharacter", summonerCharacter);
            return tag;
        }

        static Session load(CompoundTag tag) {
            Session session = new Session(tag.m_128451_("epoch"), tag.m_128451_("total"), tag.m_128342_("summoner"),
                    tag.m_128403_("summonerAccount") ? tag.m_128342_("summonerAccount") : null,
                    tag.m_128403_("summonerCharacter") ? tag.m_128342_("summonerCharacter") : null);
            session.used = tag.m_128451_("used");
            session.granted = tag.m_128451_("granted");
            return session;
        }
    }

    /** Who took a wish slot, with which wish, and when. */
    public record Receipt(UUID account, UUID character, String wish, long at) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (account != null) tag.m_128362_("account", account);
            if (character != null) tag.m_128362_("character", character);
            tag.m_128359_("wish", wish);
            tag.m_128356_("at", at);
            return tag;
        }

        static Receipt load(CompoundTag tag) {
            return new Receipt(tag.m_128403_("account") ? tag.m_128342_("account") : null,
                    tag.m_128403_("character") ? tag.m_128342_("character") : null, tag.m_128461_("wish"), tag.m_128454_("at"));
        }
    }

    public static NballsWishData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(NballsWishData::load, NballsWishData::new, ID);
    }

    public static NballsWishData load(CompoundTag tag) {
        NballsWishData data = new NballsWishData();
        CompoundTag sessions = tag.m_128469_("sessions");
        for (String set : sessions.m_128431_()) data.sessions.put(UUID.fromString(set), Session.load(sessions.m_128469_(set)));
        CompoundTag receipts = tag.m_128469_("receipts");
        for (String key : receipts.m_128431_()) data.receipts.put(key, Receipt.load(receipts.m_128469_(key)));
        return data;
    }

    public Session session(UUID setId) { return setId == null ? null : sessions.get(setId); }

    public Receipt receiptOf(UUID setId, int epoch, int slot) { return receipts.get(key(setId, epoch, slot)); }

    List<UUID> summonedBy(UUID player) {
        List<UUID> sets = new ArrayList<>();
        sessions.forEach((set, session) -> { if (session.summoner.equals(player)) sets.add(set); });
        return sets;
    }

    /** The sets whose dragon is out. */
    List<UUID> summoned() { return List.copyOf(sessions.keySet()); }

    Session open(UUID setId, Session session) {
        sessions.put(setId, session);
        m_77762_();
        return session;
    }

    void close(UUID setId) {
        sessions.remove(setId);
        m_77762_();
    }

    void record(UUID setId, int epoch, int slot, Receipt receipt) {
        receipts.put(key(setId, epoch, slot), receipt);
        m_77762_();
    }

    void forget(UUID setId, int epoch, int slot) {
        receipts.remove(key(setId, epoch, slot));
        m_77762_();
    }

    private static String key(UUID setId, int epoch, int slot) { return setId + "/" + epoch + "/" + slot; }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag sessions = new CompoundTag();
        this.sessions.forEach((set, session) -> sessions.m_128365_(set.toString(), session.save()));
        CompoundTag receipts = new CompoundTag();
        this.receipts.forEach((key, receipt) -> receipts.m_128365_(key, receipt.save()));
        tag.m_128365_("sessions", sessions);
        tag.m_128365_("receipts", receipts);
        return tag;
    }
}
