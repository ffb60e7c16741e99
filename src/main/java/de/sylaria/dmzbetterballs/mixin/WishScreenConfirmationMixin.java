/*
 * Lets the native wish selection screen act as a WishConfirmationScreen.View. It records the
 * dragon the screen was opened for and reports how many wishes may be picked and a hash of the
 * shown wish rows. It also routes the outgoing grant packet through WishConfirmationScreen.send
 * instead of sending it directly.
 */
package de.sylaria.dmzbetterballs.mixin;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.wish.Wish;

import de.sylaria.dmzbetterballs.client.WishConfirmationScreen;
import de.sylaria.dmzbetterballs.custom.MenuConfirmations;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WishesScreen.class, remap = false)
public abstract class WishScreenConfirmationMixin implements WishConfirmationScreen.View {
	@Shadow @Final private int maxWishesToSelect;
	@Shadow @Final private List<Wish> availableWishes;
	@Unique private DragonWishEntity betterballs$source;

	/**
	 * Both constructor hooks use require 0, so the mixin applies to whichever constructor
	 * signature exists. This one looks the dragon up by entity ID in the client level and leaves
	 * the source null if the entity is absent or not a dragon.
	 */
	@Inject(method = "<init>(ILjava/lang/String;I)V", at = @At("RETURN"), require = 0)
	private void betterballs$modern(final int entityId, final String dragonType, final int maxPages, final CallbackInfo ci) {
		final ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level != null && level.m_6815_(entityId) instanceof final DragonWishEntity dragon) this.betterballs$source = dragon;
	}

	@Inject(method = "<init>(Ljava/lang/String;I)V", at = @At("RETURN"), require = 0)
	private void betterballs$legacy(final String dragonType, final int maxPages, final CallbackInfo ci) {
		// The legacy constructor carries no entity ID, so the dragon comes from
		// WishConfirmationScreen.legacyDragon.
		this.betterballs$source = WishConfirmationScreen.legacyDragon();
	}

	@Override
	public DragonWishEntity betterballs$dragon() {
		return this.betterballs$source;
	}

	@Override
	public int betterballs$count() {
		return this.maxWishesToSelect;
	}

	@Override
	public String betterballs$rows() {
		return MenuConfirmations.displayHash(this.availableWishes);
	}

	/**
	 * The require and allow values of 1 count matches across both methods together, so exactly one
	 * of them may contain the sendToServer call.
	 */
	@Redirect(
		method = {"confirmWishes", "openNextPickerOrConfirm"},
		at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/network/NetworkHandler;sendToServer(Ljava/lang/Object;)V"),
		require = 1,
		allow = 1
	)
	private void betterballs$confirm(final Object packet) {
		WishConfirmationScreen.send(this, packet);
	}
}
