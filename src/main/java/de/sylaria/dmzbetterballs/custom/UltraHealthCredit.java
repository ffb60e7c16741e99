/*
 * Decides whether a health recovery reward can be quoted for a server player, and records its
 * exact outcome. quote first runs independent, which rejects the player while any listed health
 * state, Namekian regeneration or overriding race part could change the result. It then calls the
 * player's own heal while a thread-local Frame is active, and capture, called from outside this
 * file with the heal's target value, stores that value. evaluated later rechecks live and saved
 * health against the quote and builds Before/After fields plus copies of the prior and current
 * receipts.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.race.parts.PartDispatch;
import com.dmzultra.race.parts.RaceSkillPart;
import com.dmzultra.race.subrace.namekian.NamekianPassives;
import com.dragonminez.common.stats.StatsData;

import de.sylaria.dmzbetterballs.compat.dmz22.HealthReceiver221;
import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.HealthCutAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.HealthDeadlineAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.HealthHoldAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.HealthMarkAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.HealthRegenAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgMasteryPartsAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgMasteryTraitAccess;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHealEvent;

public final class UltraHealthCredit {
    static final String FIELD = "Health";
    private static final Set<String> HANDLERS = Set.of(
            "com.dragonminez.server.events.players.combat.CombatEvent blockSelfHealingDuringExplosionRecovery",
            "com.dragonminez.server.events.players.BabaReviveEvents onHeal",
            "com.dragonminez.server.events.players.combat.EntityStatDebuffHandler onLivingHeal",
            "com.dragonminez.common.passives.PassiveEventHandler onLivingHeal",
            "com.dragonminez.server.world.worldboss.WorldBossCombatEvents onHeal",
            "com.dmzultra.allies.Downed healed",
            "com.dmzultra.jjk.technique.yuji.SoulBoundary onHeal",
            "com.dmzultra.race.hooks.glind.TwilightVerdict onHeal",
            "com.dmzultra.jjk.tools.ToolHits onHeal",
            "com.dmzultra.race.parts.PartEvents onHeal",
            "com.dmzultra.jjk.finger.FingerEvents onHeal",
            "com.dmzultra.diffplus.DiffHooks heal",
            "com.dmzultra.race.subrace.z1.Z1Events onHeal",
            "com.dmzultra.race.heritage.namekian.NamekHealing healed");

    /**
     * Holds one quote's trial: the player it applies to, how many health writes capture saw, and
     * the last value written.
     */
    private static final class Frame { final ServerPlayer player; int writes; float target; Frame(ServerPlayer p) { player = p; } }
    /**
     * Set only during the heal call inside quote, and scoped to the current thread, so heals of
     * other entities or threads are not captured.
     */
    private static final ThreadLocal<Frame> active = new ThreadLocal<>();

    /**
     * Returns false unless a Frame is active and the entity is its player; otherwise counts the
     * write and keeps its value as the quoted target.
     */
    public static boolean capture(LivingEntity target, float value) {
        Frame f = active.get();
        if (f == null || target != f.player) return false;
        f.writes++;
        f.target = value;
        return true;
    }

    /**
     * True when the player's UUID is in the HealthRegenAccess map or NamekianPassives reports
     * regeneration; independent refuses either case.
     */
    static boolean namekRegenerating(ServerPlayer p) {
        return HealthRegenAccess.bdb$players().containsKey(p.m_20148_())
                || NamekianPassives.regenerating(p);
    }

    /**
     * Rejects non-finite or non-positive amounts, dead players, a failed server thread check, and
     * any call before UltraEffectCredit.Binaries.CHECKED is set.
     */
    private static boolean independent(ServerPlayer p, float amount) {
        if (!p.f_8924_.m_18695_() || !p.m_6084_() || !UltraEffectCredit.Binaries.CHECKED
                || !Float.isFinite(amount) || amount <= 0F) return false;
        StatsData sd = Rewards.stats(p);
        UUID id = p.m_20148_();
        // A hold blocks once the server clock reaches its value, while cut and mark states block
        // unless they are deadlines still ahead of their own clocks.
        Long hold = HealthHoldAccess.bdb$players().get(id);
        if (!HealthReceiver221.independent(p, sd)
                || !readOnlyDeadline(HealthCutAccess.bdb$players().get(id),
                p.m_9236_().m_46467_())
                || !readOnlyDeadline(HealthMarkAccess.bdb$players().get(id),
                p.f_8924_.m_129921_())
                || (hold != null && hold <= p.f_8924_.m_129921_())
                || namekRegenerating(p)) {
            return false;
        }
        // Each runnable race part, swapped for its live trait form and skipped when that is null,
        // must inherit modifyHealReceived from RaceSkillPart or the Z1 part class; any other
        // override, or a missing method, refuses the quote.
        String race = RpgMasteryPartsAccess.bdb$race(p, sd);
        if (race != null) try {
            for (RaceSkillPart part : PartDispatch.runnable(race)) {
                if (part instanceof RpgMasteryTraitAccess trait
                        && (part = trait.bdb$live(p)) == null) continue;
                Class<?> declaring = part.getClass().getMethod("modifyHealReceived",
                        ServerPlayer.class, StatsData.class, double.class,
                        HealthReceiver221.healSourceType()).getDeclaringClass();
                if (declaring != RaceSkillPart.class
                        && !declaring.getName().equals("com.dmzultra.race.subrace.z1.Z1Parts$Part"))
                    return false;
            }
        } catch (NoSuchMethodException ignored) { return false; }
        // A trial LivingHealEvent is passed with HANDLERS to UltraEffectCredit.verified, whose
        // answer is the final result.
        return UltraEffectCredit.verified(new LivingHealEvent(p, amount), HANDLERS);
    }

    /**
     * True when no state exists or it is a deadline still after now; a state of any other type, or
     * a deadline at or before now, gives false.
     */
    private static boolean readOnlyDeadline(Object state, long now) {
        return state == null || (state instanceof HealthDeadlineAccess deadline && deadline.bdb$until() > now);
    }

    static CompoundTag quote(ServerPlayer p, ConfiguredWish.RecoveryReward reward) {
        float before = p.m_21223_(), max = p.m_21233_();
        float amount = reward.increment(max);
        // Health must lie strictly between zero and max, so a full or dead player gets no quote; a
        // nested quote on the same thread is refused because only one Frame can be active.
        if (active.get() != null || !Float.isFinite(before) || !Float.isFinite(max)
                || before <= 0F || before >= max || !independent(p, amount)) return null;
        Frame f = new Frame(p);
        active.set(f);
        // finally clears the Frame even if the heal throws, so later health writes are not
        // captured.
        try { p.m_5634_(amount); } finally { active.remove(); }
        // Example: before 10, max 20 and a captured target of 15 give After 15; a captured 25
        // would be clamped to 20.
        float after = Math.min(max, f.target);
        // Exactly one captured write is required, and health must still read the old value
        // afterwards; zero writes or a target that does not raise health return null.
        if (f.writes != 1 || !Float.isFinite(after) || after <= before || p.m_21223_() != before) return null;
        CompoundTag q = new CompoundTag();
        q.m_128359_("Type", "health");
        q.m_128405_("Amount", reward.amount()); q.m_128379_("Percent", reward.percent());
        q.m_128350_("Before", before); q.m_128350_("After", after); q.m_128350_("Max", max);
        return q;
    }

    static CompoundTag evaluated(ServerPlayer p, CompoundTag player, CompoundTag receipt, CompoundTag q) {
        float oldV = q.m_128457_("Before"), newV = q.m_128457_("After");
        // Throws unless the player is alive, live health and the saved Health field both still
        // equal Before, max is unchanged, and After lies above Before and not above max.
        if (!p.m_6084_() || oldV != p.m_21223_() || oldV != player.m_128457_(FIELD) || p.m_21233_() != q.m_128457_("Max")
                || !Float.isFinite(newV) || newV <= oldV || newV > p.m_21233_()) throw new IllegalStateException("Health changed after the native heal decision");
        CompoundTag oldFields = new CompoundTag(); CompoundTag newFields = new CompoundTag();
        oldFields.m_128350_(FIELD, oldV); newFields.m_128350_(FIELD, newV);
        CompoundTag result = new CompoundTag(); result.m_128365_("Before", oldFields); result.m_128365_("After", newFields);
        // Both receipts are stored as copies, so later edits to player or receipt do not reach the
        // result.
        result.m_128365_("BeforeReceipt", player.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        result.m_128365_("Receipt", receipt.m_6426_());
        return result;
    }

    private UltraHealthCredit() {}
}
