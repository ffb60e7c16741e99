/*
 * Quotes a School or Origin trial moment by feeding it to a copied run, then stores the run fields
 * before and after, the outcome and any pass terms on a receipt under a School or Origin role.
 * settle later re-checks each stored moment against the live run and replays it at its recorded
 * tick. School moments go through SchoolService.cue, with nativeFeed substituting the recorded
 * time via a thread-local Replay, while Origin moments are fed directly. Per-connection Sessions
 * tag runs with UUIDs and remember which revisions were applied, and complete clears those marks.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.origins.OriginService;
import com.dmzultra.r3.combat.school.SchoolCue;
import com.dmzultra.r3.combat.school.SchoolRun;
import com.dmzultra.r3.combat.school.SchoolService;
import com.dmzultra.r3.combat.school.SchoolStep;
import com.dmzultra.r3.combat.school.SchoolTrial;
import com.dmzultra.r3.combat.school.SchoolTrials;

import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgTpOriginAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgTpSchoolPass;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgTpSchoolState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Records School and Origin trial moments on a wish receipt and replays them on settlement. */
final class UltraSchoolMomentCredit {
    /**
     * Key of the moments compound inside an outcome, read by settle and complete.
     */
    static final String FIELD = "UltraWishSchoolMoments";
    private static final String SCHOOL = "School";
    private static final String ORIGIN = "Origin";

    /** Turn replayed by settle; nativeFeed uses its recorded time for the matching run and cue. */
    private record Replay(SchoolRun run, SchoolCue cue, long time) {}
    /**
     * Set only around settle's SchoolService.cue call and removed in a finally block, so it cannot
     * affect later feeds on the same thread.
     */
    private static final ThreadLocal<Replay> replay = new ThreadLocal<>();

    /**
     * The random id tells settle whether a receipt was quoted on this connection, runs gives each
     * run object a stable UUID, and applied holds revision/role pairs already replayed so a
     * repeated settle skips them.
     */
    private static final class Session {
        final UUID id = UUID.randomUUID();
        final Map<SchoolRun, UUID> runs = new WeakHashMap<>();
        final Set<Applied> applied = new HashSet<>();
    }
    private record Applied(UUID revision, String role) {}
    /**
     * Weakly keyed by the player's packet listener, so a new listener gets a fresh Session id and
     * earlier receipts no longer count as same-session.
     */
    private static final Map<ServerGamePacketListenerImpl, Session> sessions = new WeakHashMap<>();

    private UltraSchoolMomentCredit() {}

    /**
     * When a Replay is active for this exact run instance and an equal cue, the recorded tick
     * replaces now, so the replayed moment is timed as it was quoted; otherwise now is used.
     */
    static SchoolRun.Outcome nativeFeed(SchoolRun run, SchoolCue cue, long now) {
        Replay value = replay.get();
        return run.feed(cue, value != null && value.run() == run && value.cue().equals(cue) ? value.time() : now);
    }

    /**
     * Returns the school run held by the player's Origin run, or null when there is none.
     */
    private static SchoolRun origin(ServerPlayer p) {
        Object origin = OriginService.run(p);
        return origin == null ? null : ((RpgTpOriginAccess) origin).bdb$school();
    }

