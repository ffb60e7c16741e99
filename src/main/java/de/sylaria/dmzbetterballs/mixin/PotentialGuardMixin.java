/*
 * Guards and journals the native wish-grant task on the server. validate runs first inside the
 * queued grant lambda. It finds the player's ungranted dragon, swaps the selected indices for the
 * ones the menu confirmation accepted, and cancels the grant when any check fails.
 * betterballs$nativePicks snapshots the wishes the native code resolved, and betterballs$reserve
 * opens a journal just before the dragon is marked granted. betterballs$finish wraps the whole
 * task so the journal is settled, or an incident recorded, once the native code returns. The
 * unique fields carry this state between those hooks on one packet instance and are cleared when
 * the task ends.
 */
package de.sylaria.dmzbetterballs.mixin;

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
public abstract class PotentialGuardMixin {
	@Shadow @Final private String dragonType;
	/**
	 * Mutable lets validate replace this final list with the indices that MenuConfirmations
	 * accepted.
	 */
	@Shadow @Final @Mutable private List<Integer> selectedWishIndices;

	/**
	 * Set by validate, read by the later hooks, and reset to null in the finally block of
	 * betterballs$finish.
	 */
	@Unique private DragonWishEntity betterballs$dragon;
	@Unique private ServerPlayer betterballs$player;
	/**
	 * Non-null only after betterballs$reserve succeeded; betterballs$finish uses this to tell a
	 * reserved grant from one that was cancelled or never reached the reservation.
	 */
	@Unique private WishJournal betterballs$journal;
	/**
	 * Immutable copy of the native wish list, captured by betterballs$nativePicks and handed to
	 * the reservation.
	 */
	@Unique private List<Wish> betterballs$resolved;

	/**
	 * Exactly one enqueueWork call in handle must match, or the mixin fails to apply; its Runnable
	 * is replaced by a wrapper that runs the native task first and then settles the journal.
	 */
	@ModifyArg(
		method = "handle",
		at = @At(value = "INVOKE", target = "Lnet/minecraftforge/network/NetworkEvent$Context;enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"),
		index = 0,
		require = 1,
		allow = 1
	)
	private Runnable betterballs$finish(final Runnable nativeHandler) {
		return () -> {
			try {
				nativeHandler.run();
				// A null journal means validate or reserve cancelled, the reservation failed, or
				// the native task never reached it, so there is nothing to settle.
				if (this.betterballs$journal != null) {
					this.betterballs$journal.append("HANDLER_RETURNED");
					WishSettlement.finish(this.betterballs$player, this.betterballs$journal);
				}
			} catch (final ConfiguredWish.GrantFailure failure) {
				if (this.betterballs$journal == null) throw failure;
				WishIncidents.record(
					this.betterballs$player,
					this.betterballs$dragon.m_20148_(),
					this.betterballs$dragon.getDragonDefinition().getWishScreenId(),
					this.selectedWishIndices,
					failure.getMessage()
				);
				this.betterballs$player.m_213846_(Component.m_237113_(
					"Your wish was interrupted. Report summon " + this.betterballs$dragon.m_20148_() + " to a server administrator."
				));
				LoggerFactory.getLogger("BetterDragonBalls").error("Interrupted legacy wish grant", failure);
			} catch (final IOException error) {
				LoggerFactory.getLogger("BetterDragonBalls").error("Could not finalize legacy wish journal", error);
			} finally {
				// Closing and clearing happen on every path, so no dragon, player or journal
				// outlives this task.
				if (this.betterballs$journal != null) {
					try {
						this.betterballs$journal.close();
					} catch (final IOException error) {
						LoggerFactory.getLogger("BetterDragonBalls").error("Could not close legacy wish journal", error);
					}
				}
				this.betterballs$journal = null;
				this.betterballs$dragon = null;
				this.betterballs$player = null;
				this.betterballs$resolved = null;
			}
		};
	}

	/**
	 * The slice limits the match to the single List.isEmpty call between Math.max and
	 * setGrantedWish; the redirect returns the native result unchanged and only snapshots the
	 * list.
	 */
	@Redirect(
		method = "lambda$handle$1",
		slice = @Slice(
			from = @At(value = "INVOKE", target = "Ljava/lang/Math;max(II)I"),
			to = @At(value = "INVOKE", target = "Lcom/dragonminez/common/init/entities/dragon/DragonWishEntity;setGrantedWish(Z)V")
		),
		at = @At(value = "INVOKE", target = "Ljava/util/List;isEmpty()Z"),
		require = 1,
		allow = 1
	)
	private boolean betterballs$nativePicks(final List<Wish> selected) {
		this.betterballs$resolved = List.copyOf(selected);
		return selected.isEmpty();
	}

