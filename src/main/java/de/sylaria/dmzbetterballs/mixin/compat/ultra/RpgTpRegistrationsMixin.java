/*
 * Wraps the listener that SchoolEvents, OriginEvents and TalkHooks each register in listen(). The
 * third argument of their MomentBus.listenAlways call is replaced by whatever
 * UltraEventTpCredit.registered returns, so the bus stores that consumer instead of the original.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.engage.MomentBus;

import de.sylaria.dmzbetterballs.custom.UltraEventTpCredit;

import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Hooks the bus registrations of these three classes. */
@Mixin(targets = {
        "com.dmzultra.r3.combat.school.SchoolEvents",
        "com.dmzultra.origins.OriginEvents",
        "com.dmzultra.talk.TalkHooks",
}, remap = false)
public abstract class RpgTpRegistrationsMixin {

    /** Hands each registered listener to {@link UltraEventTpCredit} so it can be tracked. */
    @ModifyArg(method = "listen()V",
            at = @At(value = "INVOKE",
                    target = "Lcom/dmzultra/engage/MomentBus;listenAlways(Ljava/lang/String;Ljava/util/Set;Ljava/util/function/Consumer;)V"),
            index = 2, require = 1, allow = 1)
    private static Consumer<MomentBus.Moment> bdb$track(Consumer<MomentBus.Moment> listener) {
        // With require and allow of 1, each target's listen must contain exactly one such
        // listenAlways call or the mixin fails to apply.
        return UltraEventTpCredit.registered(listener);
    }
}
