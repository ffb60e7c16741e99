/*
 * Static accessor for the SOUL_CUT map of ToolHits, keyed by player UUID with wildcard values; the
 * stub body throws only if Mixin does not replace it.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only view of the live soul-cut registry.
 */
@Mixin(targets = "com.dmzultra.jjk.tools.ToolHits", remap = false)
public interface HealthCutAccess {
	@Accessor("SOUL_CUT")
	static Map<UUID, ?> bdb$players() {throw new AssertionError();}
}
