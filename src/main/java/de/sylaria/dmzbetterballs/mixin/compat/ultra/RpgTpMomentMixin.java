/*
 * Replaces the listener call inside MomentBus.post with a call to UltraEventTpCredit.moment, which
 * receives the listener and the moment.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.engage.MomentBus;

import de.sylaria.dmzbetterballs.custom.UltraEventTpCredit;

import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = MomentBus.class, remap = false)
public abstract class RpgTpMomentMixin {

    /** Routes each listener call of a posted moment through {@link UltraEventTpCredit}. */
    @Redirect(method = "post(Lcom/dmzultra/engage/MomentBus$Moment;)I",
            at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"),
            require = 1, allow = 1)
    private static void bdb$moment(Consumer<MomentBus.Moment> listener, Object moment) {
        // The cast is needed because the redirected Consumer.accept takes Object. The listener now
        // runs only if UltraEventTpCredit.moment calls it, and require and allow of 1 make the
        // mixin fail unless post holds exactly one such accept call.
        UltraEventTpCredit.moment(listener, (MomentBus.Moment) moment);
    }
}
