/*
 * Replaces the Sparking wish screen's direct sendToServer call with WishConfirmationScreen.send,
 * and @Pseudo lets the mixin apply even when that screen class is absent.
 */
package de.sylaria.dmzbetterballs.mixin.compat.dmz22;

import de.sylaria.dmzbetterballs.client.WishConfirmationScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.yami.dmzsparking.client.wish.SparkingWishScreen", remap = false)
public abstract class SparkingConfirmationMixin {
    @Redirect(method = "send", require = 1, allow = 1,
              at = @At(value = "INVOKE",
                       target = "Lcom/dragonminez/common/network/NetworkHandler;sendToServer(Ljava/lang/Object;)V"))
    private void betterballs$confirm(Object packet) {
        // The screen instance is passed along with the packet.
        WishConfirmationScreen.send(this, packet);
    }
}
