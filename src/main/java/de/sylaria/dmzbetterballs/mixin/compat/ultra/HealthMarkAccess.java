package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only view of the live Twilight Verdict mark registry.
 */
@Mixin(targets = "com.dmzultra.race.hooks.glind.TwilightVerdict", remap = false)
public interface HealthMarkAccess {
	/**
	 * Values are left as a wildcard type; callers rely on the UUID keys and on
	 * HealthDeadlineAccess for deadlines.
	 */
	@Accessor("MARKS")
	static Map<UUID, ?> bdb$players() {
		throw new AssertionError();
	}
}
