/*
 * Quotes native skill rewards by applying them to a Skills projection and saving the skill before
 * and after, limited to three basic skills and the Potential unlock. evaluated wraps a quote's
 * Before and After as Name/Value fields, adds the release cap flag for Potential, and requires the
 * player data to still match Before. matches compares one saved SkillsList entry with such a
 * field, and patch writes it. apply credits the quote on the live player, while Potential is only
 * confirmed as already granted.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import de.sylaria.dmzbetterballs.compat.dmz22.NativeSkillWishes;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Quotes, checks and applies native skill rewards against DMZ player data. */
final class UltraSkillCredit {
    static final String FIELD = "NativeSkill";
    static final String CAP = "NoeaReleaseCap150";
    static final String POTENTIAL = "potentialunlock";
    private static final Set<String> BASIC = Set.of("jump", "sprint", "kicontrol");

    private UltraSkillCredit() {}

    /** Quotes the next Potential unlock stage, recording any prior cap flag. */
    static CompoundTag potentialQuote(Skills projection, Tag priorCap) {
        Skill old = projection.getSkill(POTENTIAL);
        int next = Rewards.next(Rewards.potential(
                projection, priorCap instanceof ByteTag flag && flag.m_7063_() != 0));
        if (next == 0 || (priorCap != null && priorCap.m_7060_() != 1)) return null;
        CompoundTag row = new CompoundTag();
        row.m_128359_("Type", "potential");
        row.m_128359_("Name", POTENTIAL);
        row.m_128365_("Before", old == null ? new CompoundTag() : old.save());
        // The prior cap is kept so evaluated can restore it in the Before field.
        if (priorCap != null) row.m_128365_("PriorCap", priorCap.m_6426_());
        // Apply the change to the projection to record the resulting skill.
        Rewards.raisePotential(projection, next);
        row.m_128365_("After", projection.getSkill(POTENTIAL).save());
        return row;
    }

    /** Returns null unless the reward unlocks or raises one of the basic native skills. */
    static CompoundTag quote(Skills projection, ConfiguredWish.SkillReward wish) {
        String name = wish.skill();
        int current = projection.getSkillLevel(name);
        // Unlock wishes need the skill at level 0; raise wishes need a current level above 0 and
        // below the target, so target 3 accepts 1 or 2 and rejects 0 and 3.
        if (!BASIC.contains(name) || (wish.unlock()
                ? current != 0 : (current <= 0 || current >= wish.level()))) return null;
        Skill old = projection.getSkill(name);
        CompoundTag row = new CompoundTag();
        row.m_128359_("Name", name);
        row.m_128365_("Before", old == null ? new CompoundTag() : old.save());

        // Apply the change to the projection to record the resulting skill.
        projection.setSkillLevel(name, wish.level());
        Skill granted = projection.getSkill(name);
        // The projection must actually reach the target level and allow it as its max, otherwise
        // the wish is refused.
        if (granted == null || granted.getLevel() != wish.level()
                || granted.getMaxLevel() < wish.level()) return null;
        row.m_128365_("After", granted.save());
        return row;
    }

    /**
     * Throws when the native SkillsList is missing or of another type, so matching and patching
     * never act on an absent list.
     */
    private static ListTag list(CompoundTag player) {
        CompoundTag cap = player.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez");
        CompoundTag skills = cap.m_128469_("Skills");
        if (!skills.m_128425_("SkillsList", 9))
            throw new IllegalStateException("Missing native SkillsList");
        return skills.m_128437_("SkillsList", 10);
    }

