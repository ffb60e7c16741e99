/*
 * Turns a wish into pending attribute points and checks the native balance around it. evaluated
 * compares the live pending count with the player tag's stored value, then records Before and
 * After entries, each holding a Balance and an Amount. canApply and apply take the After entry and
 * require the live balance plus Amount to equal its Balance, both before and after granting.
 */
package de.sylaria.dmzbetterballs.custom;

import de.sylaria.dmzbetterballs.compat.dmz22.NativeAttributeWishes;
import de.sylaria.dmzbetterballs.core.Rewards;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

final class UltraAttributeCredit {
    static final String FIELD = "UltraWishAttributePoints";
    private static final String NATIVE = "PendingAttributePoints";

    static boolean available(ServerPlayer p, int amount, long projected) {
        var stats = Rewards.stats(p);
        return !UltraRpgWishes.active(p)
                && projected >= 0 && projected + amount <= Integer.MAX_VALUE
                && NativeAttributeWishes.pointsOnly(stats, amount);
    }

    static boolean matches(CompoundTag player, CompoundTag field) {
        var resources = UltraTpCredit.fields(player);
        return resources.m_128425_(NATIVE, 3)
                && resources.m_128451_(NATIVE) == field.m_128451_("Balance");
    }

    /**
     * Overwrites the stored pending count with Balance, so a later matches call with the same
     * entry succeeds.
     */
    static void patch(CompoundTag player, CompoundTag field) {
        UltraTpCredit.fields(player)
                .m_128405_(NATIVE, field.m_128451_("Balance"));
    }

    private static CompoundTag fields(int balance, int amount) {
        var field = new CompoundTag();
        field.m_128405_("Balance", balance);
        field.m_128405_("Amount", amount);
        var result = new CompoundTag();
        result.m_128365_(FIELD, field);
        return result;
    }

    static CompoundTag evaluated(
            ServerPlayer p,
            CompoundTag player,
            CompoundTag receipt,
            int amount
    ) {
        int current = NativeAttributeWishes.pending(Rewards.stats(p));
        CompoundTag before = fields(current, amount);
        if (!matches(player, before.m_128469_(FIELD))
                || !available(p, amount, current)) {
            throw new IllegalStateException(
                    "Native attributes wish no longer resolves to "
                            + "attribute points only"
            );
        }
        var outcome = new CompoundTag();
        outcome.m_128365_("Before", before);
        outcome.m_128365_("After", fields(
                Math.addExact(current, amount),
                amount
        ));
        outcome.m_128365_("BeforeReceipt", player
                .m_128469_("ForgeData")
                .m_128469_("BetterDragonBallsLastPlayerReceipt")
                .m_6426_());
        outcome.m_128365_("Receipt", receipt.m_6426_());
        return outcome;
    }

    static boolean canApply(ServerPlayer p, CompoundTag field) {
        int current = NativeAttributeWishes.pending(Rewards.stats(p));
        int amount = field.m_128451_("Amount");
        return available(p, amount, current)
                && (long) current + amount == field.m_128451_("Balance");
    }

    static void apply(ServerPlayer p, CompoundTag field) {
        if (!canApply(p, field)) {
            throw new IllegalStateException(
                    "Native attributes wish changed after evaluation"
            );
        }
        NativeAttributeWishes.create(field.m_128451_("Amount")).grant(p);
        // After granting, the pending count must equal Balance exactly, so a grant that added a
        // different amount is caught.
        if (NativeAttributeWishes.pending(Rewards.stats(p))
                != field.m_128451_("Balance")) {
            throw new IllegalStateException("Native attribute balance changed");
        }
    }

    private UltraAttributeCredit() {}
}
