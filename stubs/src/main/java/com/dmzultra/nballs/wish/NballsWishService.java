// Stand-in for dmzultra's crafted Namekian wish service: summon, board, slot-by-slot choice and listeners.
package com.dmzultra.nballs.wish;

import com.dmzultra.ledger.SlotKey;
import com.dmzultra.nballs.NballsData;
import com.dmzultra.nballs.NballsSet;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NballsWishService {
    private static final Logger LOG = LoggerFactory.getLogger("dmzultra");
    /** Rest of a set after its dragon leaves. */
    static final long REST_MILLIS = 24L * 60L * 60L * 1000L;

    /** Told about every granted slot (registered by the lanes and the scene). */
    public interface Granted {
        void granted(ServerPlayer player, NballsSet set, String wish, int slot);
    }

    private static final List<Granted> GRANTED = new CopyOnWriteArrayList<>();

    private NballsWishService() {}

    public static void onGranted(Granted listener) { GRANTED.add(listener); }

    /** Summons the set's dragon for the player and opens the board; false when the set cannot be summoned. */
    public static boolean summon(ServerPlayer player, UUID setId) {
        NballsData sets = NballsData.get(player.f_8924_);
        NballsWishData data = NballsWishData.get(player.f_8924_);
        NballsSet set = sets.set(setId);
        SlotKey key = SlotKey.of(player);
        if (set == null || set.summon != null || data.session(setId) != null || System.currentTimeMillis() < set.restUntil) return false;
        set.summon = UUID.randomUUID();
        sets.m_77762_();
        data.open(setId, new NballsWishData.Session(set.epoch, NballsWishRules.wishes(set.tier), player.m_20148_(),
                key == null ? player.m_20148_() : key.account(), key == null ? null : key.character()));
        open(player);
        return true;
    }

    /** Sends the board of every set this player has summoned. */
    public static void open(ServerPlayer player) {
        NballsData sets = NballsData.get(player.f_8924_);
        NballsWishData data = NballsWishData.get(player.f_8924_);
        for (UUID setId : data.summonedBy(player.m_20148_())) {
            NballsSet set = sets.set(setId);
            if (set == null) continue;
            NballsWishData.Session session = data.session(setId);
            CompoundTag board = board(player, set, data, session, session.epoch);
            if (player.f_8906_ != null) NballsWishNet.sendBoard(player, board);
        }
    }

    static CompoundTag board(ServerPlayer player, NballsSet set, NballsWishData data, NballsWishData.Session session, long epoch) {
        CompoundTag board = new CompoundTag();
        board.m_128362_("Set", set.setId);
        board.m_128405_("Epoch", (int) epoch);
        board.m_128405_("Left", session.left());
        ListTag rows = new ListTag();
        for (NballsWishRules.Rule rule : NballsWishRules.RULES) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Id", rule.id());
            row.m_128359_("Name", "wish.dmzultra.nballs." + rule.id());
            row.m_128359_("Desc", "wish.dmzultra.nballs." + rule.id() + ".desc");
            row.m_128405_("Chooser", rule.chooser());
            boolean open = set.tier >= rule.tier();
            row.m_128379_("Open", open);
            if (!open) row.m_128359_("Why", Component.Serializer.m_130703_(Component.m_237115_("gui.dmzultra.nballs.why.tier")));
            rows.add(row);
        }
        board.m_128365_("Wishes", rows);
        return board;
    }

    /**
     * Grants the picks slot by slot: the slot's receipt is written, the grant runs, and a given
     * slot is counted, announced to the listeners and logged. A refused slot ends the choice.
     * The dragon leaves when no wish is left or on farewell.
     */
    public static void choose(ServerPlayer player, UUID setId, int epoch, List<NballsWishNet.Pick> picks, boolean farewell) {
        NballsData sets = NballsData.get(player.f_8924_);
        NballsWishData data = NballsWishData.get(player.f_8924_);
        NballsSet set = sets.set(setId);
        NballsWishData.Session session = data.session(setId);
        if (set == null || session == null || !player.m_20148_().equals(session.summoner) || session.epoch != epoch) return;
        for (NballsWishNet.Pick pick : picks) {
            if (session.left() <= 0) break;
            int slot = session.used + 1;
            data.record(setId, epoch, slot, new NballsWishData.Receipt(session.summonerAccount, session.summonerCharacter, pick.wish(), System.currentTimeMillis()));
            NballsWishGrants.Result result = NballsWishGrants.grant(player, set, data, pick, slot, epoch);
            if (result.outcome() != NballsWishGrants.Outcome.GIVEN) {
                data.forget(setId, epoch, slot);
                player.m_213846_(result.message());
                break;
            }
            session.used++;
            session.granted++;
            set.wishesGranted++;
            sets.m_77762_();
            data.m_77762_();
            for (Granted listener : GRANTED) listener.granted(player, set, pick.wish(), slot);
            LOG.info("Crafted wish {} granted in slot {} of set {}", pick.wish(), slot, setId);
            player.m_213846_(result.message());
        }
        if (farewell || session.left() <= 0) {
            leave(sets, data, set, session);
        } else {
            open(player);
        }
    }

    /** A dragon does not outlast its server: at start every open summon ends as on farewell. */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        NballsData sets = NballsData.get(event.getServer());
        NballsWishData data = NballsWishData.get(event.getServer());
        for (UUID setId : data.summoned()) {
            NballsSet set = sets.set(setId);
            if (set != null) leave(sets, data, set, data.session(setId));
        }
    }

    /** The dragon leaves; a set that granted wishes in this summon moves to its next epoch and rests. */
    private static void leave(NballsData sets, NballsWishData data, NballsSet set, NballsWishData.Session session) {
        data.close(set.setId);
        set.summon = null;
        if (session.used > 0) {
            set.epoch++;
            set.restUntil = System.currentTimeMillis() + REST_MILLIS;
        }
        sets.m_77762_();
    }
}
