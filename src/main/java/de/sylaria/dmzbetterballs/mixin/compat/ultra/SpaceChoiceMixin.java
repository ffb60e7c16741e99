/*
 * Wraps SuperBalls's choice and owed-payment flow with UltraSpaceGrants. At the head of choose,
 * the submitted id is swapped for the one UltraSpaceGrants.choice resolves and any earlier receipt
 * is ended. Just before WishService.grant, prepare may cancel choose, and each return of choose
 * ends the receipt with true. payOwed skips giving a stack that UltraSpaceGrants reports as an
 * already held refund.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.space.balls.SuperBalls;

import de.sylaria.dmzbetterballs.custom.UltraSpaceGrants;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SuperBalls.class, remap = false)
public class SpaceChoiceMixin {
    /**
     * These shadows bind to SuperBalls's own give and reopen; their bodies never run.
     */
    @Shadow private static void give(ServerPlayer p, ItemStack stack) { throw new AssertionError(); }
    @Shadow static boolean reopen(ServerPlayer player) { throw new AssertionError(); }

    @Redirect(method = "payOwed",
            at = @At(value = "INVOKE",
                    target = "Lcom/dmzultra/space/balls/SuperBalls;give(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/ItemStack;)V"),
            require = 1, allow = 1)
    private static void deliverOwedStar(ServerPlayer p, ItemStack stack) {
        // When alreadyHeldRefund is true, the stack is not given at all.
        if (!UltraSpaceGrants.alreadyHeldRefund(p, stack)) give(p, stack);
    }

    @ModifyVariable(method = "choose", at = @At("HEAD"), argsOnly = true, ordinal = 0,
            require = 1, allow = 1)
    private static String resolveDisplayedOffer(String wireId, ServerPlayer player, int entity, String submitted, int target) {
        // argsOnly with ordinal 0 selects the first String parameter, the submitted id, and the
        // rest of choose, including the id seen by accept before the grant call, uses the returned
        // value.
        return UltraSpaceGrants.choice(player, wireId);
    }

    @Inject(method = "choose", at = @At("HEAD"), require = 1)
    private static void clearOldReceipt(ServerPlayer p, int entity, String id, int target, CallbackInfo ci) {
        // Passing false here ends any receipt left from an earlier call before this choice starts,
        // while the return hook passes true.
        UltraSpaceGrants.end(false);
    }

    @Inject(method = "choose", cancellable = true, require = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/dmzultra/space/balls/WishService;grant(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;II)Lnet/minecraft/network/chat/Component;"))
    private static void accept(ServerPlayer p, int entity, String id, int target, CallbackInfo ci) {
        // prepare receives reopen as a callback, and when it returns false the rest of choose,
        // including the grant call, is skipped.
        if (!UltraSpaceGrants.prepare(p, id, target, SpaceChoiceMixin::reopen)) ci.cancel();
    }

    @Inject(method = "choose", at = @At("RETURN"))
    private static void returned(ServerPlayer p, int entity, String id, int target, CallbackInfo ci) {
        // Runs at each return instruction of choose, including those reached before the grant
        // call.
        UltraSpaceGrants.end(true);
    }
}
