/*
 * Replaces the ChooseC2S packet handler's call to NballsWishService.choose with
 * CraftedWishes.choose, forwarding the same player, set id, epoch, picks and farewell flag.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.nballs.wish.NballsWishNet;

import de.sylaria.dmzbetterballs.custom.CraftedWishes;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.dmzultra.nballs.wish.NballsWishNet$ChooseC2S", remap = false)
public abstract class CraftedSelectionMixin {

	@Redirect(method = "handle",
		at = @At(value = "INVOKE",
			target = "Lcom/dmzultra/nballs/wish/NballsWishService;choose(Lnet/minecraft/server/level/ServerPlayer;"
					+ "Ljava/util/UUID;ILjava/util/List;Z)V"
		), require = 1, allow = 1)
    private static void bdb$choose(ServerPlayer player, UUID setId, int epoch, List<NballsWishNet.Pick> picks, boolean farewell) {
        // The native choose is not called here. It runs only if CraftedWishes.choose calls it, and
        // the slot hook in CraftedBoardMixin fires only inside that native call.
        CraftedWishes.choose(
			player,
			setId,
			epoch,
			picks,
			farewell
		);
    }

}
