/*
 * Redirects two calls in Noea's Super Shenron wish packet handler. The release-cap grant becomes
 * whichever reward this mod has selected, and the lookup of the release_cap_granted message is
 * swapped to describe that reward. Both methods make the choice in the same priority order: a
 * NoeaCatalog selection, then a pending alignment request, then a TP request, and finally the
 * potential wish. reward stores the player in better$player so feedback can show the new potential
 * percentage.
 */
package de.sylaria.dmzbetterballs.compat.noea.mixin;

import de.sylaria.dmzbetterballs.compat.noea.NoeaCatalog;
import de.sylaria.dmzbetterballs.compat.noea.NoeaRequests;
import de.sylaria.dmzbetterballs.core.AlignmentWish;
import de.sylaria.dmzbetterballs.core.Rewards;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.butterjaffa.noeabosses.SuperShenronWishPacket", remap = false)
public abstract class PotentialMixin {
    /**
     * Written by reward and read by feedback. It is an instance field of the packet, so feedback
     * only sees the right player if reward ran first on the same packet.
     */
    private @Unique ServerPlayer better$player;

    // Replaces Noea's release cap message with text for the reward that was actually granted.
    @Redirect(
        method = "lambda$handle$0",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/network/chat/Component;m_237115_(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;", remap = false)
    )
    private MutableComponent feedback(String key) {
        String custom = NoeaCatalog.selectedName();
        // Every other key falls through unchanged to the last line, even while a custom selection
        // is active.
        if (custom != null && key.equals("message.noeabosses.super_shenron.wish.release_cap_granted")) return Component.m_237115_(custom);
        if (key.equals("message.noeabosses.super_shenron.wish.release_cap_granted")) {
            // An ALIGNMENT value below zero means no alignment request. Otherwise a value such as
            // 50 yields key(50) + ".name". The TP text uses the fixed 30,000,000 that reward
            // grants.
            return NoeaRequests.ALIGNMENT.get() >= 0 ? Component.m_237115_(AlignmentWish.key(NoeaRequests.ALIGNMENT.get()) + ".name")
                : NoeaRequests.TP.get() ? Component.m_237110_("message.dmzbetterdragonballs.tp_granted", 30000000)
                : Component.m_237110_("message.dmzbetterdragonballs.potential_granted", Rewards.potential(better$player));
        }
        return Component.m_237115_(key);
    }

    @Redirect(
        method = "lambda$handle$0",
        at = @At(value = "INVOKE", target = "Lcom/butterjaffa/noeabosses/ReleaseCapEvents;grant(Lnet/minecraft/server/level/ServerPlayer;)Z")
    )
    private boolean reward(ServerPlayer player) {
        better$player = player;
        // Each branch's boolean goes back to Noea's handler as the grant result.
        // Rewards.potentialWish returns false once potential is already 200 or more.
        if (NoeaCatalog.selectedName() != null) return NoeaCatalog.grantSelected(player);
        if (NoeaRequests.ALIGNMENT.get() >= 0) return AlignmentWish.apply(player, NoeaRequests.ALIGNMENT.get());
        if (NoeaRequests.TP.get()) { Rewards.tp(player, 30_000_000); return true; }
        return Rewards.potentialWish(player);
    }
}
