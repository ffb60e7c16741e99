// Stand-in for dmzultra's origin storylines: one active origin run per player, fed by custom moments.
package com.dmzultra.origins;

import com.dmzultra.r3.combat.school.SchoolCue;
import com.dmzultra.r3.combat.school.SchoolRun;
import com.dmzultra.r3.combat.school.SchoolTrial;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class OriginService {
    private static final Map<UUID, OriginRun> RUNS = new ConcurrentHashMap<>();

    private OriginService() {}

    public static OriginRun run(ServerPlayer player) { return RUNS.get(player.m_20148_()); }

    public static void begin(ServerPlayer player, String origin, SchoolTrial trial) {
        RUNS.put(player.m_20148_(), new OriginRun(origin, new SchoolRun(trial, player.m_9236_().m_46467_())));
    }

    public static void cue(ServerPlayer player, SchoolCue cue) {
        OriginRun run = RUNS.get(player.m_20148_());
        if (run == null) return;
        SchoolRun school = run.school();
        SchoolRun.Outcome outcome = school.feed(cue, player.m_9236_().m_46467_());
        if (outcome == SchoolRun.Outcome.PASSED) RUNS.remove(player.m_20148_(), run);
    }
}