    /**
     * True means the cue may be part of the wish, whether recorded or harmless; false refuses it.
     * projected maps runs to their state after earlier moments of the same wish, with null marking
     * a run that already passed.
     */
    static boolean quote(ServerPlayer p, SchoolRun run, SchoolCue cue, long now,
                         Map<SchoolRun, State> projected, CompoundTag receipt) {
        // Only unlocked moments are part of a wish.
        if (cue.kind() != SchoolStep.Kind.MOMENT || cue.locked()) return false;
        boolean regular = SchoolService.run(p) == run;
        // A run that is neither the player's School run nor their Origin school run is not quoted.
        if (!regular && origin(p) != run) return false;
        String role = regular ? SCHOOL : ORIGIN;
        if (receipt.m_128441_(role)) return false;
        if (projected.containsKey(run)) {
            // A null projection means an earlier moment already passed this run, so further cues
            // are accepted without being recorded.
            if (projected.get(run) == null) return true;
        }
        State before = projected.getOrDefault(run, State.of(run));
        // Feeding a copy rebuilt from the projected state leaves the live run untouched and chains
        // quotes: a second moment is tested against the state the first one left.
        SchoolRun copy = before.copy(run);
        SchoolRun.Outcome result = copy.feed(cue, now);
        // Origin moments are quoted only when the outcome stays IGNORED.
        if (!regular && result != SchoolRun.Outcome.IGNORED) return false;
        CompoundTag pass = null;
        if (result == SchoolRun.Outcome.PASSED) {
            pass = UltraSchoolPassCredit.capture(p, run.trial);
            // A pass needs capturable pass terms; null from capture refuses the moment.
            if (pass == null) return false;
        }
        State after = State.of(copy);
        // An IGNORED cue that leaves all three fields unchanged needs no record.
        if (result == SchoolRun.Outcome.IGNORED && after.equals(before)) return true;
        Session session = sessions.computeIfAbsent(p.f_8906_, unused -> new Session());
        CompoundTag data = new CompoundTag();
        data.m_128362_("Session", session.id);
        // The run UUID stays the same for this run object within the session, and settle compares
        // it to confirm it replays against the same run.
        data.m_128362_("Run", session.runs.computeIfAbsent(run, unused -> UUID.randomUUID()));
        data.m_128359_("Trial", run.trial.id());
        data.m_128359_("Key", cue.key());
        data.m_128356_("Tick", now);
        data.m_128359_("Outcome", result.name());
        data.m_128365_("Before", before.save());
        data.m_128365_("After", after.save());
        if (pass != null) data.m_128365_("Pass", pass);
        receipt.m_128365_(role, data);
        // After a pass the run maps to null, so later cues stop at the projection check.
        projected.put(run, pass == null ? after : null);
        return true;
    }

    /** Exact Ultra fields used to identify the quote and reject changed native state. */
    record State(int next, long last, long touched) {
        static State of(SchoolRun run) {
            return new State(run.next(), run.lastAt(), run.touchedAt());
        }

        static State read(CompoundTag data) {
            return new State(data.m_128451_("Next"), data.m_128454_("Last"),
                    data.m_128454_("Touched"));
        }

        CompoundTag save() {
            CompoundTag data = new CompoundTag();
            data.m_128405_("Next", next);
            data.m_128356_("Last", last);
            data.m_128356_("Touched", touched);
            return data;
        }

        /**
         * Builds a fresh run for the same trial and overwrites its fields through the accessor
         * mixin, so feeding it predicts the outcome without changing the original.
         */
        SchoolRun copy(SchoolRun run) {
            SchoolRun copy = new SchoolRun(run.trial, touched);
            RpgTpSchoolState fields = (RpgTpSchoolState) (Object) copy;
            fields.bdb$next(next);
            fields.bdb$lastAt(last);
            fields.bdb$touchedAt(touched);
            return copy;
        }
    }

