/*
 * Static accessor for the HELD map of SoulBoundary, which maps a player UUID to a Long; the stub
 * body throws only if Mixin does not generate it.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the live soul-boundary hold registry.
 */
@Mixin(targets = "com.dmzultra.jjk.technique.yuji.SoulBoundary", remap = false)
public interface HealthHoldAccess {
	@Accessor("HELD")
	static Map<UUID, Long> bdb$players() {throw new AssertionError();}
}
