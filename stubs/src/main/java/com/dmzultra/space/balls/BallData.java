// Stand-in for dmzultra's Super Dragon Ball state, SavedData "dmzultra_space_balls": balls, summon, epochs, rest, owed stars.
package com.dmzultra.space.balls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class BallData extends SavedData {
    static final String ID = "dmzultra_space_balls";

    enum State { SCATTERED, HELD, SUMMONED }

    static final class Ball {
        final int star;
        int issue;
        State state = State.SCATTERED;
        UUID holder;

        Ball(int star) { this.star = star; }
    }

    /** A star owed back to a player (returned after a summon ended without a wish). */
    record Owed(UUID player, int star, int epoch, int issue) {}

    final List<Ball> balls = new ArrayList<>();
    final List<Owed> owed = new ArrayList<>();
    private final Map<Integer, Long> rest = new HashMap<>();
    UUID summoner;
    UUID shenron;
    int epoch;
    int summonEpoch;
    int grantedEpoch;
    int wishes;
    int summonUniverse;

    private BallData() {
        for (int star = 1; star <= 7; star++) balls.add(new Ball(star));
    }

    public static BallData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BallData::load, BallData::new, ID);
    }

    public UUID summoner() { return summoner; }
    public UUID shenron() { return shenron; }
    public int epoch() { return epoch; }
    public int grantedEpoch() { return grantedEpoch; }
    public int summonUniverse() { return summonUniverse; }

    /** When the balls of that universe may be gathered again (0 = not resting). */
    public long restUntil(int universe) { return rest.getOrDefault(universe, 0L); }

    void rest(int universe, long until) { rest.put(universe, until); }

    static BallData load(CompoundTag tag) {
        BallData data = new BallData();
        for (Tag raw : tag.m_128437_("balls", 10)) {
            CompoundTag saved = (CompoundTag) raw;
            int star = saved.m_128451_("star");
            if (star < 1 || star > 7) continue;
            Ball ball = data.balls.get(star - 1);
            ball.issue = saved.m_128451_("issue");
            ball.state = State.valueOf(saved.m_128461_("state"));
            ball.holder = saved.m_128403_("holder") ? saved.m_128342_("holder") : null;
        }
        for (Tag raw : tag.m_128437_("owed", 10)) {
            CompoundTag saved = (CompoundTag) raw;
            data.owed.add(new Owed(saved.m_128342_("player"), saved.m_128451_("star"), saved.m_128451_("epoch"), saved.m_128451_("issue")));
        }
        CompoundTag rest = tag.m_128469_("rest");
        for (String universe : rest.m_128431_()) data.rest.put(Integer.parseInt(universe), rest.m_128454_(universe));
        data.summoner = tag.m_128403_("summoner") ? tag.m_128342_("summoner") : null;
        data.shenron = tag.m_128403_("shenron") ? tag.m_128342_("shenron") : null;
        data.epoch = tag.m_128451_("epoch");
        data.summonEpoch = tag.m_128451_("summonEpoch");
        data.grantedEpoch = tag.m_128451_("grantedEpoch");
        data.wishes = tag.m_128451_("wishes");
        data.summonUniverse = tag.m_128451_("summonUniverse");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag balls = new ListTag();
        for (Ball ball : this.balls) {
            CompoundTag saved = new CompoundTag();
            saved.m_128405_("star", ball.star);
            saved.m_128405_("issue", ball.issue);
            saved.m_128359_("state", ball.state.name());
            if (ball.holder != null) saved.m_128362_("holder", ball.holder);
            balls.add(saved);
        }
        tag.m_128365_("balls", balls);
        ListTag owed = new ListTag();
        for (Owed star : this.owed) {
            CompoundTag saved = new CompoundTag();
            saved.m_128362_("player", star.player());
            saved.m_128405_("star", star.star());
            saved.m_128405_("epoch", star.epoch());
            saved.m_128405_("issue", star.issue());
            owed.add(saved);
        }
        tag.m_128365_("owed", owed);
        CompoundTag rest = new CompoundTag();
        this.rest.forEach((universe, until) -> rest.m_128356_(Integer.toString(universe), until));
        tag.m_128365_("rest", rest);
        if (summoner != null) tag.m_128362_("summoner", summoner);
        if (shenron != null) tag.m_128362_("shenron", shenron);
        tag.m_128405_("epoch", epoch);
        tag.m_128405_("summonEpoch", summonEpoch);
        tag.m_128405_("grantedEpoch", grantedEpoch);
        tag.m_128405_("wishes", wishes);
        tag.m_128405_("summonUniverse", summonUniverse);
        return tag;
    }
}
