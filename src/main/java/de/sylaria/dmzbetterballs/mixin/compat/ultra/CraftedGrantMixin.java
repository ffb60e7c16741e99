package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.nballs.NballsSet;
import com.dmzultra.nballs.wish.NballsWishData;
import com.dmzultra.nballs.wish.NballsWishGrants;
import com.dmzultra.nballs.wish.NballsWishNet;

import de.sylaria.dmzbetterballs.custom.CraftedWishes;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.dmzultra.nballs.wish.NballsWishGrants", remap = false)
public abstract class CraftedGrantMixin {
	/**
	 * Offers the pick to the crafted wishes first; a non-null result replaces
	 * the native grant.
	 */
	@Inject(method = "grant",
		at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private static void bdb$grant(ServerPlayer player, NballsSet set, NballsWishData data, NballsWishNet.Pick pick, int slot, long epoch, CallbackInfoReturnable<NballsWishGrants.Result> result) {
        // The epoch is not passed on; only player, set, data, pick and slot reach the
        // crafted check.
        NballsWishGrants.Result grant = CraftedWishes.grant(
			player, set, data, pick, slot
		);
        // Null falls through to the native grant; a set return value cancels the native body.
        if (grant != null) {
            result.setReturnValue(grant);
        }
    }
}
