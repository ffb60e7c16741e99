/*
 * Replaces the target class's wish screen with NoeaWishScreen by injecting at the head of its
 * static open method. @Pseudo lets this load even when that class is absent.
 */
package de.sylaria.dmzbetterballs.compat.noea.mixin;

import de.sylaria.dmzbetterballs.client.NoeaWishScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.butterjaffa.noeabosses.client.SuperShenronWishScreen", remap = false)
public abstract class MenuMixin {
    @Inject(method = "open", at = @At("HEAD"), cancellable = true)
    private static void open(int entity, CallbackInfo ci) {
        NoeaWishScreen.open(entity);
        // Cancelling skips the original body, so only one screen opens.
        ci.cancel();
    }
}