    /**
     * Returns the index of the single entry with this name, or -1 when there is none, and throws
     * on a duplicate so patch cannot update one copy while leaving another.
     */
    private static int find(ListTag entries, String name) {
        int found = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (!name.equals(entries.m_128728_(i).m_128461_("Name"))) continue;
            if (found >= 0) throw new IllegalStateException("Duplicate native skill " + name);
            found = i;
        }
        return found;
    }

    /**
     * Only basic skills and Potential can match; a missing entry is compared as an empty compound,
     * so a quote with an empty Value matches a player who lacks the skill.
     */
    static boolean matches(CompoundTag player, CompoundTag quote) {
        String name = quote.m_128461_("Name");
        if (!BASIC.contains(name) && !POTENTIAL.equals(name)) return false;
        ListTag entries = list(player);
        int index = find(entries, name);
        CompoundTag actual = index < 0 ? new CompoundTag() : entries.m_128728_(index);
        if (!actual.equals(quote.m_128423_("Value"))) return false;
        if (!POTENTIAL.equals(name)) return true;
        CompoundTag forge = player.m_128469_("ForgeData");
        // For Potential the cap flag must equal the quote's, apart from the fallback below.
        if (Objects.equals(forge.m_128423_(CAP), quote.m_128423_(CAP))) return true;
        // A missing cap is accepted when the quote expects it and the skill is at least level 20.
        return !forge.m_128441_(CAP) && quote.m_128471_(CAP)
                && actual.m_128451_("Level") >= 20;
    }

    /**
     * Replaces the named entry in place or appends it, using the quoted value; for Potential it
     * also sets the cap flag.
     */
    static void patch(CompoundTag player, CompoundTag quote) {
        ListTag entries = list(player);
        int index = find(entries, quote.m_128461_("Name"));
        CompoundTag value = quote.m_128469_("Value").m_6426_();
        if (index < 0) {
            entries.add(value);
        } else {
            entries.set(index, value);
        }
        if (POTENTIAL.equals(quote.m_128461_("Name")))
            player.m_128469_("ForgeData").m_128379_(CAP, true);
    }

    /**
     * Throws when After names a different skill or the player no longer matches Before; the result
     * also keeps the player's last receipt and the new receipt.
     */
    static CompoundTag evaluated(CompoundTag player, CompoundTag receipt, CompoundTag quote) {
        String name = quote.m_128461_("Name");
        CompoundTag before = field(name, quote.m_128469_("Before"));
        CompoundTag after = field(name, quote.m_128469_("After"));
        if (POTENTIAL.equals(name)) {
            if (quote.m_128441_("PriorCap")) {
                before.m_128469_(FIELD).m_128365_(CAP, quote.m_128423_("PriorCap").m_6426_());
            }
            // After always carries the cap as set, matching what patch writes for Potential.
            after.m_128469_(FIELD).m_128379_(CAP, true);
        }
        if (!name.equals(quote.m_128469_("After").m_128461_("Name"))
                || !matches(player, before.m_128469_(FIELD))) {
            throw new IllegalStateException("Native skill no longer matches the reserved character");
        }
        CompoundTag evaluated = new CompoundTag();
        evaluated.m_128365_("Before", before);
        evaluated.m_128365_("After", after);
        evaluated.m_128365_("BeforeReceipt", player.m_128469_("ForgeData")
                .m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        evaluated.m_128365_("Receipt", receipt.m_6426_());
        return evaluated;
    }

    /**
     * Wraps a value under FIELD with Name and Value, the shape that matches and patch read.
     */
    private static CompoundTag field(String name, CompoundTag value) {
        CompoundTag quote = new CompoundTag();
        quote.m_128359_("Name", name);
        quote.m_128365_("Value", value.m_6426_());
        CompoundTag container = new CompoundTag();
        container.m_128365_(FIELD, quote);
        return container;
    }

    /** Applies a quoted native skill; Potential must already match the quote. */
    static void apply(ServerPlayer player, CompoundTag quote) {
        StatsData stats = Rewards.stats(player);
        CompoundTag expected = quote.m_128469_("Value");
        String name = quote.m_128461_("Name");
        if (POTENTIAL.equals(name)) {
            // Potential is never granted here: the live skill must already equal the quoted value,
            // the cap flag must be set and the wish conditions met, or the call throws.
            if (NativeSkillWishes.independent(stats) && Rewards.potentialWish(player)
                    && expected.equals(stats.getSkills().getSkill(POTENTIAL).save())
                    && player.getPersistentData().m_128471_(CAP)) {
                return;
            }
            throw new IllegalStateException("Native Potential award differs from the paid claim");
        }
        // Other skills are written by NativeSkillWishes from the quoted value.
        NativeSkillWishes.applyQuoted(player, stats, name, expected);
    }
}