	@Inject(
		method = "lambda$handle$1",
		at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/init/entities/dragon/DragonWishEntity;setGrantedWish(Z)V"),
		cancellable = true,
		require = 1,
		allow = 1
	)
	private void betterballs$reserve(final Supplier<NetworkEvent.Context> context, final CallbackInfo ci) {
		// validate leaves these null when no matching dragon was found, so the grant is stopped
		// here before the dragon is marked granted.
		if (this.betterballs$dragon == null || this.betterballs$player == null) {
			ci.cancel();
			return;
		}
		try {
			// The returned journal is what betterballs$finish later appends to, settles and
			// closes.
			this.betterballs$journal = PersonalWishReservation.reserve(
				this.betterballs$player,
				this.betterballs$dragon,
				this.betterballs$resolved,
				this.selectedWishIndices
			);
		} catch (final IOException error) {
			LoggerFactory.getLogger("BetterDragonBalls").warn("Cannot reserve legacy summon {}", this.betterballs$dragon.m_20148_(), error);
			this.betterballs$player.m_213846_(Component.m_237113_("This wish could not be reserved. Contact a server administrator."));
			// Cancelling here skips setGrantedWish and the rest of the native grant, so the dragon
			// is not marked granted.
			ci.cancel();
		}
	}

	/**
	 * Runs before any native grant code; returning without cancelling lets the native task run,
	 * while each cancel leaves the wish unspent.
	 */
	@Inject(method = "lambda$handle$1", at = @At("HEAD"), cancellable = true)
	private void validate(final Supplier<NetworkEvent.Context> context, final CallbackInfo ci) {
		// With no sender there is nothing to check, so the native code handles the packet as
		// usual.
		final ServerPlayer player = context.get().getSender();
		if (player == null) return;
		// Picks the first dragon inside the player's bounding box grown by 50 on every side that
		// has not granted a wish and whose owner name equals the player's name; with several
		// matches, the list order decides.
		final DragonWishEntity dragon = player.m_284548_().m_6443_(
			DragonWishEntity.class,
			player.m_20191_().m_82400_(50D),
			d -> !d.hasGrantedWish() && d.getOwnerName().equals(player.m_7755_().getString())
		).stream().findFirst().orElse(null);
		if (dragon == null || dragon.getDragonDefinition() == null) return;

		// Deny a fresh legacy wish while another attempt for this dragon is unresolved.
		if (WishIncidents.unresolved(player, dragon.m_20148_())) {
			ci.cancel();
			return;
		}
		this.betterballs$dragon = dragon;
		this.betterballs$player = player;

		// Without a wish list for this screen the checks below cannot resolve indices, so the
		// native code proceeds unchecked; dragon and player are already stored, so the reservation
		// still runs.
		final List<Wish> list = WishManager.getAllWishes().get(dragon.getDragonDefinition().getWishScreenId());
		if (list == null) return;
		final UUID ticket = ((MenuConfirmations.BoundPacket) this).betterballs$ticket();
		// A null result means the confirmed menu no longer matches the dragon or character, so the
		// stale selection is refused.
		final List<Integer> resolved = MenuConfirmations.accept(player, dragon, ticket, this.selectedWishIndices);
		if (resolved == null) {
			player.m_213846_(Component.m_237113_(
				"This wish slot or character changed during the summon. Choose an unchanged wish or use a new summon."
			));
			ci.cancel();
			return;
		}
		this.selectedWishIndices = resolved;
		// Runs against the accepted indices, so the inventory check sees the same selection the
		// native code will grant.
		if (!PersonalWishReservation.itemsFit(player, dragon, list, this.selectedWishIndices)) {
			player.m_213846_(Component.m_237113_("Cannot grant this selection. Check your wish slots and inventory space."));
			ci.cancel();
			return;
		}

		// Check requirements before the native handler grants anything.
		for (final Integer index : this.selectedWishIndices) {
			// In each loop, null or out-of-range indices are skipped and left to the native
			// handler; this loop checks only ConfiguredWish entries.
			if (index != null && index >= 0 && index < list.size() && list.get(index) instanceof final ConfiguredWish custom && !custom.eligible(player)) {
				player.m_213846_(Component.m_237113_("Your character does not meet the requirements for this wish."));
				ci.cancel();
				return;
			}
		}
		for (final Integer index : this.selectedWishIndices) {
			// Alignment wishes need a valid AlignmentSessions entry for this player and dragon,
			// and alignment.allowed must pass; a failure cancels without any chat message.
			if (index != null && index >= 0 && index < list.size() && list.get(index) instanceof final AlignmentWish alignment
				&& (!AlignmentSessions.valid(player, dragon) || !alignment.allowed(player))) {
				ci.cancel();
				return;
			}
		}
		for (final Integer index : this.selectedWishIndices) {
			// Refuse a potential wish that would grant nothing.
			if (index != null && index >= 0 && index < list.size()
				&& list.get(index) instanceof PotentialWish
				&& Rewards.next(Rewards.potential(player)) == 0) {
				player.m_213846_(Component.m_237113_(
					"Potential is already at least 200%. Your wish has not been spent."
				));
				ci.cancel();
				return;
			}
		}
	}
}
