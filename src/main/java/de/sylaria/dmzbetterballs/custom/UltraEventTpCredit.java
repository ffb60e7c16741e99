/*
 * Quotes how much TP an event-style wish would credit by running the native TP evaluation while a
 * thread-local frame redirects deed data, the growth remainder map, school cues and moment
 * deliveries to per-quote state instead of the live player. quote checks that the event setup is
 * recognised, runs the evaluation through UltraRpgCredit.evaluateGrowth, then accepts the result
 * only if the TP deed count is the sole persistent change; split wraps quote with a temporary
 * pending-AP override. evaluated turns a stored quote into Before/After fields, and settleCarry,
 * completeCarry, matchesDeed and applyPoints are used when those fields are applied. A Projection
 * carries deed, school and remainder results from one quote into the next, and a weak
 * per-connection Session remembers which native remainder map was quoted and which receipt
 * revisions were already written to it.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.engage.MomentBus;
import com.dmzultra.host.Hosts;
import com.dmzultra.host.RealismHost;
import com.dmzultra.progression.realism.RealismService;
import com.dmzultra.r3.combat.school.SchoolCue;
import com.dmzultra.r3.combat.school.SchoolRun;
import com.dmzultra.rpg.RpgMode;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;

import de.sylaria.dmzbetterballs.compat.dmz22.ExactTrainingPoints;
import de.sylaria.dmzbetterballs.compat.dmz22.NativeAttributeWishes;
import de.sylaria.dmzbetterballs.compat.dmz22.RpgPendingPoints221;
import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgTpCombatAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgTpMomentListener;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgTpMomentListeners;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.ASMEventHandler;
import net.minecraftforge.eventbus.api.EventPriority;

/// Quotes the TP credit of an event-style wish by replaying the native TP evaluation against copied player state.
///
/// Only known TP event handlers and registered moment listeners are accepted; anything else makes the quote unsupported.
/// The quote records the deed count delta, school moments and growth remainder so they can be applied later.
public final class UltraEventTpCredit {

    /**
     * Keys shared with the rest of the package for the quote and for the Before/After fields that
     * evaluated builds.
     */
    static final String DEED = "UltraWishTpDeed";
    static final String POINTS = "UltraWishTpPendingPoints";
    static final String CARRY = "UltraWishGrowthRemainder";

    /**
     * Together these form the path PlayerPersisted, then RECORD, then Counts, then COUNT, which
     * counts() and applyDeed walk to reach the TP deed count.
     */
    private static final String RECORD = "dmzultra_deeds";
    private static final String COUNT = "TP_GAINED";

    /**
     * Each entry is "class method". supported() wraps it into the exact ASM listener string with a
     * fixed TPGainEvent descriptor, so a new handler must match class and method name exactly.
     */
    private static final Set<String> HANDLERS = Set.of(
            "com.dmzultra.rpg.TpDoor onTp",
            "com.dmzultra.quest.QuestReward reserve",
            "com.dragonminez.server.events.players.TPGainEvents onTPGain",
            "com.dmzultra.race.subrace.SubRaceService onTp",
            "com.dmzultra.quest.QuestReward pin",
            "com.dmzultra.progression.realism.RealismEvents tp",
            "com.dmzultra.tpscale.GrowthScale tp",
            "com.dmzultra.progression.deeds.DeedHooks onTp",
            "com.dmzultra.mods.ModHooks tp",
            "com.dmzultra.engage.MomentBus onTp",
            "com.dmzultra.diffplus.DiffRewards killTp");

    /**
     * Membership is by reference identity, so two lambdas with the same body are different
     * entries. The set is wrapped in a synchronized view so that adds and lookups are serialized.
     */
    private static final Set<Consumer<MomentBus.Moment>> nativeMoments =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * Projection state is shared by successive quotes of one wish. quote advances persistent to
     * the new deed count, and quoteCarry sets hasCarry and carry, so a later quote starts from the
     * projected values rather than the live ones.
     */
    static final class Projection {
        final CompoundTag persistent;
        final Map<SchoolRun, UltraSchoolMomentCredit.State> schools = new IdentityHashMap<>();
        boolean hasCarry;
        @Nullable Double carry;

        Projection(ServerPlayer player) { persistent = player.getPersistentData().m_6426_(); }
    }

    /**
     * Per-quote state. source, working and initial stay null until carry() is first called during
     * the evaluation; unsupported is set by moment() or feed() and makes quote return null.
     */
    private static final class Frame {
        final ServerPlayer player;
        final CompoundTag persistent;
        final Projection projected;
        final CompoundTag schoolMoments = new CompoundTag();
        @Nullable Map<UUID, Double> source;
        @Nullable Map<UUID, Double> working;
        @Nullable Double initial;
        boolean unsupported;

        Frame(ServerPlayer player, Projection projected) {
            this.player = player;
            this.projected = projected;
            persistent = projected.persistent.m_6426_();
        }
    }

    /**
     * A non-null value means a quote is running on this thread. Only calls on that thread are
     * redirected, and supported() refuses to start a nested quote.
     */
    private static final ThreadLocal<Frame> active = new ThreadLocal<>();

    /// Pending AP balance reported for one resources object while a split is being quoted.
    private record Pending(Resources recipient, int points) {}

    private static final ThreadLocal<Pending> pending = new ThreadLocal<>();

    /**
     * The override applies only to the exact Resources instance being quoted, compared by
     * reference. Null tells the caller to use the real balance.
     */
    public static @Nullable Integer pending(Resources target) {
        Pending value = pending.get();
        return value != null && value.recipient() == target ? value.points() : null;
    }

    /// Quotes a wish whose request is split into native attribute points and TP.
    /// While quoting, the pending AP balance is reported as already raised by the point share.
    static @Nullable CompoundTag split(ServerPlayer player, double before, long pendingBefore,
                                       int amount, Projection projected) {
        StatsData stats = Rewards.stats(player);
        int points = NativeAttributeWishes.pointShare(stats, amount);
        // The point share must be strictly between 0 and amount, so both parts are non-empty, and
        // the raised balance must fit in an int. Example: amount 10, share 4, pendingBefore 5
        // passes the check.
        if (!player.f_8924_.m_18695_() || RpgMode.on() || RpgMode.on(player)
                || pending.get() != null || points <= 0 || points >= amount
                || pendingBefore < 0L || pendingBefore + points > Integer.MAX_VALUE) return null;
        int pendingPoints = (int) pendingBefore;
        Resources resources = stats.getResources();

        // Set before tpShare, so the TP share is computed against the unraised balance. In the
        // example, tpShare sees 5 and the replay that follows sees 9.
        pending.set(new Pending(resources, pendingPoints));
        try {
            double tp = NativeAttributeWishes.tpShare(stats, amount);
            // The TP share must be a finite whole number of at least 1; a share of 2.5 or 0 gives
            // null.
            if (!Double.isFinite(tp) || tp < 1.0D || tp != Math.floor(tp)) return null;
            pending.set(new Pending(resources, pendingPoints + points));

            CompoundTag result;
            // Shares that fit an int are fully replayed. Larger shares cannot be cast, so only the
            // native credit is computed, and no deed, school or remainder data is recorded for
            // them.
            if (tp < Integer.MAX_VALUE) {
                result = quote(player, before, (int) tp, false, false, projected);
            } else {
                double credit = ExactTrainingPoints.evaluateNative(stats, before, tp, false, true);
                if (!UltraTpCredit.representable(before, credit)) return null;
                result = new CompoundTag();
                result.m_128347_("Credit", credit);
            }
            if (result == null) return null;
            result.m_128359_("Type", "split_attribute_tp");
            result.m_128405_("Amount", amount);
            result.m_128405_("Points", points);
            result.m_128347_("NativeTP", tp);
            return result;
        } finally { pending.remove(); }
    }

    /// Marks a moment callback as a known native listener.
    public static Consumer<MomentBus.Moment> registered(Consumer<MomentBus.Moment> call) {
        nativeMoments.add(call);
        // Returns the same instance so the caller registers exactly the reference that identity
        // lookups will later check.
        return call;
    }

    /// True when every listener of custom moments is a registered native one.
    static boolean knownCustomMoments() {
        // An empty listener list yields true. Only listeners subscribed to CUSTOM moments are
        // checked, and one unregistered callback among them makes the result false.
        for (Object entry : RpgTpMomentListeners.bdb$listeners()) {
            RpgTpMomentListener listener = (RpgTpMomentListener) entry;
            if (listener.bdb$sources().contains(MomentBus.Source.CUSTOM)
                    && !nativeMoments.contains(listener.bdb$callback())) return false;
        }
        return true;
    }

    /// Outside a quote the moment is delivered as usual. During a quote only registered listeners receive TP moments of the
    /// quoted player; any other delivery marks the quote unsupported.
    public static void moment(Consumer<MomentBus.Moment> listener, MomentBus.Moment moment) {
        Frame frame = active.get();
        if (frame == null) {
            listener.accept(moment);
            return;
        }
        // Moments for another player, moments from another source, and unregistered listeners are
        // not delivered at all, so their side effects cannot reach live state; the quote is marked
        // unsupported instead.
        if (moment.player() != frame.player || moment.source() != MomentBus.Source.TP_GAINED
                || !nativeMoments.contains(listener)) {
            frame.unsupported = true;
            return;
        }
        try {
            listener.accept(moment);
        } catch (RuntimeException error) {
            frame.unsupported = true;
            throw error;
        }
    }

    /// During a quote, records the school cue on the projected state instead of feeding the real run.
    public static SchoolRun.Outcome feed(SchoolRun run, SchoolCue cue, long now) {
        Frame frame = active.get();
        if (frame == null) return UltraSchoolMomentCredit.nativeFeed(run, cue, now);
        // UltraSchoolMomentCredit.quote records the cue into the projection's school states and
        // the frame's moment tag. A false return invalidates the quote, and the real run always
        // sees IGNORED.
        if (!UltraSchoolMomentCredit.quote(frame.player, run, cue, now,
                frame.projected.schools, frame.schoolMoments)) frame.unsupported = true;
        return SchoolRun.Outcome.IGNORED;
    }

    /// Supplies the copied persistent data of the quoted player while a quote is active.
    public static CompoundTag deedData(Player player) {
        Frame frame = active.get();
        // Identity comparison: only the quoted player object gets the frame's tag, and every other
        // player keeps its own data.
        return frame != null && player == frame.player ? frame.persistent : player.getPersistentData();
    }

    /// During a quote, replaces the native remainder map with a working copy holding only the quoted player's entry.
    public static Map<UUID, Double> carry(Map<UUID, Double> nativeCarry) {
        Frame frame = active.get();
        if (frame == null) return nativeCarry;
        // The first call of a quote captures the native map and builds a working map holding only
        // this player's entry. Its starting value comes from the projection once hasCarry is set,
        // otherwise from the native map. Later calls in the same quote return the same working
        // map, so the native map is never written here.
        if (frame.working == null) {
            frame.source = nativeCarry;
            frame.working = new HashMap<>();
            UUID id = frame.player.m_20148_();
            frame.initial = frame.projected.hasCarry ? frame.projected.carry : nativeCarry.get(id);
            if (frame.initial != null) frame.working.put(id, frame.initial);
        }
        return frame.working;
    }

    /// Per-connection native remainder store together with the receipt revisions already applied to it.
    private static final class Session {

        /**
         * A random id written into each quote. settleCarry uses it to ignore quotes made under a
         * different connection's session.
         */
        final UUID id = UUID.randomUUID();
        final Map<UUID, Double> nativeCarry;
        final Set<UUID> applied = new HashSet<>();

        Session(Map<UUID, Double> nativeCarry) { this.nativeCarry = nativeCarry; }
    }

    /**
     * Keyed weakly by connection, so an entry disappears once its connection object is no longer
     * reachable.
     */
    private static final Map<ServerGamePacketListenerImpl, Session> sessions = new WeakHashMap<>();

    /// Records a changed growth remainder of the quoted player in the quote and projection.
    private static void quoteCarry(Frame frame, CompoundTag quote) {
        // Nothing is recorded when the evaluation never asked for the remainder map or left the
        // value unchanged.
        if (frame.working == null) return;
        UUID recipient = frame.player.m_20148_();
        Double end = frame.working.get(recipient);
        if (Objects.equals(frame.initial, end)) return;
        // The new remainder must be a fraction in [0, 1): a change from 0.4 to 0.75 is accepted,
        // while 1.2, NaN or a removed entry throws, and the exception propagates out of quote.
        if (end == null || !Double.isFinite(end) || end < 0.0D || end >= 1.0D)
            throw new IllegalStateException("Invalid native TP fraction");
        Session session = sessions.computeIfAbsent(frame.player.f_8906_,
                k -> new Session(frame.source));
        // The first changed quote binds the session to the map it saw; a later quote that sees a
        // different map object is rejected.
        if (session.nativeCarry != frame.source) throw new IllegalStateException("Native TP remainder store changed");
        CompoundTag fields = new CompoundTag();
        fields.m_128362_("Session", session.id);
        if (frame.initial != null) fields.m_128347_("Before", frame.initial);
        fields.m_128347_("After", end);
        quote.m_128365_(CARRY, fields);
        // Lets the next quote on this projection start from the new remainder.
        frame.projected.hasCarry = true;
        frame.projected.carry = end;
    }

    /// Writes the quoted remainder into the native store once per receipt revision; false when the stored value no longer matches.
    static boolean settleCarry(ServerPlayer player, CompoundTag outcome) {
        CompoundTag fields = outcome.m_128469_(CARRY);
        Session session = sessions.get(player.f_8906_);
        // Returning true means there is nothing to do: no session exists, the quote belongs to
        // another session, or this receipt revision was already written.
        if (session == null || !session.id.equals(fields.m_128342_("Session"))) return true;
        UUID revision = outcome.m_128469_("Receipt").m_128342_("Revision");
        if (session.applied.contains(revision)) return true;
        // A missing Before means the native map is expected to have no entry. Example: Before 0.25
        // and stored 0.25 writes After and records the revision; stored 0.5 returns false and
        // writes nothing.
        Double prior = fields.m_128441_("Before") ? fields.m_128459_("Before") : null;
        if (!Objects.equals(prior, session.nativeCarry.get(player.m_20148_()))) return false;
        session.nativeCarry.put(player.m_20148_(), fields.m_128459_("After"));
        session.applied.add(revision);
        return true;
    }

    /**
     * Forgets the revision once the outcome is complete. Afterwards, another settleCarry with the
     * same revision would write again if Before still matches.
     */
    static void completeCarry(ServerPlayer player, CompoundTag outcome) {
        Session session = sessions.get(player.f_8906_);
        if (session != null) session.applied.remove(outcome.m_128469_("Receipt").m_128342_("Revision"));
    }

    private static boolean supported(ServerPlayer player, int amount, boolean fixed,
                                     boolean party) {
        // Rejects nested quotes and RPG mode, as well as any realism host other than absent or
        // RealismService. In party mode it also rejects players who are in a party or fused, and
        // it rejects the dying state from combat access.
        if (active.get() != null || !player.f_8924_.m_18695_() || RpgMode.on() || RpgMode.on(player))
            return false;
        StatsData stats = Rewards.stats(player);
        if (stats.getResources().getPlayer() != player
                || (party && (stats.getPlayerQuestData().isInParty() || stats.getStatus().isFused())))
            return false;
        if (Hosts.realism() != RealismHost.Absent.INSTANCE
                && Hosts.realism() != RealismService.INSTANCE) return false;
        if (RpgTpCombatAccess.bdb$dying().get()) return false;

        // Every listener of a sample event must be one of the known ASM handlers.
        DMZEvent.TPGainEvent sample = ExactTrainingPoints.sample(player, amount, fixed, party);
        // The array lets the lambda change the flag.
        boolean[] known = {true};
        MinecraftForge.EVENT_BUS.post(sample, (listener, event) -> {
            if (listener instanceof EventPriority) return;
            if (listener.getClass() != ASMEventHandler.class || HANDLERS.stream()
                    .noneMatch(method -> listener.toString().equals(
                            "ASM: class " + method + "(Lcom/dragonminez/common/events/DMZEvent$TPGainEvent;)V")))
                known[0] = false;
        });
        return known[0];
    }

    private static CompoundTag counts(CompoundTag p) {
        return p.m_128469_("PlayerPersisted").m_128469_(RECORD).m_128469_("Counts");
    }

    /// Replays one TP event on copied state and returns the resulting credit, deed delta, school moments and remainder,
    /// or null when the replay touched anything besides the TP deed count.
    static @Nullable CompoundTag quote(ServerPlayer player, double before, int amount, boolean fixed,
                                       boolean party, Projection projected) {
        if (!supported(player, amount, fixed, party) || !UltraTpCredit.representable(before, 1.0D))
            return null;

        Frame frame = new Frame(player, projected);
        // The array lets the evaluation lambda hand back its gain.
        double[] gain = {0.0D};
        active.set(frame);
        boolean valid;
        // Clearing active in finally keeps a thrown evaluation from leaving redirection on for
        // this thread.
        try {
            valid = UltraRpgCredit.evaluateGrowth(player, () -> {
                // A fixed amount is credited only when authorizeFixed accepts it and otherwise
                // stays 0. Party wishes use scaled evaluation; all others use native evaluation.
                if (fixed) {
                    if (ExactTrainingPoints.authorizeFixed(player, before, amount)) gain[0] = amount;
                } else if (party) gain[0] = ExactTrainingPoints.evaluateScaled(player,
                        Rewards.stats(player), before, amount);
                else gain[0] = ExactTrainingPoints.evaluateNative(
                        Rewards.stats(player), before, amount, false, true);
            });
        } finally { active.remove(); }
        if (!valid || frame.unsupported || !UltraTpCredit.representable(before, gain[0])) return null;

        // start comes from the projection and end from the frame after the replay; a falling count
        // is rejected.
        long start = counts(projected.persistent).m_128454_(COUNT);
        long end = counts(frame.persistent).m_128454_(COUNT);
        if (start < 0L || end < start) return null;
        // If writing the end count into the projection's tag makes it equal the frame's tag, then
        // only the deed count changed. Only in that case is the projection advanced. Example:
        // count 7 goes to 8 with nothing else changed, giving Deed 1, and the projection now holds
        // 8.
        CompoundTag expected = projected.persistent.m_6426_();
        if (!frame.persistent.equals(expected)) {
            applyDeed(expected, end);
            if (!frame.persistent.equals(expected)) return null;
            applyDeed(projected.persistent, end);
        }

        CompoundTag result = new CompoundTag();
        result.m_128359_("Type", fixed ? "fixed_event_tp" : "scaled_event_tp");
        result.m_128405_("Amount", amount);
        result.m_128347_("Credit", gain[0]);
        result.m_128356_("Deed", end - start);
        if (!frame.schoolMoments.m_128456_())
            result.m_128365_("UltraWishSchoolMoments", frame.schoolMoments);
        // Done last so that the projection's remainder is only advanced for a quote that is
        // otherwise complete.
        quoteCarry(frame, result);
        return result;
    }

    private static CompoundTag child(CompoundTag p, String key) {
        // Creates an empty tag under key unless one of tag type 10 is already present, then
        // returns the tag under key.
        if (!p.m_128425_(key, 10)) p.m_128365_(key, new CompoundTag());
        return p.m_128469_(key);
    }

    /// Writes the TP deed count, creating missing parent tags.
    static void applyDeed(CompoundTag persistent, long value) {
        CompoundTag player = child(persistent, "PlayerPersisted");
        // V is written only when the record is newly created, so existing records keep their own
        // V.
        boolean created = !player.m_128425_(RECORD, 10);
        CompoundTag record = child(player, RECORD);
        if (created) record.m_128405_("V", 1);
        child(record, "Counts").m_128356_(COUNT, value);
    }

    /// Turns a quote into before/after fields for the player data, covering credit, remainder, school moments,
    /// split AP and the TP deed count.
    static CompoundTag evaluated(CompoundTag player, CompoundTag receipt, CompoundTag quote) {
        // The base Before/After fields come from the credit. The remainder and school moment tags
        // are copied in, and UltraSchoolPassCredit adds its own fields from the moments.
        CompoundTag result = UltraTpCredit.evaluated(player, receipt, quote.m_128459_("Credit"));
        if (quote.m_128441_(CARRY))
            result.m_128365_(CARRY, quote.m_128469_(CARRY).m_6426_());
        if (quote.m_128441_("UltraWishSchoolMoments")) {
            CompoundTag moments = quote.m_128469_("UltraWishSchoolMoments");
            result.m_128365_("UltraWishSchoolMoments", moments.m_6426_());
            UltraSchoolPassCredit.evaluate(player, moments, result);
        }
        // Split AP requires an existing non-negative balance of tag type 3. Example: balance 5
        // with Points 4 gives Before 5 and After 9, and addExact throws on int overflow.
        if (quote.m_128441_("Points")) {
            CompoundTag resources = UltraTpCredit.fields(player);
            int amount = quote.m_128451_("Points");
            int balance = resources.m_128451_("PendingAttributePoints");
            if (amount <= 0 || balance < 0 || !resources.m_128425_("PendingAttributePoints", 3))
                throw new IllegalStateException("Missing native split AP balance");
            result.m_128469_("Before").m_128405_(POINTS, balance);
            result.m_128469_("After").m_128405_(POINTS, Math.addExact(balance, amount));
        }
        // The deed count is read under ForgeData. A missing count is stored in Before as
        // ByteTag.f_128256_, which matchesDeed treats as "absent". After saturates at
        // Long.MAX_VALUE, so count 7 with delta 1 gives 8.
        long delta = quote.m_128454_("Deed");
        if (delta > 0L) {
            Tag old = counts(player.m_128469_("ForgeData")).m_128423_(COUNT);
            long value = counts(player.m_128469_("ForgeData")).m_128454_(COUNT);
            if ((old != null && old.m_7060_() != 4) || value < 0L)
                throw new IllegalStateException("Invalid native TP deed");
            result.m_128469_("Before").m_128365_(DEED, old == null ? ByteTag.f_128256_ : old.m_6426_());
            result.m_128469_("After").m_128356_(DEED,
                    value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta);
        }
        return result;
    }

    /**
     * Compares the live deed tag with the Before value that evaluated recorded, treating an absent
     * tag as equal only to the ByteTag.f_128256_ marker.
     */
    static boolean matchesDeed(CompoundTag player, Tag expected) {
        Tag current = counts(player.m_128469_("ForgeData")).m_128423_(COUNT);
        return current == null ? expected.equals(ByteTag.f_128256_) : current.equals(expected);
    }

    /// Raises the native pending AP to the target balance and syncs the player; fails if the balance does not end at the target.
    static void applyPoints(ServerPlayer p, int target) {
        Resources resources = Rewards.stats(p).getResources();
        // The target must lie above the current balance: target 9 with pending 5 adds 4, while a
        // target at or below the current balance throws. The balance is checked again after
        // adding, and the player is synced only if it equals the target.
        int delta = Math.subtractExact(target, NativeAttributeWishes.pending(Rewards.stats(p)));
        if (delta <= 0) throw new IllegalStateException("Split AP revision changed");
        RpgPendingPoints221.add(resources, delta);
        if (NativeAttributeWishes.pending(Rewards.stats(p)) != target)
            throw new IllegalStateException("Native split AP differed");
        Rewards.sync(p);
    }

    private UltraEventTpCredit() {}
}
