/*
 * Reapplies the mod's wish changes to the native wish registry whenever the registry reloads its
 * data or is given a new server wish map. Both hooks run the same pipeline: unwrap, then
 * WishLists.improve, then WishDefinitions.apply.
 */
package de.sylaria.dmzbetterballs.mixin;

import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;

import de.sylaria.dmzbetterballs.core.WishLists;
import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DragonWishRegistry.class, remap = false)
public abstract class RegistryMixin {
	@Shadow private static Map<String, List<Wish>> serverWishes;

	/**
	 * Runs after the native apply has filled serverWishes. A failed WishDefinitions.load is only
	 * logged, and the pipeline below still runs with whatever definitions WishDefinitions holds.
	 */
	@Inject(method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V", remap = false, at = @At("RETURN"))
	private void reload(final Map<?, ?> input, final ResourceManager resources,
		final ProfilerFiller profiler, final CallbackInfo ci) {
		try {
			WishDefinitions.load();
		} catch (final Exception ex) {
			LoggerFactory.getLogger("BetterDragonBalls").error("Could not load custom wishes; retaining the last valid definitions", ex);
		}
		// Re-apply the improvements and custom definitions over the reloaded native wishes.
		serverWishes = WishDefinitions.apply(WishLists.improve(WishDefinitions.unwrap(serverWishes)));
	}

	/**
	 * Rewrites the incoming map before the method body uses it, so maps passed to setServerWishes
	 * go through the same pipeline as a reload.
	 */
	@ModifyVariable(method = "setServerWishes", at = @At("HEAD"), argsOnly = true)
	private static Map<String, List<Wish>> improve(final Map<String, List<Wish>> wishes) {
		return WishDefinitions.apply(WishLists.improve(WishDefinitions.unwrap(wishes)));
	}
}
