/*
 * Adds per-actor wish payment data to the RealTime cooldown ledger, a SavedData, and loads and
 * saves it with that ledger under its own key. Around each begin call it takes the actor's
 * deadline before and after, then passes both to WishSettlement, UltraSpaceGrants or NoeaCatalog.
 * Any of these may return a payment compound, which is stored through betterballs$restorePayment.
 * While payments exist, file saving goes through WishSettlement.atomicNbt instead of the inherited
 * save.
 */
package de.sylaria.dmzbetterballs.mixin;

import de.sylaria.dmzbetterballs.compat.noea.NoeaCatalog;
import de.sylaria.dmzbetterballs.custom.UltraSpaceGrants;
import de.sylaria.dmzbetterballs.custom.WishSettlement;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.saveddata.SavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps wish payment data beside the DragonMineZ RealTime cooldown ledger. */
@Pseudo
@Mixin(targets = "de.sylaria.dmzrealtime.core.CooldownData", remap = false)
public abstract class CooldownPaymentMixin extends SavedData implements WishSettlement.PaymentStore {
    @Shadow public abstract long deadline(String actor);

    /**
     * Payment data keyed by actor name; an entry is present only for actors whose payment was
     * non-empty.
     */
    @Unique private CompoundTag betterballs$payments = new CompoundTag();
    /**
     * Deadline read at the head of begin; it is meaningful only until that same call reaches its
     * second return.
     */
    @Unique private long betterballs$previous;

    /**
     * load is static and builds the ledger, so the payments are attached to the returned instance
     * rather than to this.
     */
    @Inject(method = "load", at = @At("RETURN"), require = 1)
    private static void betterballs$load(CompoundTag stored, CallbackInfoReturnable<?> ci) {
        ((CooldownPaymentMixin) ci.getReturnValue()).betterballs$payments =
                stored.m_128469_("BetterDragonBallsPayments").m_6426_();
    }

    @Inject(method = "begin", at = @At("HEAD"), require = 1)
    private void betterballs$before(String actor, long now, long duration, CallbackInfo ci) {
        betterballs$previous = deadline(actor);
    }

    /**
     * Fires only at the second return point of begin (ordinal 1), and allow = 1 rejects more than
     * one match there. The deadline it reads reflects the booking just made.
     */
    @Inject(method = "begin", at = @At(value = "RETURN", ordinal = 1), require = 1, allow = 1)
    private void betterballs$booked(String actor, long now, long duration, CallbackInfo ci) {
        long after = deadline(actor);
        CompoundTag payment = WishSettlement.payment(actor, after);
        // A pending wish payment takes precedence. The booking is recorded against the earlier
        // deadline, the actor's stored entry and the tag from m_7176_ of the whole ledger, and
        // then the payment is stored.
        if (payment != null) {
            WishSettlement.recordBooking(payment, betterballs$previous,
                    betterballs$payments.m_128469_(actor), m_7176_(new CompoundTag()));
            betterballs$restorePayment(actor, payment);
        } else {
            // With no wish payment, an Ultra 0.7.0 install may charge a space fee. A non-null fee
            // is stored and returns early, so NoeaCatalog never also sees that booking.
            if (net.minecraftforge.fml.ModList.get().getModContainerById("dmzultra")
                    .filter(mod -> "0.7.0".equals(mod.getModInfo().getVersion().toString()))
                    .isPresent()) {
                CompoundTag fee = UltraSpaceGrants.fee(actor, betterballs$previous, after,
                        betterballs$payments.m_128469_(actor));
                if (fee != null) {
                    betterballs$restorePayment(actor, fee);
                    return;
                }
            }
            if (net.minecraftforge.fml.ModList.get().isLoaded("noeabosses")) {
                // The ledger itself is passed as the PaymentStore, so NoeaCatalog can write back
                // through betterballs$restorePayment.
                NoeaCatalog.clockBooked(actor, betterballs$previous, after,
                        betterballs$payments.m_128469_(actor), this);
            }
        }
    }

    @Override
    public void betterballs$restorePayment(String actor, CompoundTag payment) {
        // An empty payment deletes the actor's entry instead of storing an empty tag.
        if (payment.m_128456_()) betterballs$payments.m_128473_(actor);
        else betterballs$payments.m_128365_(actor, payment.m_6426_());
    }

    /**
     * Both the named and the m_7176_ form of save are listed, so whichever name exists at runtime
     * is hooked. Nothing is added when there are no payments.
     */
    @Inject(method = {
            "save(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;",
            "m_7176_(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/nbt/CompoundTag;"
    }, at = @At("RETURN"), require = 1, allow = 1)
    private void betterballs$write(CompoundTag data, CallbackInfoReturnable<CompoundTag> ci) {
        if (!betterballs$payments.m_128456_())
            ci.getReturnValue().m_128365_("BetterDragonBallsPayments", betterballs$payments.m_6426_());
    }

    @Override
    public void m_77757_(java.io.File target) {
        // Nothing is written unless m_77764_() holds. With no payments the inherited save runs
        // unchanged.
        if (!m_77764_()) return;
        if (betterballs$payments.m_128456_()) {
            super.m_77757_(target);
            return;
        }
        // The ledger is wrapped under "data" and stamped by NbtUtils.m_264171_ before
        // WishSettlement.atomicNbt writes it. m_77760_(false) runs only after that write succeeds;
        // an IOException is logged, and the method returns normally.
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        NbtUtils.m_264171_(root);
        try {
            WishSettlement.atomicNbt(target.toPath(), root);
            m_77760_(false);
        } catch (java.io.IOException failure) {
            org.slf4j.LoggerFactory.getLogger("BetterDragonBalls")
                    .error("Could not save wish cooldown ledger", failure);
        }
    }
}
