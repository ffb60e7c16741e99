/*
 * Hooks Noea's Super Shenron wish packet handler so that NoeaCatalog.beforeNativeCost runs just
 * before WishCooldowns.begin is called with the player and dragon.
 */
package de.sylaria.dmzbetterballs.compat.noea.mixin;

import de.sylaria.dmzbetterballs.compat.noea.NoeaCatalog;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.butterjaffa.noeabosses.SuperShenronWishPacket", remap = false)
public abstract class NoeaCostBoundaryMixin {
    /**
     * With require = 1 and allow = 1, the mixin fails to apply unless exactly one such begin call
     * is found in the handler lambda, so a changed target can neither skip the hook silently nor
     * run it twice.
     */
    @Inject(
        method = "lambda$handle$0",
        at = @At(value = "INVOKE", target = "Lcom/butterjaffa/noeabosses/WishCooldowns;begin(Lnet/minecraft/server/level/ServerPlayer;Lcom/butterjaffa/noeabosses/WishCooldowns$Dragon;)V"),
        require = 1,
        allow = 1
    )
    private void betterballs$beforeNativeCost(CallbackInfo ci) { NoeaCatalog.beforeNativeCost(); }
}
