/*
 * Quotes, checks and applies a form mastery wish for a player. quote refuses when callbacks finds
 * dependent growth or race parts overriding modifyMasteryGain, then runs the gain on a projected
 * character and keeps only positive, capped increases per table. evaluated checks that quote
 * against saved player data and the live character to build Before/After records. matches and
 * patch test and write such records on a saved player tag, while canApply and apply recheck the
 * caps, raise the live character and sync it.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.race.parts.PartDispatch;
import com.dmzultra.race.parts.RaceSkillPart;
import com.dragonminez.common.stats.StatsData;

import de.sylaria.dmzbetterballs.compat.dmz22.FormMasteryWish;
import de.sylaria.dmzbetterballs.compat.dmz22.MasteryWish221;
import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgMasteryPartsAccess;
import de.sylaria.dmzbetterballs.mixin.compat.ultra.RpgMasteryTraitAccess;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

final class UltraMasteryCredit {
    static final String FIELD = "UltraWishMastery";
    private static final String FORM = "FormMasteries";
    private static final String STACK = "StackFormMasteries";
    /**
     * Both tables go through the same code; STACK selects the stacked variant in every
     * MasteryWish221 call.
     */
    private static final List<String> TABLES = List.of(FORM, STACK);

    /**
     * False when MasteryWish221 reports dependent or non-native growth; true with no part checks
     * when RPG parts are disabled or no race is found.
     */
    static boolean callbacks(ServerPlayer p, StatsData sd) {
        try {
            if (!MasteryWish221.independent(sd) || !MasteryWish221.nativeGrowth(sd)) return false;
            if (!RpgMasteryPartsAccess.bdb$enabled()) return true;
            String race = RpgMasteryPartsAccess.bdb$race(p, sd);
            if (race == null) return true;
            // Each runnable part, swapped for its live trait form and skipped when that is null,
            // must inherit modifyMasteryGain from RaceSkillPart or the Z1 part class; any other
            // override, or a missing method, returns false.
            for (RaceSkillPart part : PartDispatch.runnable(race)) {
                if (part instanceof RpgMasteryTraitAccess trait
                        && (part = trait.bdb$live(p)) == null) continue;
                Class<?> declaring = part.getClass().getMethod("modifyMasteryGain",
                        ServerPlayer.class, StatsData.class, double.class).getDeclaringClass();
                if (declaring != RaceSkillPart.class
                        && !declaring.getName().equals("com.dmzultra.race.subrace.z1.Z1Parts$Part")) return false;
            }
            return true;
        } catch (NoSuchMethodException ignored) { return false; }
    }

    static CompoundTag quote(ServerPlayer p, com.dragonminez.common.stats.character.Character projected, FormMasteryWish wish) {
        StatsData sd = Rewards.stats(p);
        if (!wish.eligible(sd) || !callbacks(p, sd)) return null;
        CompoundTag before = new CompoundTag();
        // Snapshot of both tables before the trial gain, taken from the projected character, not
        // the live one.
        for (String table : TABLES) before.m_128365_(table, MasteryWish221.values(projected, table.equals(STACK)));
        // Trial gain on the projected character; when evaluateGrowth reports false, no quote is
        // made.
        if (!UltraRpgCredit.evaluateGrowth(p, () -> projected.gainMastery(wish.group(), wish.form(), wish.amount()))) return null;
        CompoundTag q = new CompoundTag();
        q.m_128359_("Type", "form_mastery"); q.m_128359_("Group", wish.group());
        q.m_128359_("Form", wish.form()); q.m_128347_("Amount", wish.amount());
        q.m_128359_("Race", sd.getCharacter().getRaceName());
        for (String table : TABLES) {
            CompoundTag delta = new CompoundTag();
            CompoundTag old = before.m_128469_(table), after = MasteryWish221.values(projected, table.equals(STACK));
            // A key present before but gone afterwards rejects the whole quote.
            if (!after.m_128431_().containsAll(old.m_128431_())) return null;
            for (String key : after.m_128431_()) {
                // A key new after the gain starts from 0. Example: start 10, end 15 and cap 100
                // store a delta of 5; an end above 100, a drop or a non-finite value returns null.
                double start = old.m_128459_(key), end = after.m_128459_(key);
                if (start == end) continue;
                double max = MasteryWish221.maximum(q.m_128461_("Race"), table.equals(STACK), key);
                if (!Double.isFinite(start) || start < 0D || !Double.isFinite(end)
                        || end <= start || end > max || !Double.isFinite(max)) return null;
                delta.m_128347_(key, end - start);
            }
            // Tables with no change stay out of the quote, so evaluated and the later steps skip
            // them.
            if (!delta.m_128456_()) q.m_128365_(table, delta);
        }
        // The gain must appear in FormMasteries under the lowercased group:form key, so group A
        // and form B need key a:b; otherwise there is no quote.
        String primary = (wish.group() + ":" + wish.form()).toLowerCase(Locale.ROOT);
        return q.m_128469_(FORM).m_128441_(primary) ? q : null;
    }

    /**
     * Path to the dragonminez Character compound inside a saved player tag.
     */
    private static CompoundTag character(CompoundTag player) {
        return player.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Character");
    }

    static CompoundTag evaluated(ServerPlayer p, CompoundTag player, CompoundTag receipt, CompoundTag q) {
        String race = q.m_128461_("Race");
        StatsData sd = Rewards.stats(p);
        // Throws when the live race differs from the quoted one or growth is no longer
        // independent.
        if (!race.equals(sd.getCharacter().getRaceName()) || !MasteryWish221.independent(sd))
            throw new IllegalStateException("Mastery recipient changed");
        CompoundTag oldFields = new CompoundTag(), newFields = new CompoundTag();
        oldFields.m_128359_("Race", race); newFields.m_128359_("Race", race);
        for (String table : TABLES) {
            if (!q.m_128441_(table)) continue;
            CompoundTag game = character(player).m_128469_(table);
            CompoundTag current = MasteryWish221.values(sd.getCharacter(), table.equals(STACK));
            CompoundTag old = new CompoundTag(), next = new CompoundTag();
            // Only quoted keys are checked; each saved value must equal the live character's tag,
            // be finite and lie between 0 and the race cap.
            for (String key : q.m_128469_(table).m_128431_()) {
                double value = game.m_128459_(key), max = MasteryWish221.maximum(race, table.equals(STACK), key);
                if (!Objects.equals(game.m_128423_(key), current.m_128423_(key)) || !Double.isFinite(value)
                        || value < 0D || !Double.isFinite(max) || value > max)
                    throw new IllegalStateException("Incompatible mastery target: " + key);
                // A key missing from saved data is recorded as a false byte, which matches reads
                // as must-be-absent.
                if (game.m_128441_(key)) old.m_128365_(key, game.m_128423_(key).m_6426_());
                else old.m_128379_(key, false);
                // New value is clamped to the cap: saved 95, quoted delta 10 and cap 100 give 100.
                next.m_128347_(key, Math.min(max, value + q.m_128469_(table).m_128459_(key)));
            }
            oldFields.m_128365_(table, old); newFields.m_128365_(table, next);
        }
        CompoundTag oldPart = new CompoundTag(), newPart = new CompoundTag();
        oldPart.m_128365_(FIELD, oldFields); newPart.m_128365_(FIELD, newFields);
        CompoundTag r = new CompoundTag(); r.m_128365_("Before", oldPart); r.m_128365_("After", newPart);
        r.m_128365_("BeforeReceipt", player.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        r.m_128365_("Receipt", receipt.m_6426_());
        return r;
    }

    /**
     * Race is compared ignoring case, each listed table must exist as a compound, a byte entry
     * requires the key to be absent, and any other entry must equal the saved tag exactly.
     */
    static boolean matches(CompoundTag player, CompoundTag delta) {
        if (!delta.m_128461_("Race").equalsIgnoreCase(character(player).m_128461_("Race"))) return false;
        for (String table : TABLES) {
            if (!delta.m_128441_(table)) continue;
            if (!character(player).m_128425_(table, 10)) return false;
            CompoundTag actual = character(player).m_128469_(table), pattern = delta.m_128469_(table);
            for (String key : pattern.m_128431_()) {
                if (pattern.m_128425_(key, 1)) { if (actual.m_128441_(key)) return false; }
                else if (!pattern.m_128423_(key).equals(actual.m_128423_(key))) return false;
            }
        }
        return true;
    }

    /**
     * Writes every key of both delta tables as a double into the saved character tables, replacing
     * existing values.
     */
    static void patch(CompoundTag player, CompoundTag delta) {
        for (String table : TABLES) for (String key : delta.m_128469_(table).m_128431_())
            character(player).m_128469_(table).m_128347_(key, delta.m_128469_(table).m_128459_(key));
    }

    static boolean canApply(ServerPlayer p, CompoundTag delta) {
        StatsData sd = Rewards.stats(p);
        String race = sd.getCharacter().getRaceName();
        // Requires independent growth and an exact race match before checking caps.
        if (!MasteryWish221.independent(sd) || !race.equals(delta.m_128461_("Race"))) return false;
        // The negated <= also rejects NaN, which fails every comparison.
        for (String table : TABLES) for (String key : delta.m_128469_(table).m_128431_())
            if (!(delta.m_128469_(table).m_128459_(key) <= MasteryWish221.maximum(race, table.equals(STACK), key))) return false;
        return true;
    }

    static void apply(ServerPlayer p, CompoundTag delta) {
        // canApply checks every key first, so no value is raised unless all pass; the live
        // character is raised through MasteryWish221.raise, then synced.
        if (!canApply(p, delta)) throw new IllegalStateException("Mastery cap or character changed");
        com.dragonminez.common.stats.character.Character live = Rewards.stats(p).getCharacter();
        for (String table : TABLES) for (String key : delta.m_128469_(table).m_128431_())
            MasteryWish221.raise(live, table.equals(STACK), key, delta.m_128469_(table).m_128459_(key));
        Rewards.sync(p);
    }

    private UltraMasteryCredit() {}
}
