/*
 * Captures a combat-school trial's pass terms when the player's state allows crediting it, then
 * derives the expected pass fields before and after the credit. capture first calls safe, which
 * refuses when a listener outside a fixed set hears AtPosition sound events or, on a first pass,
 * when an Origin run, unknown custom moments or school talk exist. evaluate checks the reserved
 * player data against the before fields and stores both field sets on the outcome. matches and
 * merge read and update the School Passed list and the step-vanish flag in player data.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dmzultra.origins.OriginService;
import com.dmzultra.r3.combat.defence.StepVanish;
import com.dmzultra.r3.combat.school.SchoolProgress;
import com.dmzultra.r3.combat.school.SchoolTrial;
import com.dmzultra.talk.TalkLibrary;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.ASMEventHandler;
import net.minecraftforge.eventbus.api.EventPriority;

/** Captures and checks Ultra's combat-school pass terms in player data. */
final class UltraSchoolPassCredit {
    private static final String UNLOCK = "step_vanish";
    private static final String FLAG = "dmzultra_step_vanish";
    /**
     * Listeners allowed by safe, identified by their exact ASM handler description for the
     * AtPosition event.
     */
    private static final Set<String> SCHOOL_SOUND_HANDLERS = Set.of(
            "com.dragonminez.common.events.ForgeCommonEvents suppressVanillaCritSounds",
            "com.dmzultra.r3.bleach.visown.VisOwnSounds onSoundAt",
            "com.dmzultra.r3.soulreaper.moves.cero.CeroSwap onSoundAt");
    static final String FIELD = "UltraWishSchoolPass";

    private UltraSchoolPassCredit() {}

    /**
     * On a first pass, requires no origin run, known custom moments and no school talk;
     * always requires that only the known handlers listen to AtPosition sounds.
     */
    static boolean safe(ServerPlayer p, boolean first) {
        if (first && (OriginService.run(p) != null || !UltraEventTpCredit.knownCustomMoments()
                || !TalkLibrary.onMoment("cb_school.trial").isEmpty()
                || !TalkLibrary.onMoment("cb_school.belt").isEmpty())) return false;
        PlayLevelSoundEvent.AtPosition sound = new PlayLevelSoundEvent.AtPosition(
                p.m_9236_(), p.m_20182_(), Holder.m_205709_(SoundEvents.f_12496_),
                SoundSource.PLAYERS, 0.8F, 1.0F);
        // A one-element array lets the lambda clear the flag.
        boolean[] quiet = {true};
        // The custom dispatcher visits each listener without invoking it; priority markers are
        // skipped, and any other listener outside the allowed set makes the result false.
        MinecraftForge.EVENT_BUS.post(sound, (listener, event) -> {
            if (listener instanceof EventPriority) return;
            if (listener.getClass() != ASMEventHandler.class || SCHOOL_SOUND_HANDLERS.stream()
                    .noneMatch(name -> listener.toString().equals(
                            "ASM: class " + name + "(Lnet/minecraftforge/event/PlayLevelSoundEvent$AtPosition;)V")))
                quiet[0] = false;
        });
        return quiet[0];
    }

    /** Null when the pass cannot be credited safely. */
    static CompoundTag capture(ServerPlayer p, SchoolTrial trial) {
        // First is true when progress shows the trial not yet passed, which switches on safe's
        // stricter checks.
        boolean first = !SchoolProgress.passed(p, trial.id());
        if (!safe(p, first)) return null;
        CompoundTag terms = new CompoundTag();
        terms.m_128359_("Trial", trial.id());
        terms.m_128359_("Belt", trial.belt().id());
        terms.m_128359_("Unlock", trial.unlocks());
        terms.m_128379_("First", first);
        // SkillBefore is recorded only on a first pass of the trial that unlocks step_vanish,
        // compared case-insensitively, and it is what later makes fields add a Vanish entry.
        if (first && UNLOCK.equalsIgnoreCase(trial.unlocks())) terms.m_128379_("SkillBefore", StepVanish.earned(p));
        return terms;
    }

