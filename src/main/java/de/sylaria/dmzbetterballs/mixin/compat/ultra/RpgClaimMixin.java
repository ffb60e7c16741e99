/*
 * Six hooks inside RpgService.grantXp hand its steps to UltraRpgCredit: both event posts, the
 * RpgRecord.live lookup, pending attribute points, the speed refresh and the sync.
 * UltraRpgCredit.projection is the switch between them. When it returns a tag for the player,
 * grantXp works on that tag, returns UltraRpgCredit.projectedCredit before refreshSpeed and never
 * calls sync. Otherwise the live record and RpgApi.sync are used. No state is kept in this class,
 * so each hook asks for the projection again.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.rpg.RpgApi;
import com.dmzultra.rpg.XpSource;
import com.dragonminez.common.stats.character.Resources;

import de.sylaria.dmzbetterballs.custom.UltraRpgCredit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the steps of {@code grantXp} through {@link UltraRpgCredit}.
 *
 * <p>Every hook is {@code require}/{@code allow = 1}, so a changed target
 * fails at mixin apply.</p>
 */
@Mixin(targets = "com.dmzultra.rpg.RpgService", remap = false)
public abstract class RpgClaimMixin {
	/**
	 * ordinal 0 selects the first IEventBus.post in grantXp, and grantXp sees the boolean from
	 * UltraRpgCredit.post as that post's result.
	 */
	@Redirect(method = "grantXp",
		at = @At(value = "INVOKE",
			target = "Lnet/minecraftforge/eventbus/api/IEventBus;"
				+ "post(Lnet/minecraftforge/eventbus/api/Event;)Z",
			ordinal = 0),
		require = 1, allow = 1)
	private static boolean bdb$awardEvent(IEventBus bus, Event event) {
		return UltraRpgCredit.post(bus, event);
	}

	/** Uses the credit projection as the record when one exists, else the live record. */
	@Redirect(method = "grantXp",
		at = @At(value = "INVOKE",
			target = "Lcom/dmzultra/rpg/RpgRecord;"
				+ "live(Lnet/minecraft/world/entity/player/Player;)"
				+ "Lnet/minecraft/nbt/CompoundTag;"),
		require = 1, allow = 1)
	private static CompoundTag bdb$recipient(Player player) {
		CompoundTag projection = UltraRpgCredit.projection(player);
		// The redirect removes the original call, so without a projection the live record is
		// fetched through the RpgRecordAccess invoker instead.
		return projection != null ? projection : RpgRecordAccess.bdb$live(player);
	}

	/** Hands pending attribute points to the credit instead of adding them directly. */
	@Redirect(method = "grantXp",
		at = @At(value = "INVOKE",
			target = "Lcom/dragonminez/common/stats/character/Resources;"
				+ "addPendingAttributePoints(I)V"),
		require = 1, allow = 1)
	private static void bdb$levelPoints(Resources resources, int points) {
		// The points are not added to resources here; adding them, or not, is left to
		// UltraRpgCredit.addPoints.
		UltraRpgCredit.addPoints(resources, points);
	}

	/**
	 * Both post calls match the same target, so ordinal 1 alone separates this level event from
	 * the award event hook.
	 */
	@Redirect(method = "grantXp",
		at = @At(value = "INVOKE",
			target = "Lnet/minecraftforge/eventbus/api/IEventBus;"
				+ "post(Lnet/minecraftforge/eventbus/api/Event;)Z",
			ordinal = 1),
		require = 1, allow = 1)
	private static boolean bdb$levelEvent(IEventBus bus, Event event) {
		return UltraRpgCredit.levelEvent(bus, event);
	}

	/** With a projection, returns the projected credit before the speed refresh. */
	@Inject(method = "grantXp",
		at = @At(value = "INVOKE",
			target = "Lcom/dmzultra/rpg/RpgService;"
				+ "refreshSpeed(Lnet/minecraft/server/level/ServerPlayer;"
				+ "Lnet/minecraft/nbt/CompoundTag;)V"),
		cancellable = true, require = 1, allow = 1)
	private static void bdb$levelPresentation(
		ServerPlayer player, XpSource source, double gained, CallbackInfoReturnable<Long> result
	) {
		if (UltraRpgCredit.projection(player) != null) {
			// Setting the return value cancels grantXp here, so for a projected record
			// refreshSpeed and every later step are skipped.
			result.setReturnValue(UltraRpgCredit.projectedCredit());
		}
	}

	@Redirect(method = "grantXp",
		at = @At(value = "INVOKE",
			target = "Lcom/dmzultra/rpg/RpgService;"
				+ "sync(Lnet/minecraft/server/level/ServerPlayer;)V"),
		require = 1, allow = 1)
	private static void bdb$sync(ServerPlayer player) {
		// Without a projection the original sync is replaced by RpgApi.sync; with one, this call
		// syncs nothing.
		if (UltraRpgCredit.projection(player) == null) RpgApi.sync(player);
	}
}
