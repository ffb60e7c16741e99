/*
 * Static accessor for the DYING field of DiffRewards, a ThreadLocal of Boolean, so each read sees
 * only the current thread's flag.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.diffplus.DiffRewards;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reaches the per-death flag of DiffRewards.
 */
@Mixin(value = DiffRewards.class, remap = false)
public interface RpgTpCombatAccess {
	@Accessor("DYING")
	static ThreadLocal<Boolean> bdb$dying() {throw new AssertionError();}
}
