// Stand-in for dmzultra's RPG service: starts the record at login, credits XP to it, levels up, awards DMZ attribute points.
package com.dmzultra.rpg;

import com.dmzultra.host.Hosts;
import com.dmzultra.host.Persisted;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.character.Resources;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

public final class RpgService {
    /** FOREIGN XP a player may receive per RpgClock day. */
    static final long FOREIGN_DAILY = 100_000L;

    private RpgService() {}

    /**
     * Posts XpGain (cancelable, amount adjustable), credits the whole XP to the live record,
     * levels up (points to DMZ pending attribute points), posts one LevelUp per level, then
     * refreshes speed and syncs. Returns the XP credited (0 when nothing was credited).
     */
    public static long grantXp(ServerPlayer player, XpSource source, double amount) {
        long credit = 0L;
        if (RpgMode.on(player) && Double.isFinite(amount) && amount > 0.0D) {
            RpgEvent.XpGain gain = new RpgEvent.XpGain(player, source, amount * source.rate());
            if (!MinecraftForge.EVENT_BUS.post(gain) && Double.isFinite(gain.amount()) && gain.amount() >= 1.0D) {
                CompoundTag record = RpgRecord.live(player);
                long offered = (long) Math.floor(gain.amount());
                if (source == XpSource.FOREIGN) {
                    CompoundTag foreign = Persisted.child(record, "foreign");
                    long today = RpgClock.day();
                    long used = foreign.m_128454_("day") == today ? foreign.m_128454_("xp") : 0L;
                    offered = Math.max(0L, Math.min(offered, FOREIGN_DAILY - used));
                    foreign.m_128356_("day", today);
                    foreign.m_128356_("xp", used + offered);
                }
                int level = record.m_128451_("lvl");
                if (offered > 0L && level >= 1) {
                    credit = offered;
                    RpgLevels.Table curve = RpgLevels.DEFAULT;
                    int from = level;
                    long xp = record.m_128454_("xp") + offered;
                    long granted = record.m_128454_("apGranted");
                    Resources resources = Hosts.stats(player).getResources();
                    while (level < curve.cap() && xp >= curve.xpFor(level + 1)) {
                        level++;
                        xp -= curve.xpFor(level);
                        int points = Math.max(0, curve.apAt(level));
                        if (points > 0) {
                            resources.addPendingAttributePoints(points);
                            granted += points;
                        }
                    }
                    if (level == curve.cap()) {
                        record.m_128356_("over", record.m_128454_("over") + xp);
                        xp = 0L;
                    }
                    record.m_128405_("lvl", level);
                    record.m_128356_("xp", xp);
                    record.m_128356_("apGranted", granted);
                    for (int reached = from + 1; reached <= level; reached++) {
                        MinecraftForge.EVENT_BUS.post(new RpgEvent.LevelUp(player, reached, curve.apAt(reached)));
                    }
                    refreshSpeed(player, record);
                    sync(player);
                }
            }
        }
        return credit;
    }

    private static void refreshSpeed(ServerPlayer player, CompoundTag record) {
        // The level speed bonus is cosmetic in this host: there is no modifier to rebuild.
    }

    private static void syncDmz(ServerPlayer player) {
        if (player.f_8906_ != null) NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    /** A player in RPG mode starts the record at level 1 on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (RpgMode.on(event.getEntity())) RpgRecord.live(event.getEntity());
    }

    static void sync(ServerPlayer player) {
        CompoundTag record = Persisted.peek(player, RpgRecord.KEY);
        if (RpgNet.ready() && player.f_8906_ != null) {
            RpgNet.NET.send(PacketDistributor.PLAYER.with(() -> player), new RpgNet.Sync(record.m_128451_("lvl"), record.m_128454_("xp")));
        }
        syncDmz(player);
    }
}
