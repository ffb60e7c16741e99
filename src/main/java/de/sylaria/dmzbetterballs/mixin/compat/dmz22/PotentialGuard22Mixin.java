/*
 * Guards the server-side grant-wish packet by wrapping the work that handle enqueues, so a set of
 * checks runs on the server thread before the native grant logic. The HEAD injection stores the
 * network context, and validate reads and clears it while building the wrapping Runnable. Inside
 * the native lambda, nativePicks records the resolved wish list, and reserve then turns it into a
 * journal just before the dragon is marked granted. After the native runnable returns, the wrapper
 * finishes and closes that journal. A ConfiguredWish.GrantFailure is logged and recorded as an
 * incident when the dragon can still be found.
 */
package de.sylaria.dmzbetterballs.mixin.compat.dmz22;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;

import de.sylaria.dmzbetterballs.core.AlignmentSessions;
import de.sylaria.dmzbetterballs.core.AlignmentWish;
import de.sylaria.dmzbetterballs.core.PotentialWish;
import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.custom.ConfiguredWish;
import de.sylaria.dmzbetterballs.custom.MenuConfirmations;
import de.sylaria.dmzbetterballs.custom.PersonalWishReservation;
import de.sylaria.dmzbetterballs.custom.WishIncidents;
import de.sylaria.dmzbetterballs.custom.WishJournal;
import de.sylaria.dmzbetterballs.custom.WishSettlement;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GrantWishC2S.class, remap = false, priority = 1100)
public abstract class PotentialGuard22Mixin {
    /**
     * Holds the context only between the HEAD capture and the enqueueWork argument change within
     * one handle call.
     */
    @Unique
    private Supplier<NetworkEvent.Context> betterballs22$context;

    @Inject(method = "handle", at = @At("HEAD"), require = 1, allow = 1)
    private void betterballs22$capture(Supplier<NetworkEvent.Context> ctx, CallbackInfo ci) {
        betterballs22$context = ctx;
    }

    @ModifyArg(method = "handle", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/network/NetworkEvent$Context;enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"), index = 0, require = 1, allow = 1)
    private Runnable validate(Runnable original) {
        // Copies the context into a local and clears the field, so the deferred Runnable keeps its
        // own reference and the instance keeps none.
        Supplier<NetworkEvent.Context> ctx = this.betterballs22$context;
        this.betterballs22$context = null;

        return () -> {
            // With no sender, every check below is skipped and the native runnable still runs.
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                Entity entity = player.m_284548_().m_6815_(this.dragonEntityId);
                // The checks apply only to a dragon that has not granted yet, whose owner name
                // equals this player's name, and that has a definition; otherwise the native code
                // runs unchecked.
                if (entity instanceof DragonWishEntity dragon
                        && !dragon.hasGrantedWish()
                        && dragon.getOwnerName().equals(player.m_7755_().getString())
                        && dragon.getDragonDefinition() != null) {
                    // A summon with an unresolved incident is refused before anything else, so an
                    // interrupted grant cannot be retried.
                    if (WishIncidents.unresolved(player, dragon.m_20148_())) {
                        player.m_213846_(Component.m_237113_("This summon has an interrupted wish awaiting server administrator review."));
                        return;
                    }
                    List<Wish> wishes = WishManager.getAllWishes().get(dragon.getDragonDefinition().getWishScreenId());
                    // Casting this to BoundPacket requires the packet class to implement that
                    // interface at runtime; otherwise the cast throws ClassCastException.
                    List<Integer> accepted = MenuConfirmations.accept(player, dragon,
                            ((MenuConfirmations.BoundPacket) this).betterballs$ticket(),
                            this.selectedWishIndices);
                    // A null result means the confirmed selection no longer matches, so the wish
                    // is refused with a message and nothing runs.
                    if (accepted == null) {
                        player.m_213846_(Component.m_237113_("This wish slot or character changed during the summon. Choose an unchanged wish or use a new summon."));
                        return;
                    }
                    // Replaces the packet's own indices (the field is @Mutable for this), so the
                    // later checks and the native handler all use the accepted list.
                    this.selectedWishIndices = accepted;
                    // The item-space check and both loops below run only when the wish screen id
                    // has a catalog entry.
                    if (wishes != null && !PersonalWishReservation.itemsFit(player, dragon, wishes,
                            this.selectedWishIndices)) {
                        player.m_213846_(Component.m_237113_("Cannot grant this selection. Check your wish slots and inventory space."));
                        return;
                    }

                    if (wishes != null) {
                        // Walks each slot, for example indices [-1, 2]: -1 fails the range test
                        // and is skipped; index 2 is checked for ConfiguredWish eligibility and
                        // then, if it is an AlignmentWish, for a valid session, permission and an
                        // empty target list.
                        for (int slot = 0; slot < this.selectedWishIndices.size(); slot++) {
                            int index = this.selectedWishIndices.get(slot);
                            if (index >= 0 && index < wishes.size()
                                    && wishes.get(index) instanceof ConfiguredWish wish
                                    && !wish.eligible(player)) {
                                player.m_213846_(Component.m_237113_(
                                        "Your character does not meet the requirements for this wish."));
                                return;
                            }
                            if (index < 0 || index >= wishes.size()
                                    || !(wishes.get(index) instanceof AlignmentWish wish)) {
                                continue;
                            }
                            // Failing alignment checks return without a message, and the native
                            // work is not run.
                            if (!AlignmentSessions.valid(player, dragon) || !wish.allowed(player)) {
                                return;
                            }
                            // Alignment wishes never take targets
                            if (slot < this.selectedTargets.size() && !this.selectedTargets.get(slot).isEmpty()) {
                                return;
                            }
                        }
                    }

                    if (wishes != null) {
                        // A PotentialWish is refused when Rewards.next returns 0 for the player's
                        // current potential, and the message tells the player the wish was kept.
                        for (Integer index : this.selectedWishIndices) {
                            if (index != null && index >= 0 && index < wishes.size()
                                    && wishes.get(index) instanceof PotentialWish
                                    && Rewards.next(Rewards.potential(player)) == 0) {
                                player.m_213846_(Component.m_237113_(
                                        "Potential is already at least 200%. Your wish has not been spent."));
                                return;
                            }
                        }
                    }
                }
            }
            try {
                // Reached only when every applicable check passed or was skipped.
                original.run();
                // The journal is non-null only if reserve ran during original.run and succeeded.
                if (this.betterballs22$journal != null) {
                    this.betterballs22$journal.append("HANDLER_RETURNED");
                    WishSettlement.finish(player, this.betterballs22$journal);
                }
            } catch (IOException error) {
                LoggerFactory.getLogger("BetterDragonBalls").error("Could not finalize wish journal", error);
            } catch (ConfiguredWish.GrantFailure error) {
                // The dragon is looked up again. If it is gone, the failure cannot be tied to a
                // summon and is rethrown.
                if (player != null && player.m_284548_().m_6815_(this.dragonEntityId) instanceof DragonWishEntity dragon) {
                    LoggerFactory.getLogger("BetterDragonBalls").error(
                            "Wish grant requires review: player={} summon={} slots={} detail={}",
                            player.m_20148_(), dragon.m_20148_(), this.selectedWishIndices, error.getMessage(), error);
                    WishIncidents.record(player, dragon.m_20148_(), dragon.getDragonDefinition().getWishScreenId(),
                            this.selectedWishIndices, error.getMessage());
                    player.m_213846_(Component.m_237113_("Your wish was interrupted. Report summon "
                            + dragon.m_20148_() + " to a server administrator."));
                } else {
                    throw error;
                }
            } finally {
                // Closes and clears the journal whatever the outcome, so a later packet handled by
                // this instance never sees a stale journal.
                if (this.betterballs22$journal != null) {
                    try {
                        this.betterballs22$journal.close();
                    } catch (IOException error) {
                        LoggerFactory.getLogger("BetterDragonBalls")
                                .error("Could not close wish journal", error);
                    }
                    this.betterballs22$journal = null;
                }
            }
        };
    }

