/*
 * Turns a before/after pair of player NBT snapshots into a wish outcome, and later replays that
 * outcome on a stored or online player. evaluate keeps only the changed inventory slots or XP
 * fields and records unchanged XP fields as Guards. It returns an empty tag when anything else
 * differs. state compares a recipient with the outcome's receipts and recorded values. patch
 * rewrites stored NBT only from BEFORE, and patchLive writes the After values into a live
 * ServerPlayer. patch ends by writing the outcome's Receipt into ForgeData, after which state
 * reports AFTER for that tag.
 */
package de.sylaria.dmzbetterballs.custom;

import de.sylaria.dmzbetterballs.compat.dmz22.ExactTrainingPoints;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class WishActionResult {
    /**
     * BEFORE means the recipient still holds the recorded pre-wish values and receipt, AFTER means
     * it already carries this outcome's receipt, and CONFLICT covers every other case, including
     * an owner mismatch.
     */
    enum State { BEFORE, AFTER, CONFLICT }

    /**
     * Experience fields compared for xp and xp_levels wishes; matches and patch treat these keys
     * as top-level player fields.
     */
    private static final List<String> XP = List.of("XpLevel", "XpP", "XpTotal", "Score");

    /**
     * Returns an empty tag for any other type, for a changed slot that index rejects, or when any
     * field outside the compared ones differs. Otherwise the tag holds Before and After with only
     * the changed entries, BeforeReceipt from before's ForgeData, and Receipt copied from
     * afterReceipt. XP types also get Guards.
     */
    static CompoundTag evaluate(String type, CompoundTag before, CompoundTag after, CompoundTag afterReceipt) {
        var changedBefore = new CompoundTag(); var changedAfter = new CompoundTag(); var result = new CompoundTag();
        boolean item = type.equals("item"), xp = type.equals("xp") || type.equals("xp_levels");
        if (!item && !xp) return result;
        // Copies with the compared fields stripped below; whatever remains must be equal
        // afterwards, so no unrelated change can pass through.
        CompoundTag otherBefore = before.m_6426_(), otherAfter = after.m_6426_();

        if (item) {
            var oldSlots = slots(before); var newSlots = slots(after);
            // Walks the union of both slot sets in ascending order; a slot present on one side
            // only is compared against an empty tag, which patch later reads as a removal.
            for (int slot : new TreeSet<>(oldSlots.keySet()) {{ addAll(newSlots.keySet()); }}) {
                var oldTag = oldSlots.getOrDefault(slot, new CompoundTag()); var newTag = newSlots.getOrDefault(slot, new CompoundTag());
                if (oldTag.equals(newTag)) continue;
                // Example: slot 102 maps to 38 and is accepted, while slot 80 maps to -1 and ends
                // evaluation with the still-empty result.
                if (index(slot) < 0) return result;
                changedBefore.m_128365_("slot" + slot, oldTag.m_6426_()); changedAfter.m_128365_("slot" + slot, newTag.m_6426_());
            }
            otherBefore.m_128473_("Inventory"); otherAfter.m_128473_("Inventory");
        } else {
            var unchanged = new CompoundTag();
            for (String key : XP) {
                if (!Objects.equals(before.m_128423_(key), after.m_128423_(key))) {
                    changedBefore.m_128365_(key, scalar(before, key)); changedAfter.m_128365_(key, scalar(after, key));
                } else unchanged.m_128365_(key, scalar(before, key));
                otherBefore.m_128473_(key); otherAfter.m_128473_(key);
            }
            result.m_128365_("Guards", unchanged);
        }
        // Any leftover difference, such as health, or an inventory change during an xp wish, makes
        // the whole outcome empty.
        if (!otherBefore.equals(otherAfter)) return new CompoundTag();
        result.m_128365_("Before", changedBefore); result.m_128365_("After", changedAfter);
        result.m_128365_("BeforeReceipt", receipt(before).m_6426_()); result.m_128365_("Receipt", afterReceipt.m_6426_());
        return result;
    }

    /**
     * Missing keys read as zero (float for XpP, int otherwise), so a snapshot without XpP and one
     * holding 0.0 compare as equal through this method.
     */
    private static Tag scalar(CompoundTag tag, String key) {
        if (tag.m_128441_(key)) return tag.m_128423_(key).m_6426_();
        return key.equals("XpP") ? FloatTag.m_128566_(0f) : IntTag.m_128679_(0);
    }

    /**
     * Keys are unsigned slot bytes, so a byte of -1 reads as 255; insertion order follows the
     * saved list and is kept when patch rebuilds Inventory.
     */
    private static Map<Integer, CompoundTag> slots(CompoundTag tag) {
        var result = new LinkedHashMap<Integer, CompoundTag>();
        // 10 is the compound tag type id
        for (Tag value : tag.m_128437_("Inventory", 10)) {
            var item = (CompoundTag) value; int slot = Byte.toUnsignedInt(item.m_128445_("Slot"));
            if (result.put(slot, item) != null) throw new IllegalStateException("Duplicate saved inventory slot");
        }
        return result;
    }

    /**
     * Maps a saved slot number to a container index: 0–35 stay as they are, 100–103 become 36–39,
     * 150 becomes 40, and anything else gives -1.
     */
    private static int index(int slot) {
        if (slot >= 0 && slot < 36) return slot; if (slot >= 100 && slot < 104) return 36 + slot - 100;
        return slot == 150 ? 40 : -1;
    }

    /**
     * A missing ForgeData or receipt yields an empty compound, so a player with no receipt matches
     * an outcome whose BeforeReceipt is also empty.
     */
    private static CompoundTag receipt(CompoundTag tag) { return tag.m_128469_("ForgeData").m_128469_("BetterDragonBallsLastPlayerReceipt"); }

    /**
     * True only when every key of expected is one this method handles and the recipient's value
     * for it agrees. An unknown key fails the whole check, and an empty expected passes. Inventory
     * is parsed once, on the first slot key.
     */
    private static boolean matches(CompoundTag tag, CompoundTag expected) {
        Map<Integer, CompoundTag> slots = null;
        for (String key : expected.m_128431_()) {
            if (key.equals("WishNightVision")) { if (!UltraEffectCredit.matches(tag, expected.m_128469_(key))) return false; continue; }
            if (key.equals("WishStunConsequences")) { if (!expected.m_128469_(key).equals(UltraStunCredit.read(tag))) return false; continue; }
            if (key.equals("UltraRpgXp")) { if (!UltraRpgCredit.matches(tag, expected.m_128469_(key))) return false; continue; }
            if (key.equals("UltraWishSchoolPass")) { if (!UltraSchoolPassCredit.matches(tag, expected.m_128469_(key))) return false; continue; }
            if (key.equals("UltraWishTpDeed")) { if (!UltraEventTpCredit.matchesDeed(tag, expected.m_128423_(key))) return false; continue; }
            if (key.equals("UltraWishTpPendingPoints")) { if (!expected.m_128423_(key).equals(UltraTpCredit.fields(tag).m_128423_("PendingAttributePoints"))) return false; continue; }
            if (key.equals("NativeCharacterStat")) { if (!UltraStatCredit.matches(tag, expected.m_128469_(key))) return false; continue; }
            if (key.equals("UltraWishAttributePoints")) { if (!UltraAttributeCredit.matches(tag, expected.m_128469_(key))) return false; continue; }
            if (key.equals("UltraWishMastery")) { if (!UltraMasteryCredit.matches(tag, expected.m_128469_(key))) return false; continue; }
            if (key.equals("NativeSkill")) { if (!UltraSkillCredit.matches(tag, expected.m_128469_(key))) return false; continue; }
            if (key.equals("Alignment") || key.equals("CurrentStamina") || key.equals("CurrentEnergy")
                    || key.equals("TrainingPointsD") || key.equals("TrainingPointsF")) {
                // With BetterKiOverflow set, a recorded CurrentEnergy never counts as a match.
                if (key.equals("CurrentEnergy") && UltraTpCredit.fields(tag).m_128471_("BetterKiOverflow")) return false;
                if (!expected.m_128423_(key).equals(UltraTpCredit.fields(tag).m_128423_(key))) return false;
            } else if (key.equals("Health")) {
                if (!expected.m_128423_(key).equals(tag.m_128423_(key))) return false;
            } else if (XP.contains(key)) {
                // scalar applies the same zero default that was used when the expectation was
                // built.
                if (!scalar(tag, key).equals(expected.m_128423_(key))) return false;
            } else if (key.startsWith("slot")) {
                int slot = Integer.parseInt(key.substring(4));
                if (slots == null) slots = slots(tag);
                if (index(slot) < 0 || !slots.getOrDefault(slot, new CompoundTag()).equals(expected.m_128423_(key))) return false;
            } else return false;
        }
        return true;
    }

    /**
     * The receipt's Owner must be present and equal the recipient's UUID before anything else is
     * compared. A receipt equal to the outcome's means it was already applied; otherwise the old
     * receipt plus the Before and Guards values must still hold. Item outcomes have no Guards,
     * which reads as an empty compound and so matches.
     */
    static State state(CompoundTag recipient, CompoundTag outcome) {
        var receipt = outcome.m_128469_("Receipt");
        if (!receipt.m_128403_("Owner") || !recipient.m_128403_("UUID")
                || !recipient.m_128342_("UUID").equals(receipt.m_128342_("Owner"))) return State.CONFLICT;
        if (receipt(recipient).equals(receipt)) return State.AFTER;
        if (receipt(recipient).equals(outcome.m_128469_("BeforeReceipt"))
                && matches(recipient, outcome.m_128469_("Before"))
                && matches(recipient, outcome.m_128469_("Guards"))) return State.BEFORE;
        return State.CONFLICT;
    }

    /**
     * Checks that a recipient now holds the recorded After values and the unchanged Guards,
     * without looking at receipts.
     */
    static boolean consistentAfter(CompoundTag recipient, CompoundTag outcome) {
        return matches(recipient, outcome.m_128469_("After")) && matches(recipient, outcome.m_128469_("Guards"));
    }

    static void patch(CompoundTag recipient, CompoundTag outcome) {
        // Refuses both AFTER and CONFLICT, so a second patch with the same outcome throws instead
        // of writing twice.
        if (state(recipient, outcome) != State.BEFORE) throw new IllegalStateException("Wish recipient revision changed");
        // getCompound yields a detached empty tag when ForgeData is missing, so one is put in place
        // for the stun deadline, the Potential cap flag, the TP deed and the receipt written below.
        if (!recipient.m_128441_("ForgeData")) recipient.m_128365_("ForgeData", new CompoundTag());
        var after = outcome.m_128469_("After"); var slots = slots(recipient); boolean changedSlots = false;
        for (String key : after.m_128431_()) {
            if (key.equals("WishNightVision")) UltraEffectCredit.patch(recipient, after.m_128469_(key));
            else if (key.equals("WishStunConsequences")) UltraStunCredit.patch(recipient, after.m_128469_(key));
            else if (key.equals("UltraRpgXp")) UltraRpgCredit.patch(recipient, after.m_128469_(key));
            else if (key.equals("UltraWishSchoolPass")) UltraSchoolPassCredit.merge(recipient, after.m_128469_(key));
            else if (key.equals("UltraWishTpDeed")) UltraEventTpCredit.applyDeed(recipient.m_128469_("ForgeData"), after.m_128454_(key));
            else if (key.equals("UltraWishTpPendingPoints")) UltraTpCredit.fields(recipient).m_128405_("PendingAttributePoints", after.m_128451_(key));
            else if (key.equals("NativeCharacterStat")) UltraStatCredit.patch(recipient, after.m_128469_(key));
            else if (key.equals("UltraWishAttributePoints")) UltraAttributeCredit.patch(recipient, after.m_128469_(key));
            else if (key.equals("UltraWishMastery")) UltraMasteryCredit.patch(recipient, after.m_128469_(key));
            else if (key.equals("NativeSkill")) UltraSkillCredit.patch(recipient, after.m_128469_(key));
            else if (key.equals("Alignment") || key.equals("CurrentStamina") || key.equals("CurrentEnergy")
                    || key.equals("TrainingPointsD") || key.equals("TrainingPointsF")) {
                UltraTpCredit.fields(recipient).m_128365_(key, after.m_128423_(key).m_6426_());
            } else if (key.equals("Health") || XP.contains(key)) recipient.m_128365_(key, after.m_128423_(key).m_6426_());
            else {
                // Any remaining key is taken as slotN; an empty recorded tag deletes the slot,
                // otherwise a copy replaces the entry or is appended after the existing ones.
                int slot = Integer.parseInt(key.substring(4)); var tag = after.m_128469_(key);
                if (tag.m_128456_()) slots.remove(slot); else slots.put(slot, tag.m_6426_());
                changedSlots = true;
            }
        }
        // Inventory is rebuilt only when a slot changed, so an XP wish leaves the saved list
        // untouched.
        if (changedSlots) { var values = new ListTag(); values.addAll(slots.values()); recipient.m_128365_("Inventory", values); }
        // Writing the receipt last moves this tag from BEFORE to AFTER for later state checks.
        recipient.m_128469_("ForgeData").m_128365_("BetterDragonBallsLastPlayerReceipt", outcome.m_128469_("Receipt").m_6426_());
    }

    /**
     * Applies After to an online player without the state check that patch performs, handling keys
     * in the order the tag lists them through the matching credit helper or player setter.
     */
    static void patchLive(ServerPlayer player, CompoundTag outcome) {
        var after = outcome.m_128469_("After");
        for (String key : after.m_128431_()) {
            switch (key) {
                // Experience fields are assigned directly, so the client learns of them only
                // through the packet sent at the end.
                case "XpLevel" -> player.f_36078_ = after.m_128451_(key);
                case "XpP" -> player.f_36080_ = after.m_128457_(key);
                case "XpTotal" -> player.f_36079_ = after.m_128451_(key);
                case "Score" -> player.m_36397_(after.m_128451_(key));
                case "Health" -> {
                    // setHealth can clamp the value, so a read-back that differs aborts rather
                    // than leaving a silent mismatch.
                    player.m_21153_(after.m_128457_(key));
                    if (player.m_21223_() != after.m_128457_(key))
                        throw new IllegalStateException("Native health write differs from the authorized value");
                }
                case "CurrentStamina", "CurrentEnergy" -> UltraResourceCredit.apply(player, key, after.m_128457_(key));
                case "Alignment" -> UltraAlignmentCredit.apply(player, after.m_128451_(key));
                case "UltraRpgXp" -> UltraRpgCredit.apply(player, after.m_128469_(key));
                // The school pass is only verified against a fresh save of the player, not written
                // here.
                case "UltraWishSchoolPass" -> { if (!UltraSchoolPassCredit.matches(player.m_20240_(new CompoundTag()), after.m_128469_(key))) throw new IllegalStateException("Native school pass did not match the recorded unlock"); }
                case "UltraWishTpDeed" -> UltraEventTpCredit.applyDeed(player.getPersistentData(), after.m_128454_(key));
                case "UltraWishTpPendingPoints" -> UltraEventTpCredit.applyPoints(player, after.m_128451_(key));
                case "NativeCharacterStat" -> UltraStatCredit.apply(player, after.m_128469_(key));
                case "UltraWishAttributePoints" -> UltraAttributeCredit.apply(player, after.m_128469_(key));
                case "UltraWishMastery" -> UltraMasteryCredit.apply(player, after.m_128469_(key));
                case "NativeSkill" -> UltraSkillCredit.apply(player, after.m_128469_(key));
                case "TrainingPointsD" -> {
                    var data = Rewards.stats(player); ExactTrainingPoints.applyQuoted(data, after.m_128459_(key));
                    Rewards.sync(player);
                }
                case "TrainingPointsF" -> { /* Nothing is written live for this key. */ }
                default -> {
                    // Other keys are slotN; index turns the saved number into a container slot,
                    // e.g. slot100 becomes 36, and an empty tag clears that slot.
                    int slot = index(Integer.parseInt(key.substring(4)));
                    var tag = after.m_128469_(key);
                    player.m_150109_().m_6836_(slot, tag.m_128456_() ? ItemStack.f_41583_ : ItemStack.m_41712_(tag));
                }
            }
        }
        // Stored in the Forge persistent data, which is saved as the ForgeData compound that
        // receipt reads.
        player.getPersistentData().m_128365_("BetterDragonBallsLastPlayerReceipt", outcome.m_128469_("Receipt").m_6426_());
        // Marks the inventory changed, pushes the directly set XP fields to the client and
        // broadcasts container changes so the slot writes reach the open menu.
        player.m_150109_().m_6596_();
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_, player.f_36079_, player.f_36078_));
        player.f_36096_.m_38946_();
    }

    private WishActionResult() {}
}
