package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Shared deadline view for soul-cut and Twilight Verdict marks.
 */
@Mixin(targets = {
	"com.dmzultra.jjk.tools.ToolHits$Cut",
	"com.dmzultra.race.hooks.glind.TwilightVerdict$Mark"
}, remap = false)
public interface HealthDeadlineAccess {
	// One accessor covers both targets, so each class must keep a long field named until.
	@Accessor("until")
	long bdb$until();
}
