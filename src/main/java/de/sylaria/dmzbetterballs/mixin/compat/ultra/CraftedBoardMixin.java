/*
 * Two static hooks on NballsWishService hand control to CraftedWishes. One runs inside choose just
 * before its Logger.info call, and the other runs before each return of board. The board hook
 * receives the very tag object the service returns and never replaces the return value. Any
 * amendment therefore has to be made on that object. With require and allow set to 1, a changed
 * target fails when the mixin is applied.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.nballs.NballsSet;
import com.dmzultra.nballs.wish.NballsWishData;
import com.dmzultra.nballs.wish.NballsWishNet;

import de.sylaria.dmzbetterballs.custom.CraftedWishes;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the wish service's selection and board presentation for crafted wishes.
 */
@Mixin(targets = "com.dmzultra.nballs.wish.NballsWishService", remap = false)
public abstract class CraftedBoardMixin {

    /** Records the accepted slot when the service logs the choice. */
    @Inject(
        method = "choose",
        at = @At(value = "INVOKE",
            target = "Lorg/slf4j/Logger;info(Ljava/lang/String;[Ljava/lang/Object;)V"),
        require = 1, allow = 1
    )
    private static void bdb$acceptedSlot(
        ServerPlayer player, UUID setId, int epoch, List<NballsWishNet.Pick> picks,
        boolean farewell, CallbackInfo ci
    ) {
        // This runs only when choose reaches its info log call; a path that returns earlier
        // records no slot.
        CraftedWishes.acceptedSlot(player);
    }

    /** Lets the crafted wishes amend the board tag the service returns. */
    @Inject(
        method = "board",
        at = @At("RETURN"),
        require = 1, allow = 1
    )
    private static void bdb$board(
        ServerPlayer player, NballsSet set, NballsWishData data,
        NballsWishData.Session session, long epoch,
        CallbackInfoReturnable<CompoundTag> board
    ) {
        // The data and epoch arguments are not forwarded; only player, set, session and the
        // returned tag reach CraftedWishes.
        CraftedWishes.board(player, set, session, board.getReturnValue());
    }

}
