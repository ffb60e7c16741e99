// Stand-in for Noea Bosses 1.2.2's DeepSpaceSavedData: overworld SavedData "noeabosses_deep_space" holding when the
// super dragon balls respawn (overworld game time, key SuperDragonBallRespawnAt) and whether dragon-ball cooldowns are off.
package com.butterjaffa.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class DeepSpaceSavedData extends SavedData {
    public static final String NAME = "noeabosses_deep_space";
    /** Respawn delay in game ticks (one hour). */
    public static final long RESPAWN_TICKS = 72_000L;

    private boolean dragonBallCooldownsDisabled;
    private long superDragonBallRespawnAt;

    public DeepSpaceSavedData() {}

    public static DeepSpaceSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(DeepSpaceSavedData::load, DeepSpaceSavedData::new, NAME);
    }

    public static DeepSpaceSavedData load(CompoundTag tag) {
        DeepSpaceSavedData data = new DeepSpaceSavedData();
        data.superDragonBallRespawnAt = tag.m_128454_("SuperDragonBallRespawnAt");
        data.dragonBallCooldownsDisabled = tag.m_128471_("DragonBallCooldownsDisabled");
        return data;
    }

    /** Schedules the super dragon balls' respawn after a granted wish, unless cooldowns are disabled. */
    public void startSuperDragonBallRespawn(long time) {
        if (dragonBallCooldownsDisabled) return;
        superDragonBallRespawnAt = time + RESPAWN_TICKS;
        m_77762_();
    }

    public long superDragonBallRespawnAt() { return superDragonBallRespawnAt; }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("SuperDragonBallRespawnAt", superDragonBallRespawnAt);
        tag.m_128379_("DragonBallCooldownsDisabled", dragonBallCooldownsDisabled);
        return tag;
    }
}
