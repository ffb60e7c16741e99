/*
 * Static accessor for the REGEN map of NamekHealing, keyed by player UUID with wildcard values;
 * the stub body throws only if Mixin does not generate it.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only view of the active Namekian regeneration registry.
 */
@Mixin(targets = "com.dmzultra.race.heritage.namekian.NamekHealing", remap = false)
public interface HealthRegenAccess {
	@Accessor("REGEN")
	static Map<UUID, ?> bdb$players() {throw new AssertionError();}
}