    /**
     * Filled by nativePicks and read by reserve within the same native run.
     */
    @Unique
    private List<Wish> betterballs22$resolved;
    /**
     * Set by reserve and consumed and cleared by the wrapper in validate.
     */
    @Unique
    private WishJournal betterballs22$journal;

    // Captures the wishes the native handler picked before it marks the wish as granted
    @Redirect(method = "lambda$handle$0(Ljava/util/function/Supplier;)V",
              at = @At(value = "INVOKE", target = "Ljava/util/List;isEmpty()Z"),
              slice = @Slice(
                      from = @At(value = "INVOKE", target = "Ljava/lang/Math;max(II)I"),
                      to = @At(value = "INVOKE", target = "Lcom/dragonminez/common/init/entities/dragon/DragonWishEntity;setGrantedWish(Z)V")),
              require = 1, allow = 1)
    private boolean betterballs22$nativePicks(List<Wish> picks) {
        // The slice limits this to the isEmpty call between Math.max and setGrantedWish. The copy
        // is stored, and the original answer is returned so native behaviour is unchanged.
        this.betterballs22$resolved = List.copyOf(picks);
        return picks.isEmpty();
    }

    /**
     * Runs just before setGrantedWish. Cancelling here stops the native lambda before the dragon
     * is marked granted, and leaves the journal null.
     */
    @Inject(method = "lambda$handle$0(Ljava/util/function/Supplier;)V",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/init/entities/dragon/DragonWishEntity;setGrantedWish(Z)V"),
            cancellable = true, require = 1, allow = 1)
    private void betterballs22$reserve(Supplier<NetworkEvent.Context> context, CallbackInfo ci) {
        ServerPlayer player = context.get().getSender();
        // Without a sender or the dragon entity, no reservation is made and the native code
        // continues.
        if (player == null || !(player.m_284548_().m_6815_(this.dragonEntityId) instanceof DragonWishEntity dragon)) {
            return;
        }
        try {
            this.betterballs22$journal = PersonalWishReservation.reserve(player, dragon,
                    this.betterballs22$resolved, this.selectedWishIndices);
        } catch (IOException error) {
            LoggerFactory.getLogger("BetterDragonBalls").warn(
                    "Cannot reserve wish summon {}", dragon.m_20148_(), error);
            player.m_213846_(Component.m_237113_(
                    "This wish could not be reserved. Contact a server administrator."));
            ci.cancel();
        }
    }

    @Shadow
    @Final
    private int dragonEntityId;

    @Shadow
    @Final
    @Mutable
    private List<Integer> selectedWishIndices;

    @Shadow
    @Final
    private List<List<UUID>> selectedTargets;
}
