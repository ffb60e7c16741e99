/*
 * Accounts for a stun granted by a wish, stored in a saved player tag as a movement-speed modifier
 * with a fixed id and, when dmzbetterkiattacks is loaded, an external stun deadline in
 * "ForgeData". `available` checks that the live player has no stun of any kind. `read` extracts
 * the current stun from a saved tag, `expected` builds the intended one, and `patch` writes it.
 * `reconcile` trims the credited stun duration using later saved states.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.init.MainEffects;

import de.sylaria.dmzbetterballs.mixin.compat.ultra.StunControlAccess;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.fml.ModList;

final class UltraStunCredit {

    static final String FIELD = "WishStunConsequences";
    private static final String SPEED =
        "minecraft:generic.movement_speed";
    private static final String EXTERNAL = "dmzbetterkiattacks_external_stun_until";
    /**
     * The stun effect's own speed modifier must carry this id; `expected` rejects an effect whose
     * modifier differs.
     */
    private static final UUID MODIFIER =
        UUID.fromString("7107de5e-7ce8-4030-940e-514c1f160890");

    static boolean isStun(final MobEffect effect) {
        return effect == MainEffects.STUN.get();
    }

    /**
     * Only amplifier 0 is accepted. The player must have no entry in either stun-control map, no
     * external deadline, and a stun-until value not later than the current world time. The speed
     * attribute must also exist and not yet carry the modifier.
     */
    static boolean available(final ServerPlayer player, final int amplifier) {
        final CompoundTag persistent = player.getPersistentData();
        return amplifier == 0
            && !StunControlAccess.betterballs$ledgers().containsKey(player.m_20148_())
            && !StunControlAccess.betterballs$origins().containsKey(player.m_20148_())
            && !persistent.m_128441_(EXTERNAL) && persistent.m_128454_(
            "dmzbetterkiattacks_stun_until") <= player.f_8924_.m_129783_().m_46467_()
            && player.m_21051_(Attributes.f_22279_) != null
            && player.m_21051_(Attributes.f_22279_).m_22111_(MODIFIER) == null;
    }

    /**
     * Unlike the stat lookup, this throws rather than returning null when the speed entry is
     * missing or repeated.
     */
    private static CompoundTag movement(final CompoundTag player) {
        CompoundTag speed = null;
        for (Tag tag : player.m_128437_("Attributes", 10)) {
            final CompoundTag candidate = (CompoundTag)tag;
            if (!SPEED.equals(candidate.m_128461_("Name"))) continue;
            if (speed != null) throw new IllegalStateException(
                "Duplicate movement attribute");
            speed = candidate;
        }
        if (speed == null) throw new IllegalStateException(
            "Missing movement attribute");
        return speed;
    }

    /**
     * An empty result means the tag holds neither the stun modifier nor an external deadline; a
     * second matching modifier throws.
     */
    static CompoundTag read(final CompoundTag player) {
        final CompoundTag result = new CompoundTag();
        for (Tag tag : movement(player).m_128437_("Modifiers", 10)) {
            final CompoundTag modifier = (CompoundTag)tag;
            if (modifier.m_128403_("UUID") && MODIFIER.equals(modifier.m_128342_("UUID"))) {
                if (result.m_128441_("Modifier")) throw new IllegalStateException(
                    "Duplicate stun modifier");
                result.m_128365_("Modifier", modifier.m_6426_());
            }
        }
        final CompoundTag persistent = player.m_128469_("ForgeData");
        if (persistent.m_128441_(EXTERNAL))
            result.m_128365_("Deadline", persistent.m_128423_(EXTERNAL).m_6426_());
        return result;
    }

    /**
     * Rebuilds the modifier the effect applies at amplifier 0. The deadline is added only when
     * dmzbetterkiattacks is loaded; for example, current 1000 plus 60 gives 1060.
     */
    static CompoundTag expected(final MobEffect effect, final long current, final int added) {
        final CompoundTag result = new CompoundTag();
        final AttributeModifier base = effect.m_19485_()
            .get(Attributes.f_22279_);
        if (base == null || !MODIFIER.equals(base.m_22209_()))
            throw new IllegalStateException("Changed DMZ stun modifier");
        final AttributeModifier modifier = new AttributeModifier(base.m_22209_(),
            effect.m_19481_() + " 0", effect.m_7048_(0, base),
            base.m_22217_());
        result.m_128365_("Modifier", modifier.m_22219_());
        if (ModList.get().isLoaded("dmzbetterkiattacks"))
            result.m_128356_("Deadline", Math.addExact(current, added));
        return result;
    }

    /**
     * Refuses a tag that already shows any stun, then appends a copy of the modifier and writes
     * the list back.
     */
    static void patch(final CompoundTag player, final CompoundTag expected) {
        if (!read(player).m_128456_())
            throw new IllegalStateException("Another stun occupies the recipient");
        if (expected.m_128441_("Modifier")) {
            final CompoundTag speed = movement(player);
            final ListTag modifiers = speed.m_128437_("Modifiers", 10);
            modifiers.add(expected.m_128469_("Modifier").m_6426_());
            speed.m_128365_("Modifiers", modifiers);
        }
        if (expected.m_128441_("Deadline"))
            player.m_128469_("ForgeData").m_128356_(EXTERNAL, expected.m_128454_("Deadline"));
    }

    // Shortens the remaining stun to what later saved states still show
    static int reconcile(final CompoundTag result, final List<CompoundTag> records,
                         final CompoundTag actual, int added, final long current)
        throws IOException {
        // Starts from the deadline recorded in the After state and walks only records that are
        // also in the After state. A record without a stun sets `added` to 0. A record with a
        // different modifier, a different deadline presence or a later deadline throws; otherwise
        // the earliest deadline is kept.
        final CompoundTag expected = result.m_128469_("After").m_128469_(FIELD);
        long deadline = expected.m_128454_("Deadline");
        for (CompoundTag record : records) {
            if (WishActionResult.state(record, result) !=
                WishActionResult.State.AFTER) continue;
            final CompoundTag external = read(record);
            if (external.m_128456_()) {
                added = 0;
                continue;
            }
            if (!external.m_128469_("Modifier").equals(
                expected.m_128469_("Modifier")) ||
                external.m_128441_("Deadline") != expected.m_128441_("Deadline") ||
                external.m_128454_("Deadline") > expected.m_128454_("Deadline"))
                throw new IOException(
                    "Later external stun at an already paid revision");
            deadline = Math.min(deadline, external.m_128454_("Deadline"));
        }
        // Caps `added` at the time left, never below zero. For example, an expected deadline of
        // 1060, a later record at 1040, current 1000 and added 60 give 40; with current 1050 the
        // result is 0.
        if (expected.m_128441_("Deadline"))
            added = (int)Math.min(added, Math.max(0L, deadline - current));
        // Zero clears the credited stun entry; otherwise a deadline is rewritten as current plus
        // the trimmed amount, here 1040.
        if (added == 0) actual.m_128365_(FIELD, new CompoundTag());
        else if (expected.m_128441_("Deadline"))
            actual.m_128469_(FIELD).m_128356_("Deadline", Math.addExact(current, added));
        return added;
    }

    private UltraStunCredit() {}
}