    /**
     * Before the credit, Passed holds only if this was not a first pass; after it, always.
     * First=true gives false before and true after, and Vanish follows the same rule from
     * SkillBefore.
     */
    private static CompoundTag fields(CompoundTag terms, boolean after) {
        CompoundTag result = new CompoundTag();
        result.m_128359_("Trial", terms.m_128461_("Trial"));
        result.m_128379_("Passed", after || !terms.m_128471_("First"));
        if (terms.m_128441_("SkillBefore")) result.m_128379_("Vanish", after || terms.m_128471_("SkillBefore"));
        return result;
    }

    /** Adds before/after pass fields to the outcome; throws if the player no longer matches. */
    static void evaluate(CompoundTag reservedPlayer, CompoundTag moments, CompoundTag outcome) {
        CompoundTag quote = moments.m_128469_("School");
        CompoundTag terms = quote.m_128469_("Pass");
        if (terms.m_128456_()) return;
        CompoundTag before = fields(terms, false);
        // The reserved player data must still show the before state, or evaluation throws.
        if (!matches(reservedPlayer, before))
            throw new IllegalStateException("School completion eligibility changed after reservation");
        outcome.m_128469_("Before").m_128365_(FIELD, before);
        outcome.m_128469_("After").m_128365_(FIELD, fields(terms, true));
    }

    static boolean matches(CompoundTag playerData, CompoundTag terms) {
        CompoundTag persisted = playerData.m_128469_("ForgeData").m_128469_("PlayerPersisted");
        CompoundTag school = persisted.m_128469_("DMZUltraCombat").m_128469_("School");
        // A Passed value that is not a list, or a non-empty list of a different element type from
        // the one read below, fails the match.
        if (school.m_128441_("Passed") && (!(school.m_128423_("Passed") instanceof ListTag existing)
                || (!existing.isEmpty() && existing.m_7264_() != 8))) return false;
        boolean passed = school.m_128437_("Passed", 8).contains(StringTag.m_129297_(terms.m_128461_("Trial")));
        // The trial's presence in the list must equal the expected Passed flag, in either
        // direction.
        if (terms.m_128471_("Passed") != passed) return false;
        if (!terms.m_128441_("Vanish")) return true;
        // A flag stored with a different type fails; otherwise its value must equal Vanish.
        if (persisted.m_128441_(FLAG) && !persisted.m_128425_(FLAG, 1)) return false;
        return persisted.m_128471_(FLAG) == terms.m_128471_("Vanish");
    }

    /**
     * Returns the named compound, creating it when absent; an existing entry of another type
     * throws instead of being overwritten.
     */
    private static CompoundTag child(CompoundTag parent, String name) {
        if (!parent.m_128441_(name)) parent.m_128365_(name, new CompoundTag());
        if (!parent.m_128425_(name, 10))
            throw new IllegalStateException("Invalid Ultra school record " + name);
        return parent.m_128469_(name);
    }

    /**
     * Only after-pass terms merge; the trial id is added once, so repeating a merge leaves the
     * list unchanged, and the flag is written only when the terms carry Vanish.
     */
    static void merge(CompoundTag playerData, CompoundTag terms) {
        if (!terms.m_128471_("Passed"))
            throw new IllegalStateException("Expected a completed native school trial");
        CompoundTag persisted = child(child(playerData, "ForgeData"), "PlayerPersisted");
        CompoundTag school = child(child(persisted, "DMZUltraCombat"), "School");
        ListTag passed = school.m_128437_("Passed", 8);
        StringTag id = StringTag.m_129297_(terms.m_128461_("Trial"));
        if (!passed.contains(id)) {
            passed.add(id);
            school.m_128365_("Passed", passed);
        }
        if (terms.m_128441_("Vanish")) persisted.m_128379_(FLAG, terms.m_128471_("Vanish"));
    }
}