    /**
     * Returns false on the first mismatch, and roles handled earlier in the loop stay applied;
     * returns true when every role was applied, skipped or needed nothing.
     */
    static boolean settle(ServerPlayer p, CompoundTag outcome) {
        CompoundTag moments = outcome.m_128469_(FIELD);
        Session session = sessions.get(p.f_8906_);
        UUID revision = outcome.m_128469_("Receipt").m_128342_("Revision");
        for (String role : moments.m_128431_()) {
            CompoundTag data = moments.m_128469_(role);
            Applied key = new Applied(revision, role);
            boolean sameSession = session != null && session.id.equals(data.m_128342_("Session"));
            // A revision/role pair already replayed in this session is skipped, so retrying settle
            // does not feed the moment twice.
            if (sameSession && session.applied.contains(key)) continue;
            boolean regular = role.equals(SCHOOL);
            // Any role other than School or Origin fails the whole settlement.
            if (!regular && !role.equals(ORIGIN)) return false;
            SchoolRun run = regular ? SchoolService.run(p) : origin(p);
            SchoolCue cue = SchoolCue.of(SchoolStep.Kind.MOMENT, data.m_128461_("Key"), false);
            long tick = data.m_128454_("Tick");
            State before = State.read(data.m_128469_("Before"));
            boolean finishing = data.m_128441_("Pass");
            // The same-session path also requires the stored run UUID to belong to the player's
            // current run object.
            if (sameSession && run != null && data.m_128342_("Run").equals(session.runs.get(run))) {
                State live = State.of(run);
                // The live run must keep the quoted trial, next step and last time, and its
                // touched time must lie between the quoted one and the tick; quoted touched 100
                // with tick 140 accepts live values from 100 to 140.
                if (!run.trial.id().equals(data.m_128461_("Trial")) || live.next() != before.next()
                        || live.last() != before.last() || live.touched() < before.touched()
                        || live.touched() > tick) return false;
                // A dry run on a copy rejects a mismatching outcome or end state before the live
                // run changes.
                SchoolRun probe = live.copy(run);
                SchoolRun.Outcome result = probe.feed(cue, tick);
                State expected = State.read(data.m_128469_("After"));
                if (!result.name().equals(data.m_128461_("Outcome"))
                        || (result == SchoolRun.Outcome.PASSED) != finishing
                        || (finishing && !mayFinish(p, run, data))
                        || (!regular && result != SchoolRun.Outcome.IGNORED)
                        || !State.of(probe).equals(expected)) return false;
                if (regular) {
                    // A replay already in progress on this thread is refused instead of nested.
                    if (replay.get() != null) return false;
                    replay.set(new Replay(run, cue, tick));
                    try {
                        SchoolService.cue(p, cue);
                    } finally {
                        replay.remove();
                    }
                } else {
                    run.feed(cue, tick);
                }
                // The live run must now equal the quoted After state; a finishing moment must also
                // have cleared the School run and produced the expected pass fields in the saved
                // player data.
                if (!State.of(run).equals(expected) || (finishing && (SchoolService.run(p) != null
                        || !UltraSchoolPassCredit.matches(p.m_20240_(new CompoundTag()),
                        outcome.m_128469_("After").m_128469_(UltraSchoolPassCredit.FIELD))))) return false;
                session.applied.add(key);
                continue;
            }
            // Outside the same-session path, moments that do not finish a trial need no action.
            if (!finishing) continue;
            // Recovery only handles a finishing School moment from another session whose run no
            // longer exists.
            if (sameSession || run != null || !regular) return false;
            SchoolTrial trial = SchoolTrials.byId(data.m_128461_("Trial"));
            if (trial == null) return false;
            // Rebuilds the run from the stored Before fields for the recorded trial; re-feeding
            // the cue must pass and reach the stored After state before the pass is granted.
            SchoolRun recovered = before.copy(new SchoolRun(trial, tick));
            if (!mayFinish(p, recovered, data)
                    || recovered.feed(cue, tick) != SchoolRun.Outcome.PASSED
                    || !State.of(recovered).equals(State.read(data.m_128469_("After")))) return false;
            RpgTpSchoolPass.bdb$passed(p, recovered);
            if (!UltraSchoolPassCredit.matches(p.m_20240_(new CompoundTag()),
                    outcome.m_128469_("After").m_128469_(UltraSchoolPassCredit.FIELD))) return false;
        }
        return true;
    }

    /**
     * Pass terms captured now must equal those stored at quote time, so any change in eligibility
     * blocks the finish.
     */
    private static boolean mayFinish(ServerPlayer p, SchoolRun run, CompoundTag data) {
        CompoundTag terms = UltraSchoolPassCredit.capture(p, run.trial);
        return terms != null && terms.equals(data.m_128469_("Pass"));
    }

    /**
     * Drops this outcome's applied marks so the session no longer skips these roles; without a
     * session there is nothing to clear.
     */
    static void complete(ServerPlayer p, CompoundTag outcome) {
        Session session = sessions.get(p.f_8906_);
        if (session == null) return;
        UUID revision = outcome.m_128469_("Receipt").m_128342_("Revision");
        for (String role : outcome.m_128469_(FIELD).m_128431_()) {
            session.applied.remove(new Applied(revision, role));
        }
    }
}
