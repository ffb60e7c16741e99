/*
 * Exposes the static GRANTED listener list of NballsWishService through a generated accessor; the
 * stub body throws only if Mixin does not replace it.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.nballs.wish.NballsWishService;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = NballsWishService.class, remap = false)
public interface CraftedListenerAccess {
	@Accessor("GRANTED")
	static List<NballsWishService.Granted> bdb$listeners() {
		throw new AssertionError();
	}
}
