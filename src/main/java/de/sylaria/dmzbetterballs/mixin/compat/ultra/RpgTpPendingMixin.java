/*
 * Lets UltraEventTpCredit override the pending attribute points that Resources reports. At the
 * start of getPendingAttributePoints it asks for a quote and, when one exists, returns it without
 * running the original body.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dragonminez.common.stats.character.Resources;

import de.sylaria.dmzbetterballs.custom.UltraEventTpCredit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Resources.class, remap = false)
public abstract class RpgTpPendingMixin {

    /** Returns the quoted value for {@link Resources#getPendingAttributePoints()} when one is known. */
    @Inject(method = "getPendingAttributePoints()I", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void bdb$quotedPoints(CallbackInfoReturnable<Integer> result) {
        // The cast through Object is how a mixin refers to its target instance.
        Integer pending = UltraEventTpCredit.pending((Resources) (Object) this);
        // A null quote leaves the callback uncancelled, so the original method computes the value
        // as usual.
        if (pending != null) result.setReturnValue(pending);
    }
}
