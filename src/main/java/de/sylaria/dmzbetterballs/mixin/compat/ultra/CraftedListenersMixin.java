/*
 * Intercepts the listener that Nb9Lane.setup and NbScene.install pass to
 * NballsWishService.onGranted. CraftedWishes.nativeListener sees each native registration and
 * returns the listener that is actually registered.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.nballs.wish.NballsWishService;

import de.sylaria.dmzbetterballs.custom.CraftedWishes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(targets = {"com.dmzultra.lanes.Nb9Lane", "com.dmzultra.nballs.scene.NbScene"}, remap = false)
public abstract class CraftedListenersMixin {

	@ModifyArg(method = {"setup()V", "install()V"},
			at = @At(
				value = "INVOKE",
				target = "Lcom/dmzultra/nballs/wish/NballsWishService;"
					+ "onGranted(Lcom/dmzultra/nballs/wish/NballsWishService$Granted;)V"
		), index = 0, require = 1, allow = 1)
    private static NballsWishService.Granted bdb$trackRegistration(NballsWishService.Granted listener) {
        // Whatever this returns is what onGranted receives; returning the argument itself keeps
        // the native listener.
        return CraftedWishes.nativeListener(
			listener
		);
    }
}
