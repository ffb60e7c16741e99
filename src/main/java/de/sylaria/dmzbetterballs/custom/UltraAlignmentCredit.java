/*
 * Records and applies an alignment change for a reserved wish. evaluated checks the player tag's
 * alignment against the quote and builds a Before/After record together with the prior and new
 * receipts. canApply and apply then act on the live player.
 */
package de.sylaria.dmzbetterballs.custom;

import de.sylaria.dmzbetterballs.core.AlignmentWish;
import de.sylaria.dmzbetterballs.core.Rewards;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

final class UltraAlignmentCredit {
    static final String FIELD = "Alignment";

    static CompoundTag evaluated(
            CompoundTag player,
            CompoundTag receipt,
            CompoundTag quote
    ) {
        var resources = UltraTpCredit.fields(player);
        // All three values must exist as tag type 3, or the reservation is treated as broken.
        if (!resources.m_128425_(FIELD, 3)
                || !quote.m_128425_("From", 3)
                || !quote.m_128425_("To", 3)) {
            throw new IllegalStateException(
                    "Missing native alignment in the reserved wish"
            );
        }
        int before = resources.m_128451_(FIELD);
        int target = quote.m_128451_("To");
        AlignmentWish.key(target);
        // The alignment must still equal From or already equal To: with From 10 and To 50, a
        // stored 30 is rejected.
        if (before != quote.m_128451_("From") && before != target) {
            throw new IllegalStateException(
                    "Alignment changed since wish selection"
            );
        }
        var oldFields = new CompoundTag();
        var newFields = new CompoundTag();
        oldFields.m_128405_(FIELD, before);
        newFields.m_128405_(FIELD, target);
        var result = new CompoundTag();
        result.m_128365_("Before", oldFields);
        result.m_128365_("After", newFields);
        result.m_128365_("BeforeReceipt", player
                .m_128469_("ForgeData")
                .m_128469_("BetterDragonBallsLastPlayerReceipt")
                .m_6426_());
        result.m_128365_("Receipt", receipt.m_6426_());
        return result;
    }

    static boolean canApply(ServerPlayer p, int target) {
        // A target of 0 is always allowed; any other target is allowed only while the majin effect
        // is absent.
        return target == 0
                || !Rewards.stats(p).getEffects().hasEffect("majin");
    }

    static void apply(ServerPlayer p, int target) {
        var resources = Rewards.stats(p).getResources();
        // Already being at the target makes this a no-op, so reapplying does nothing. Otherwise
        // the native call must succeed and land exactly on the target.
        if (resources.getAlignment() == target) return;
        if (!AlignmentWish.apply(p, target)
                || resources.getAlignment() != target) {
            throw new IllegalStateException(
                    "Native alignment outcome differed"
            );
        }
    }

    private UltraAlignmentCredit() {}
}
