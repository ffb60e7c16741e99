/*
 * Builds one quote compound per configured wish, keyed by action index, checking each action
 * against a projected player state rather than live values. Earlier actions update this state, so
 * later actions in the same or later wishes see their effect. The projected state covers the TP
 * balance, pending attribute points, recovery targets, alignment, effects, skills, mastery and RPG
 * data. If any action cannot be quoted, the whole preparation returns null. Helper methods check
 * the exact double TP balance and its float mirror in saved player data, and build the
 * before/after record for a paid credit.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.mods.ModEffects;
import com.dragonminez.common.stats.skills.Skills;

import de.sylaria.dmzbetterballs.compat.dmz22.DirectWishTp221;
import de.sylaria.dmzbetterballs.compat.dmz22.ExactTrainingPoints;
import de.sylaria.dmzbetterballs.compat.dmz22.MasteryWish221;
import de.sylaria.dmzbetterballs.compat.dmz22.NativeAttributeWishes;
import de.sylaria.dmzbetterballs.compat.dmz22.NativeSkillWishes;
import de.sylaria.dmzbetterballs.compat.dmz22.WishStorage221;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

final class UltraTpCredit {
    /**
     * These action types get no entry in a wish's quote compound, so its keys can skip indexes.
     */
    private static final Set<String> VANILLA = Set.of("item", "xp", "xp_levels");
    /**
     * EXACT holds the authoritative double balance; MIRROR is the float copy that must match it
     * when cast.
     */
    static final String EXACT = "TrainingPointsD";
    static final String MIRROR = "TrainingPointsF";

    private UltraTpCredit() {}

    /**
     * The result has the same order as wishes, one compound per wish. The locals below are loaded
     * lazily once and shared across all wishes, so they act as one running projection for the
     * whole batch.
     */
    static List<CompoundTag> prepare(ServerPlayer player, List<ConfiguredWish> wishes) {
        List<CompoundTag> quotes = new ArrayList<>();
        double projected = 0D;
        boolean known = false;
        UltraEventTpCredit.Projection eventProjection = null;
        CompoundTag rpg = null;
        Integer alignment = null;
        EnumMap<ConfiguredWish.Recovery, Float> recovery =
                new EnumMap<>(ConfiguredWish.Recovery.class);
        Skills skills = null;
        // Read once here; a progressive potential roll replaces it so later rolls see it as spent.
        Tag potential = player.getPersistentData().m_128423_("NoeaReleaseCap150");
        HashMap<String, Long> stats = new HashMap<>();
        long totalStats = 0L;
        Long wishPoints = null;
        com.dragonminez.common.stats.character.Character mastery = null;
        List<ConfiguredWish.EffectReward> accumulatedEffects = new ArrayList<>();
        boolean healthPrepared = false;
        for (ConfiguredWish wish : wishes) {
            CompoundTag prepared = new CompoundTag();
            for (int action = 0; action < wish.actions().size(); action++) {
                if (VANILLA.contains(wish.actionTypes.get(action))) continue;
                if (wish.actions().get(action) instanceof ConfiguredWish.RecoveryReward healing
                        && healing.resource() == ConfiguredWish.Recovery.HEALTH) {
                    // Only one health recovery is allowed across the whole batch. This branch must
                    // stay before the general recovery branch, which would otherwise take HEALTH
                    // actions.
                    if (healthPrepared) return null;
                    healthPrepared = true;
                    CompoundTag result = UltraHealthCredit.quote(player, healing);
                    if (result == null) return null;
                    prepared.m_128365_(Integer.toString(action), result);
                } else if (wish.actions().get(action) instanceof ConfiguredWish.EffectReward effect) {
                    // Availability is judged together with every effect already accepted earlier
                    // in this batch.
                    if (!UltraEffectCredit.availableAfter(player, accumulatedEffects, effect)) return null;
                    prepared.m_128365_(Integer.toString(action), UltraEffectCredit.quote(effect));
                    accumulatedEffects.add(effect);
                } else if (wish.actions().get(action) instanceof ConfiguredWish.MasteryReward masteryReward) {
                    if (!WishStorage221.storesStatsInPlayer()) return null;
                    // Fetched once and passed to every later mastery quote in the batch.
                    if (mastery == null) mastery = MasteryWish221.copy(Rewards.stats(player));
                    CompoundTag result = UltraMasteryCredit.quote(player, mastery, masteryReward.mastery());
                    if (result == null) return null;
                    prepared.m_128365_(Integer.toString(action), result);
                } else if (wish.actions().get(action) instanceof ConfiguredWish.AttributeReward attribute) {
                    if (!WishStorage221.storesStatsInPlayer() || ModEffects.noWishes(player)) return null;
                    // Pending attribute points are read once, then advanced by each attribute
                    // action. For example, with 3 pending and an amount of 5, the quote records
                    // AtSelection 3 and later actions start from 8.
                    if (wishPoints == null) wishPoints = (long) NativeAttributeWishes.pending(Rewards.stats(player));
                    if (UltraAttributeCredit.available(player, attribute.amount(), wishPoints)) {
                        CompoundTag result = new CompoundTag();
                        result.m_128359_("Type", "attributes");
                        result.m_128405_("Amount", attribute.amount());
                        result.m_128356_("AtSelection", wishPoints);
                        prepared.m_128365_(Integer.toString(action), result);
                        wishPoints += attribute.amount();
                        continue;
                    }
                    // Once stat rewards have been quoted with a nonzero running total, an
                    // attribute reward that needs a TP split is refused.
                    if (totalStats != 0L) return null;
                    // The projected balance must equal the saved exact field, and the mirror must
                    // be valid; otherwise the batch is rejected.
                    if (!known) {
                        projected = ExactTrainingPoints.balance(Rewards.stats(player));
                        CompoundTag fields = fields(player.m_20240_(new CompoundTag()));
                        if (!valid(fields) || fields.m_128459_(EXACT) != projected) return null;
                        known = true;
                    }
                    if (eventProjection == null) eventProjection = new UltraEventTpCredit.Projection(player);
                    CompoundTag result = UltraEventTpCredit.split(
                            player, projected, wishPoints, attribute.amount(), eventProjection);
                    if (result == null) return null;
                    prepared.m_128365_(Integer.toString(action), result);
                    // Both the TP balance and the pending points advance, so later actions are
                    // priced after this split.
                    projected += result.m_128459_("Credit");
                    wishPoints += result.m_128451_("Points");
                } else if (wish.actions().get(action) instanceof ConfiguredWish.StatReward stat) {
                    if (!WishStorage221.storesStatsInPlayer()) return null;
                    var change = stat.change();
                    // totalStats sums every stat change in the batch, while stats sums per key.
                    // For example, +2 then +3 on one key gives cumulative 5.
                    totalStats += change.amount();
                    long cumulative = stats.merge(change.key(), (long) change.amount(), Long::sum);
                    if (!UltraStatCredit.available(player, change, cumulative, totalStats)) return null;
                    CompoundTag expected = UltraStatCredit.value(change.key(), Rewards.stats(player).getCurrentStatValue(change.key()), change.amount());
                    // The value computed from live stats must agree with the saved player data, or
                    // the quote is dropped.
                    if (!UltraStatCredit.matches(player.m_20240_(new CompoundTag()), expected)) return null;
                    expected.m_128359_("Type", "character_stat");
                    prepared.m_128365_(Integer.toString(action), expected);
                } else if (wish.actions().get(action) instanceof ConfiguredWish.RecoveryReward healing) {
                    if (!WishStorage221.storesStatsInPlayer()) return null;
                    boolean ki = healing.resource() == ConfiguredWish.Recovery.KI;
                    // The first action on a resource starts from its live value; later ones start
                    // from the target quoted before. For example, after a ki action targeting 80,
                    // the next ki action sees 80.
                    float selected = recovery.getOrDefault(healing.resource(),
                            UltraResourceCredit.current(player, ki));
                    float maximum = UltraResourceCredit.maximum(player, ki);
                    float expected = UltraResourceCredit.target(selected, maximum, healing);
                    // An action that would not raise the resource above its starting value rejects
                    // the batch.
                    if (!UltraResourceCredit.canApply(player, ki, expected) || expected <= selected) return null;
                    CompoundTag result = new CompoundTag();
                    result.m_128359_("Type", ki ? "ki" : "stamina");
                    result.m_128405_("Amount", healing.amount());
                    result.m_128379_("Percent", healing.percent());
                    result.m_128350_("AtSelection", selected);
                    result.m_128350_("Maximum", maximum);
                    prepared.m_128365_(Integer.toString(action), result);
                    recovery.put(healing.resource(), expected);
                } else if (wish.actions().get(action) instanceof ConfiguredWish.AlignmentReward alignmentReward) {
                    if (!WishStorage221.storesStatsInPlayer()) return null;
                    var selectedStats = Rewards.stats(player);
                    if (alignment == null) alignment = selectedStats.getResources().getAlignment();
                    // A no-op alignment change is refused, as is any nonzero target while the
                    // majin effect is active.
                    if (alignment == alignmentReward.target()
                            || (alignmentReward.target() != 0 && selectedStats.getEffects().hasEffect("majin"))) return null;
                    CompoundTag result = new CompoundTag();
                    result.m_128359_("Type", "alignment");
                    result.m_128405_("From", alignment);
                    result.m_128405_("To", alignmentReward.target());
                    prepared.m_128365_(Integer.toString(action), result);
                    alignment = alignmentReward.target();
                } else if (wish.actions().get(action) instanceof UltraRpgWishes.Experience xp) {
                    // A copy of the live RPG data is taken once and shared by every experience
                    // quote.
                    if (rpg == null) rpg = UltraRpgCredit.live(player).m_6426_();
                    CompoundTag result = UltraRpgCredit.quote(player, rpg, xp.amount());
                    if (result == null) return null;
                    prepared.m_128365_(Integer.toString(action), result);
                } else {
                    boolean progressiveRoll = wish.actionTypes.get(action)
                            .equals("progressive_potential");
                    if (progressiveRoll
                            || wish.actions().get(action) instanceof ConfiguredWish.SkillReward) {
                        var entry = Rewards.stats(player);
                        if (!WishStorage221.storesStatsInPlayer()
                                || !NativeSkillWishes.independent(entry)) return null;
                        if (skills == null) skills = NativeSkillWishes.projection(entry);
                        CompoundTag result = progressiveRoll
                                ? UltraSkillCredit.potentialQuote(skills, potential)
                                : UltraSkillCredit.quote(skills,
                                        (ConfiguredWish.SkillReward) wish.actions().get(action));
                        if (result == null) return null;
                        // Later rolls in the same preparation see the potential as already used.
                        if (progressiveRoll) potential = ByteTag.f_128257_;
                        prepared.m_128365_(Integer.toString(action), result);
                        continue;
                    }
                    ConfiguredWish.Reward reward = wish.actions().get(action);
                    boolean fixedTp = reward instanceof ConfiguredWish.FixedTp;
                    // Only fixed and scaled TP rewards remain; any other reward type cannot be
                    // quoted.
                    if (!(reward instanceof ConfiguredWish.ScaledTp) && !fixedTp) return null;
                    if (UltraRpgWishes.active(player) || !WishStorage221.storesStatsInPlayer()) {
                        return null;
                    }
                    int amount = fixedTp
                            ? ((ConfiguredWish.FixedTp) reward).amount()
                            : ((ConfiguredWish.ScaledTp) reward).amount();
                    var entry = Rewards.stats(player);
                    // The stats entry must belong to this exact player object, or the balance read
                    // from it is not trusted for this player.
                    if (entry.getResources().getPlayer() != player) return null;
                    if (!known) {
                        projected = ExactTrainingPoints.balance(entry);
                        CompoundTag fields = fields(player.m_20240_(new CompoundTag()));
                        if (!valid(fields) || fields.m_128459_(EXACT) != projected) return null;
                        known = true;
                    }
                    // Scaled amounts that take the direct path are stored as a bare double credit,
                    // not as a compound.
                    if (!fixedTp && DirectWishTp221.direct(amount)) {
                        if (ModEffects.noWishes(player)) return null;
                        double credit = DirectWishTp221.quote(entry, amount, projected);
                        if (!representable(projected, credit)) return null;
                        prepared.m_128347_(Integer.toString(action), credit);
                        projected += credit;
                        continue;
                    }
                    // One projection is shared with the attribute splits, so event credit is not
                    // counted twice.
                    if (eventProjection == null) {
                        eventProjection = new UltraEventTpCredit.Projection(player);
                    }
                    CompoundTag result = UltraEventTpCredit.quote(
                            player, projected, amount, fixedTp, !fixedTp, eventProjection);
                    if (result == null) return null;
                    prepared.m_128365_(Integer.toString(action), result);
                    projected += result.m_128459_("Credit");
                }
            }
            quotes.add(prepared);
        }
        return quotes;
    }

    /**
     * Both values must be finite whole numbers, with credit strictly positive, and the addition
     * must be exact. For example, a before of 2^53 plus a credit of 1 rounds back to 2^53; after
     * minus before is 0, not 1, so this returns false.
     */
    static boolean representable(double before, double credit) {
        double after = before + credit;
        return Double.isFinite(before) && before >= 0D && before == Math.floor(before)
                && Double.isFinite(credit) && credit > 0D && credit == Math.floor(credit)
                && Double.isFinite(after) && after - before == credit;
    }

    /**
     * Missing compounds along this path read as empty compounds, and an empty result then fails
     * valid.
     */
    static CompoundTag fields(CompoundTag root) {
        return root.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez")
                .m_128469_("Resources");
    }

    // The float mirror must exist and agree with the exact double balance.
    static boolean valid(CompoundTag fields) {
        // Tag type 6 is double and 5 is float, so a missing key fails here instead of reading as
        // 0. For example, an exact balance of 16777217 needs a mirror of 16777216F.
        return fields.m_128425_(EXACT, 6)
                && fields.m_128425_(MIRROR, 5)
                && fields.m_128457_(MIRROR) == (float) fields.m_128459_(EXACT);
    }

    /**
     * Reads the balance from a saved player compound and records before and after pairs plus
     * copies of the previous and new receipts. The copies keep later edits to either source from
     * changing the record.
     */
    static CompoundTag evaluated(CompoundTag player, CompoundTag receipt, double credit) {
        CompoundTag oldFields = fields(player);
        double before = oldFields.m_128459_(EXACT);
        // This is a hard failure, not a null return, because the credit is already paid at this
        // point.
        if (!valid(oldFields) || !representable(before, credit)) {
            throw new IllegalStateException(
                    "The saved native balance cannot represent this paid TP credit");
        }
        CompoundTag record = new CompoundTag();
        record.m_128365_("Before", pair(before));
        record.m_128365_("After", pair(before + credit));
        record.m_128365_("BeforeReceipt",
                player.m_128469_("ForgeData")
                        .m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        record.m_128365_("Receipt", receipt.m_6426_());
        return record;
    }

    /**
     * Writes the balance in the same shape that valid accepts.
     */
    private static CompoundTag pair(double balance) {
        CompoundTag record = new CompoundTag();
        record.m_128347_(EXACT, balance);
        record.m_128350_(MIRROR, (float) balance);
        return record;
    }
}
