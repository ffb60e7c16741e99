// Stand-in for dmzrealtime 1.2.7's CooldownData: the overworld SavedData "dmz_realtime_cooldowns" holding one
// real-time deadline (epoch ms) per key under "deadlines". begin has two returns: the first refuses, the second books.
package de.sylaria.dmzrealtime.core;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class CooldownData extends SavedData {
    public static final String NAME = "dmz_realtime_cooldowns";

    public enum TimeMode { REAL_TIME, GAME_TIME }

    public enum Scope { PLAYER, SERVER }

    private final Map<String, Long> deadlines = new TreeMap<>();

    public CooldownData() {}

    public static CooldownData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(CooldownData::load, CooldownData::new, NAME);
    }

    public static CooldownData load(CompoundTag tag) {
        CooldownData data = new CooldownData();
        CompoundTag stored = tag.m_128469_("deadlines");
        for (String key : stored.m_128431_()) data.deadlines.put(key, stored.m_128454_(key));
        return data;
    }

    /** Books deadline now + duration for the key; a non-positive duration books nothing. */
    public void begin(String key, long now, long duration) {
        if (duration <= 0L) return;
        deadlines.put(key, now + duration);
        m_77762_();
    }

    public long deadline(String key) {
        Long deadline = deadlines.get(key);
        return deadline == null ? 0L : deadline;
    }

    /** A non-positive deadline clears the key. */
    public void setDeadline(String key, long deadline) {
        if (deadline <= 0L) deadlines.remove(key);
        else deadlines.put(key, deadline);
        m_77762_();
    }

    public String key(BallSet set, UUID player) {
        return scope() == Scope.PLAYER ? set.id() + "/" + player : set.id();
    }

    public TimeMode timeMode() { return TimeMode.REAL_TIME; }

    public Scope scope() { return Scope.PLAYER; }

    /** The clock deadlines are measured on (wall-clock ms in REAL_TIME mode). */
    public long now() { return System.currentTimeMillis(); }

    /** Clears every key of the set; true if any was set. */
    public boolean reset(BallSet set) {
        boolean changed = deadlines.keySet().removeIf(key -> key.equals(set.id()) || key.startsWith(set.id() + "/"));
        if (changed) m_77762_();
        return changed;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag stored = new CompoundTag();
        deadlines.forEach(stored::m_128356_);
        tag.m_128365_("deadlines", stored);
        return tag;
    }
}
