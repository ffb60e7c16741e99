/*
 * Adds a confirmation ticket to the grant packet. betterballs$bind sets it, and
 * PotentialGuardMixin reads it through a BoundPacket cast before passing it to
 * MenuConfirmations.accept.
 */
package de.sylaria.dmzbetterballs.mixin;

import com.dragonminez.common.network.C2S.GrantWishC2S;

import de.sylaria.dmzbetterballs.custom.MenuConfirmations;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Binds a grant packet to the confirmation ticket it was sent with. */
@Mixin(value = GrantWishC2S.class, remap = false)
public abstract class WishPacketTicketMixin implements MenuConfirmations.BoundPacket {
	/**
	 * Stays null until betterballs$bind is called.
	 */
	@Unique private UUID betterballs$ticket;

	@Override
	public UUID betterballs$ticket() {
		return this.betterballs$ticket;
	}

	@Override
	public void betterballs$bind(final UUID ticket) {
		this.betterballs$ticket = ticket;
	}
}
