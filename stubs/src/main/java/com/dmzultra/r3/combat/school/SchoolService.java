// Stand-in for dmzultra's combat school: one active trial run per player, fed by cues; a pass is recorded.
package com.dmzultra.r3.combat.school;

import com.dmzultra.r3.combat.defence.StepVanish;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SchoolService {
    private static final Map<UUID, SchoolRun> RUNS = new ConcurrentHashMap<>();

    private SchoolService() {}

    public static SchoolRun run(ServerPlayer player) { return RUNS.get(player.m_20148_()); }

    /** Starts the trial for the player (replacing any run); false for an unknown trial. */
    public static boolean start(ServerPlayer player, String trialId) {
        SchoolTrial trial = SchoolTrials.byId(trialId);
        if (trial == null) return false;
        RUNS.put(player.m_20148_(), new SchoolRun(trial, player.m_9236_().m_46467_()));
        return true;
    }

    public static void cue(ServerPlayer player, SchoolCue cue) {
        SchoolRun run = RUNS.get(player.m_20148_());
        if (run == null) return;
        SchoolRun.Outcome outcome = run.feed(cue, player.m_9236_().m_46467_());
        if (outcome == SchoolRun.Outcome.PASSED) passed(player, run);
    }

    private static void passed(ServerPlayer player, SchoolRun run) {
        RUNS.remove(player.m_20148_(), run);
        SchoolProgress.markPassed(player, run.trial.id());
        if ("step_vanish".equalsIgnoreCase(run.trial.unlocks())) StepVanish.grant(player);
        player.m_213846_(Component.m_237110_("message.dmzultra.school.passed", run.trial.id()));
    }
}
